/*
 * Robolectric tests drive FujiTVActivity on a landscape 1280x720 mdpi screen by calling its
 * page-bridge methods directly. They then check the dialogs, toasts, started activities and page
 * scripts that result. ScriptLog replaces the WebView shadow so that every script handed to
 * evaluateJavascript is recorded in order, and scripts() reads that list back from the activity's
 * webView. After each bridge call, Host.idle runs the work that was posted. The update test serves
 * a JSON offer from a StubServer on port 8765, the same host the page's API info names.
 */
package live.fujitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import b00li.widget.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import p2psvideo.P2PSPlayer;
import vms.StubServer;

/** Exit dialog, bridge services, update notice, pause/resume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = ServiceJobsTest.ScriptLog.class)
public class ServiceJobsTest {
    /** Keeps every script the activity runs in the page, not only the last. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * One list per WebView shadow, kept in call order; it only grows until a test clears it.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recording first and then delegating keeps ShadowWebView's own handling of the call,
            // so the log adds to that behaviour rather than replacing it.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static List<String> scripts(FujiTVActivity a) {
        return ((ScriptLog) Shadow.extract(a.findViewById(R.id.webView))).scripts;
    }

    /**
     * Takes the most recently shown dialog and fails the test if it is not a CustomDialog or has
     * already been dismissed.
     */
    private static CustomDialog shownDialog() {
        CustomDialog dlg = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        return dlg;
    }

    @Test
    public void exitDialogCancelHidesOkFinishes() throws InterruptedException {
        FujiTVActivity a = Host.start();
        // Joining before idling makes sure the off-main-thread call has returned, so whatever it
        // posted is queued when the main looper runs.
        Thread bridge = new Thread(a::showExit); // the page calls it on a WebView thread
        bridge.start();
        bridge.join();
        Host.idle(1);
        CustomDialog exit = shownDialog();
        exit.findViewById(R.id.btn_cancel).performClick();
        assertFalse(exit.isShowing());
        // The same dialog object must show again, so a hidden exit dialog is reused rather than
        // rebuilt; only OK finishes the activity.
        a.showExit();
        Host.idle(1);
        assertTrue(exit.isShowing());
        assertFalse(a.isFinishing());
        exit.findViewById(R.id.btn_ok).performClick();
        Host.idle(1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void bridgeServices() {
        FujiTVActivity a = Host.start();
        assertEquals("", a.getP2PProxy());

        a.showInformation("Hello");
        a.showSettings();
        Host.idle(1);
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertNotNull(shownDialog().findViewById(R.id.buttonSysSettings));

        a.showReletDlg(); // no account: login first
        Host.idle(1);
        assertEquals(a.getString(R.string.msg_need_login_register), ShadowToast.getTextOfLatestToast());
        assertNotNull(shownDialog().findViewById(R.id.buttonLogin));

        View notice = a.findViewById(R.id.stopVodeoInfo);
        a.showStopVideoUI(true);
        Host.idle(1);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // The expected script is exact: a D-pad-left key-up refreshes the key time first and then
        // hides the stop notice.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("VMSUI.KN.updateKeyTime();showStopVideoUI(false);", Host.lastScript(a));

        // org.json accepts the single quotes. Both channels point at category index 1 ("News"),
        // and category 0 is an empty name. The check afterwards expects list row 1 to be checked.
        a.sendChannelList("{'live':true,'currentIndex':0,'cats':[{'name':'','start':0},{'name':'News','start':0}],"
                + "'chnls':[{'no':'1','name':'A','index':0,'live_cat_index':1,'thumbnail':'','playpath':'a'},"
                + "{'no':'2','name':'B','index':1,'live_cat_index':1,'thumbnail':'','playpath':'b'}]}");
        Host.idle(1);
        a.switchPlayIndex(1, true, 1, 0);
        Host.idle(1);
        assertEquals(1, ((ListView) a.findViewById(R.id.channelList)).getCheckedItemPosition());

        // Clearing the log makes get(0) and get(1) the first two scripts that webUIOK causes,
        // whatever ran before.
        scripts(a).clear();
        a.webUIOK();
        Host.idle(1);
        assertEquals("PlayerCtx.homeMode=false", scripts(a).get(0));
        String info = scripts(a).get(1);
        // "p2pproxy" must be absent, matching the empty getP2PProxy() asserted at the start of
        // this test.
        assertTrue(info, info.contains("PlayerCtx.apiInfo.host='http://127.0.0.1:8765';")
                && info.contains("PlayerCtx.apiInfo.uid=") && info.contains("PlayerCtx.apiInfo.cid=")
                && info.contains("PlayerCtx.apiInfo.referer=") && !info.contains("p2pproxy")
                && info.endsWith("loadChannelsControl(); updateUserInfo();"));
    }

    /**
     * Writes an update offer with the given version code to a temp file whose path starts the stub
     * server. The update check skips codes not above the installed version, so in the test below 1
     * must be ignored and 2 must be offered.
     */
    private static String offer(int code) throws Exception {
        File data = File.createTempFile("offer", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), ("{'channels':[],'update':{'code':" + code + ",'name':'v','size':1,'md5':'m',"
                + "'uri':'http://127.0.0.1:8765/download/app.apk','force':false}}").getBytes("UTF-8"));
        return data.getPath();
    }

    /** The next activity started, waiting up to the seconds given for the update check off the main thread. */
    private static Intent started(FujiTVActivity a, int seconds) throws InterruptedException {
        Intent intent = null;
        // Polls every 50 ms and idles the main looper each time so posted results run: 2 seconds
        // gives 40 polls, 10 gives 200. It returns null when nothing starts in time.
        for (int i = 0; i < seconds * 20 && intent == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(a).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void updateOnlyAboveInstalledVersion() throws Exception {
        StubServer server = StubServer.start(8765, offer(1));
        try {
            FujiTVActivity a = Host.start();
            assertNull(started(a, 2));

            // The server is restarted with the newer offer, and the pause/resume pair is expected
            // to trigger a fresh check. The finally block then stops whichever server is current.
            server.stop();
            server = StubServer.start(8765, offer(2));
            Instrumentation inst = ShadowInstrumentation.getInstrumentation();
            inst.callActivityOnPause(a);
            inst.callActivityOnResume(a);
            Intent install = started(a, 10);
            // These checks mirror Update.install: ACTION_VIEW on the offered uri with
            // FLAG_ACTIVITY_NEW_TASK added.
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("http://127.0.0.1:8765/download/app.apk", install.getDataString());
            assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertEquals(a.getString(R.string.app_update_msg), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void pauseResumeAndHomeRestart() {
        FujiTVActivity a = Host.start();
        String url = "http://127.0.0.1:8765/record/a.m3u8?start=1&end=2";
        // Registers the url with ShadowMediaPlayer, giving it a 60000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        a.playVideo(url, "", false, "Rec", "1", 0, false);
        Host.idle(1);
        P2PSPlayer player = a.findViewById(R.id.videoView);
        Instrumentation inst = ShadowInstrumentation.getInstrumentation();

        // Before webUIOK, pause and resume are expected only to pause and play the player, and
        // then to report playing=true to the page; nothing is started.
        inst.callActivityOnPause(a); // before webUIOK the page is not told
        assertTrue(player.pausing());
        inst.callActivityOnResume(a);
        assertTrue(player.playing());
        assertEquals("PlayerCtx.playing=true;", Host.lastScript(a));
        assertNull(shadowOf(a).getNextStartedActivity());

        ComponentName self = new ComponentName(a, FujiTVActivity.class);
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        // Making this activity a HOME/DEFAULT handler is what the test pairs with homeMode=true
        // after webUIOK.
        pm.addActivityIfNotPresent(self);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(self, home);
        a.webUIOK();
        Host.idle(1);
        assertTrue(scripts(a).contains("PlayerCtx.homeMode=true"));

        a.showSettings();
        Host.idle(1);
        shownDialog().findViewById(R.id.buttonSysSettings).performClick();
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Opening system settings is expected to exempt the pause that follows from restarting the
        // activity.
        inst.callActivityOnPause(a); // caused by opening settings: no restart
        assertNull(shadowOf(a).getNextStartedActivity());
        inst.callActivityOnResume(a);
        // A plain pause in home mode tells the page's channel control to pause and relaunches this
        // activity. The resume after it tells the page to resume, and a further pause must start
        // nothing.
        inst.callActivityOnPause(a);
        assertEquals("PlayerCtx._controlChannels?PlayerCtx._controlChannels.pause():null;", Host.lastScript(a));
        assertEquals(self, shadowOf(a).getNextStartedActivity().getComponent());
        inst.callActivityOnResume(a);
        assertEquals("PlayerCtx._controlChannels?PlayerCtx._controlChannels.resume():null;", Host.lastScript(a));
        inst.callActivityOnPause(a); // once only
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
