/*
 * Drives the licence handling on the looper clock. Saving an account fills the licence panel and
 * sends the account's host and id to the page. The periodic check then refuses the account, and
 * the panel falls back to N/A. The second test plays a long recording: after 120 s, a user with no
 * account gets a sign-up dialog and an expired account gets a renewal dialog. The helpers lic,
 * account and dialogs come from AccountJobsTest.
 */
package live.fujitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import b00li.license.UserLicense2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Licence checks. The app's System.nanoTime follows the looper clock, so 120 s of play can pass. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", instrumentedPackages = {"live.fujitv"})
public class LicenceJobsTest {
    private static String text(FujiTVActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void panelAndPageShowAccountUntilPeriodicCheckLogsOut() throws Exception {
        FujiTVActivity a = Host.start();
        UserLicense2 lic = AccountJobsTest.lic(a);
        // Calls webUIOK as the page would, then idles a second so posted work runs before the
        // account is saved.
        a.webUIOK();
        Host.idle(1);
        UserLicense2.AccountInfo acc = AccountJobsTest.account(100);
        // The vms_host set here is what later appears as PlayerCtx.apiInfo.host in the script sent
        // to the page.
        acc.product_config = new JSONObject().put("vms_host", "http://127.0.0.1:9999");
        lic.saveAccount(acc);
        assertEquals("user@example.com", text(a, R.id.license_id_value));
        assertTrue(text(a, R.id.license_start_value).startsWith("2023/11/15 "));
        assertTrue(text(a, R.id.license_end_value).startsWith("2023/11/16 "));
        assertEquals("Paid", text(a, R.id.license_account_type_value));
        assertFalse(text(a, R.id.license_ver_value).isEmpty());
        String info = Host.lastScript(a);
        assertTrue(info, info.contains("PlayerCtx.apiInfo.host='http://127.0.0.1:9999';"));
        assertTrue(info, info.contains("PlayerCtx.uinfo_id='user@example.com';"));

        Host.idle(34); // the check at 30 s is refused (AUTH)
        assertNull(lic.getCurrentAccountInfo());
        assertEquals("N/A", text(a, R.id.license_id_value));
        assertTrue(text(a, R.id.license_server_time_value).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void after120sOfPlayNoAccountGetsSignupAndExpiredGetsRenewal() {
        String url = "http://127.0.0.1:8765/rec?id=1";
        // The 600 000 ms duration keeps the shadow player running through the 122 s the test
        // idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        FujiTVActivity a = Host.start();
        FujiDialogs d = AccountJobsTest.dialogs(a);
        d.hideCurrent(); // the login offered at start
        a.webUIOK();
        a.playVideo(url, "", false, "Rec", "1", 0, false);
        // 118 s of play stays under 120 s, so no dialog yet; four more seconds cross it.
        Host.idle(118);
        assertFalse(d.isShowing());
        Host.idle(4);
        assertEquals(a.getString(R.string.msg_need_register), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertNotNull(d.getCurrent().findViewById(R.id.buttonRegister));

        d.hideCurrent();
        // account(0) gives an expired account, so the same play now leads to the renewal dialog.
        AccountJobsTest.lic(a).saveAccount(AccountJobsTest.account(0));
        a.playVideo(url, "", false, "Rec", "1", 0, false);
        Host.idle(118);
        assertFalse(d.isShowing());
        Host.idle(4);
        assertEquals(a.getString(R.string.msg_service_expired), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertNotNull(d.getCurrent().findViewById(R.id.buttonPayPC));
    }
}
