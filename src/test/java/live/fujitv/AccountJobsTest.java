/*
 * Robolectric tests that drive the account, renewal, settings and child-lock dialogs by clicking
 * and typing into the page FujiDialogs currently shows, then check toasts, visibility, enabled
 * state, started activities and log lines. start() gets a fresh activity from Host and reaches its
 * private dialogs object by reflection. The view, click and type helpers all act on the current
 * page only. Host.idle is called between steps so that pending requests can finish, and their
 * failures are counted from the UserLicense2 log tag.
 */
package live.fujitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import b00li.license.UserLicense2;
import b00li.widget.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import p2psvideo.P2PSPlayer;

/** Account dialogs, renewal, settings and the child lock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AccountJobsTest {
    private FujiTVActivity _a;
    private FujiDialogs _d;

    @Before
    public void start() {
        _a = Host.start();
        _d = dialogs(_a);
    }

    /**
     * The dialogs object sits in a private field of the activity. If the field is missing, the
     * test fails with an AssertionError instead of an exception.
     */
    static FujiDialogs dialogs(FujiTVActivity a) {
        try {
            Field f = FujiTVActivity.class.getDeclaredField("_dialogs");
            f.setAccessible(true);
            return (FujiDialogs) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The license object belongs to the application. Tests save accounts through it to change
     * which way the dialogs go.
     */
    static UserLicense2 lic(FujiTVActivity a) {
        return ((FujiApplication) a.getApplication()).getUserLicense();
    }

    /** An account with one product; leftTime 0 is an expired one. */
    static UserLicense2.AccountInfo account(long leftTime) {
        // expireTime is set one day (86400 s) after createTime.
        UserLicense2.ProductInfo p = new UserLicense2.ProductInfo();
        p.pid = "p1";
        p.enabled = true;
        p.leftTime = leftTime;
        p.createTime = 1700020800; // 2023/11/15 12:00 GMT+9
        p.expireTime = p.createTime + 86400;
        UserLicense2.AccountInfo acc = new UserLicense2.AccountInfo();
        acc.account = "user@example.com";
        acc.products = new UserLicense2.ProductInfo[]{p};
        return acc;
    }

    /**
     * The dialog must be showing, so a click after the dialogs have closed fails here. The id is
     * searched only in the current page's content, so an id from another page gives null.
     */
    private View view(int id) {
        assertTrue(_d.isShowing());
        return _d.getCurrent().getContentView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * Only the latest toast is compared. Where a new toast must appear, the tests also check the
     * toast count.
     */
    private void assertToast(int id) {
        assertEquals(_a.getString(id), ShadowToast.getTextOfLatestToast());
    }

    /** Submits with the button, which stays off until the server's refusal comes with its toast. */
    private void submitRefused(int button) {
        click(button);
        assertFalse(view(button).isEnabled());
        // The idle lets the refused request complete before the button is checked again.
        Host.idle(3);
        assertTrue(view(button).isEnabled());
        assertToast(R.string.msg_bad_password);
    }

    /**
     * Counts the log lines under the UserLicense2 tag that mention the page name, for example
     * login or purchase. The tests treat each line as one failed qid request for that page.
     */
    private int failedQids(String page) {
        return (int) ShadowLog.getLogsForTag("UserLicense2").stream().filter(l -> l.msg.contains(page)).count();
    }

    @Test
    public void loginMainLeadsToLoginSignupAndFreeUseAndLoginAsksQidAgain() {
        click(R.id.buttonLogin);
        assertNotNull(view(R.id.imageViewLoginQid));
        // The login page asks for a qid at once, then asks again after each failure while it stays
        // shown: one failure after the first idle, two after the second.
        Host.idle(3);
        assertEquals(1, failedQids("login"));
        Host.idle(3);
        assertEquals(2, failedQids("login")); // refused, asked again while showing
        // After going back, the request already under way still fails and logs once more. No new
        // request starts, so the count stays at three even after the longer idle.
        click(R.id.buttonBack);
        Host.idle(9);
        assertEquals(3, failedQids("login")); // the pending one, no more
        click(R.id.buttonSignup);
        assertNotNull(view(R.id.imageViewRegisterQid));
        click(R.id.buttonBack);
        // Free use closes the dialogs.
        click(R.id.buttonFree);
        assertFalse(_d.isShowing());
    }

    @Test
    public void loginChecksAccountAndPasswordAndShowsRefusal() {
        // The checks run in order: account format first, then the password. Only when both pass is
        // the server asked.
        click(R.id.buttonLogin);
        type(R.id.editTextAccount, "user@example");
        click(R.id.buttonLogin);
        assertToast(R.string.msg_bad_account_format);
        type(R.id.editTextAccount, "user@example.com");
        click(R.id.buttonLogin);
        assertToast(R.string.msg_bad_password);
        type(R.id.editTextPassword, "secret");
        // Exactly one more toast is expected, the refusal.
        int toasts = ShadowToast.shownToastCount();
        submitRefused(R.id.buttonLogin);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void signupChecksAccountAndBothPasswords() {
        click(R.id.buttonSignup);
        type(R.id.editTextAccount, "user");
        click(R.id.buttonRegister);
        assertToast(R.string.msg_bad_account_format);
        type(R.id.editTextAccount, "user@example.com");
        // With the repeat field still empty, the bad-password toast comes. A differing repeat then
        // gives the mismatch toast, so "a" itself passes the password check.
        type(R.id.editTextPassword, "a");
        click(R.id.buttonRegister);
        assertToast(R.string.msg_bad_password);
        type(R.id.editTextAgainPassword, "b");
        click(R.id.buttonRegister);
        assertToast(R.string.msg_password_not_match);
        type(R.id.editTextAgainPassword, "a");
        submitRefused(R.id.buttonRegister);
    }

    @Test
    public void oemFormats() {
        // As these cases show, a valid cid is 13 characters, upper case, with S where G fails in
        // the fourth place. A valid SN is exactly nine digits.
        assertTrue(FujiDialogs.validateCid("ABCS123456789"));
        assertFalse(FujiDialogs.validateCid("abcs123456789"));
        assertFalse(FujiDialogs.validateCid("ABCG123456789"));
        assertFalse(FujiDialogs.validateCid("ABCS12345678"));
        assertTrue(FujiDialogs.validateSN("012345678"));
        assertFalse(FujiDialogs.validateSN("01234567"));
        assertFalse(FujiDialogs.validateSN("01234567a"));
    }

    /**
     * The OEM pages come from private getters of FujiDialogs. They are called by name through
     * reflection and shown with switchDialog.
     */
    private void showOem(String page) throws Exception {
        Method getter = FujiDialogs.class.getDeclaredMethod(page);
        getter.setAccessible(true);
        _d.switchDialog((CustomDialog) getter.invoke(_d));
    }

    @Test
    public void oemPagesCheckCidAndPasswords() throws Exception {
        showOem("getLoginMainOem");
        click(R.id.buttonLogin);
        type(R.id.editTextAccount, "ABCG123456789");
        click(R.id.buttonLogin);
        assertToast(R.string.msg_bad_cid);
        type(R.id.editTextAccount, "ABCS123456789");
        click(R.id.buttonLogin);
        assertToast(R.string.msg_bad_password);
        type(R.id.editTextPassword, "pw");
        submitRefused(R.id.buttonLogin);
        click(R.id.buttonBack); // a cid is known now: no way back to signup
        assertFalse(_d.isShowing());
        showOem("getLoginMainOem");
        // Reopened once a cid is known, the OEM login main page hides its signup button.
        assertEquals(View.GONE, view(R.id.buttonSignup).getVisibility());

        // Only the password checks of the OEM signup page are exercised: an empty repeat gives the
        // bad-password toast, a different one the mismatch toast.
        showOem("getSignupOem");
        type(R.id.editTextPassword, "a");
        click(R.id.buttonRegister);
        assertToast(R.string.msg_bad_password);
        type(R.id.editTextAgainPassword, "b");
        click(R.id.buttonRegister);
        assertToast(R.string.msg_password_not_match);
    }

    @Test
    public void renewalAsksLoginThenLeadsToPayPages() {
        // Without an account, renewal refuses with a toast and reopens the login main page,
        // recognised by its free-use button.
        click(R.id.buttonFree);
        _a.findViewById(R.id.license_renewal).performClick();
        assertToast(R.string.msg_need_login_register);
        assertNotNull(view(R.id.buttonFree));
        lic(_a).saveAccount(account(100));
        _a.findViewById(R.id.license_renewal).performClick();
        // The PC pay page has no PC button of its own, so the lookup after the click gives null.
        click(R.id.buttonPayPC);
        assertNull(view(R.id.buttonPayPC));
        click(R.id.buttonBack);
        click(R.id.buttonPayPhone);
        // The phone pay page fails two purchase qid requests within the idle and keeps the
        // purchase image disabled without one.
        Host.idle(6);
        assertEquals(2, failedQids("purchase"));
        assertFalse(view(R.id.imageViewClickToPurchase).isEnabled());
    }

    @Test
    public void cardCodeChecksDigitsAndShowsRefusal() {
        _d.switchDialog(_d.getRenewalCode());
        // Five digits are refused with a toast. Nine digits without an account lead to the login
        // page.
        type(R.id.editTextNo, "12345");
        click(R.id.buttonRenew);
        assertToast(R.string.msg_bad_no);
        type(R.id.editTextNo, "012345678");
        click(R.id.buttonRenew);
        assertNotNull(view(R.id.imageViewLoginQid)); // no account: login
        lic(_a).saveAccount(account(100));
        // With an account saved, the code page is shown again and submitted without retyping, and
        // the server refuses it.
        _d.switchDialog(_d.getRenewalCode());
        submitRefused(R.id.buttonRenew);
    }

    @Test
    public void settingsLaunchesSystemSwitchesLanguageLogsOutAndGoesBack() {
        lic(_a).saveAccount(account(100));
        TextView panelBtn = _a.findViewById(R.id.settings_btn);
        panelBtn.performClick();
        click(R.id.buttonSysSettings);
        // Robolectric records the started intent instead of launching the system settings.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(_a).getNextStartedActivity().getAction());
        // The panel button's text is kept so that the second switch can be checked against it. The
        // first switch changes page texts and the panel button into the other language's resource
        // strings, and the second brings the first text back.
        String en = panelBtn.getText().toString();
        click(R.id.buttonLanguage);
        assertEquals(_a.getString(R.string.setting_language_setup_jp), ((TextView) view(R.id.tv_language)).getText());
        assertEquals(_a.getString(R.string.settings_title), ((TextView) view(R.id.textView)).getText());
        assertEquals(_a.getString(R.string.settings_button), panelBtn.getText());
        assertFalse(en.equals(panelBtn.getText().toString()));
        click(R.id.buttonLanguage);
        assertEquals(en, panelBtn.getText().toString());
        // Logout clears the current account and returns to the login main page.
        click(R.id.buttonLogout);
        assertNull(lic(_a).getCurrentAccountInfo());
        assertNotNull(view(R.id.buttonFree));
        panelBtn.performClick();
        // Back from the settings page closes the dialogs.
        click(R.id.buttonBack);
        assertFalse(_d.isShowing());
    }

    @Test
    public void childLockSetChangeClearAndAskOnRestrictedPlay() {
        String url = "http://127.0.0.1:8765/rec?id=1";
        // The media player shadow needs information for this source, here a 600000 ms file with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        _a.findViewById(R.id.settings_btn).performClick();
        click(R.id.buttonChildLock);
        assertFalse(view(R.id.editTextOldPassword).isEnabled()); // no password yet
        // A repeat that differs from the new password is refused before anything is saved.
        type(R.id.editTextNewPassword, "1234");
        type(R.id.editTextAgainPassword, "123");
        click(R.id.buttonSave);
        assertToast(R.string.msg_password_bad);
        type(R.id.editTextAgainPassword, "1234");
        click(R.id.buttonSave);
        assertToast(R.string.msg_password_set);
        click(R.id.buttonChildLock);
        // Changing the password needs the old one: a wrong old password is refused even with
        // matching new ones.
        type(R.id.editTextOldPassword, "0000");
        type(R.id.editTextNewPassword, "5678");
        type(R.id.editTextAgainPassword, "5678");
        click(R.id.buttonSave);
        assertToast(R.string.msg_old_password_bad);
        type(R.id.editTextOldPassword, "1234");
        click(R.id.buttonSave);
        assertToast(R.string.msg_password_set);
        click(R.id.buttonBack);

        P2PSPlayer player = _a.findViewById(R.id.videoView);
        Handler main = new Handler(Looper.getMainLooper());
        // This play asks for the child-lock password in a modal prompt. The answer is posted to
        // the main looper beforehand, so it runs inside the prompt's own message loop once the
        // prompt is up.
        _a.playVideo(url, "", false, "Rec", "1", 0, true);
        main.post(() -> answer("1234")); // the old one
        Host.idle(1);
        // The old password leaves the player with no file, and the current one adds one.
        assertEquals(0, player.fileCount());
        _a.playVideo(url, "", false, "Rec", "1", 0, true);
        main.post(() -> answer("5678"));
        Host.idle(1);
        assertEquals(1, player.fileCount());

        _a.findViewById(R.id.settings_btn).performClick();
        click(R.id.buttonChildLock);
        // The right old password with empty new fields clears the lock.
        type(R.id.editTextOldPassword, "5678");
        click(R.id.buttonSave);
        assertToast(R.string.msg_password_clear);
        assertFalse(_d.getChildLock().getShowChildLock());
    }

    /** Types into the child-lock prompt (shown modal); cancels it if still asking. */
    private static void answer(String password) {
        // The latest dialog is the prompt. Setting the text may already accept and close it; if
        // not, cancel() hides it, which ends the modal loop so that playVideo returns.
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((EditText) prompt.findViewById(R.id.editTextChildLockPassword)).setText(password);
        if (prompt.isShowing())
            prompt.cancel();
    }
}
