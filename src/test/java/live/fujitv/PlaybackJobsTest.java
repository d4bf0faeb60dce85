/*
 * Exercises playback: the page's calls playVideo, stopVideo and switchFull, remote keys through
 * dispatchKeyEvent, and touches handed to the player view's touch listener. start sets a create
 * listener so _mp holds the newest shadow MediaPlayer. It then starts the activity and loads two
 * channels in News. Each URL is registered with ShadowMediaPlayer before play so the shadow knows
 * its duration. Results are read from the shadow player's state, the player's position, views,
 * toasts, logs and the last page script.
 */
package live.fujitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import b00li.license.UserLicense2;
import b00li.movie.ChildLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import p2psvideo.P2PSPlayer;

/** Playback as the page and the user drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PlaybackJobsTest {
    /**
     * LIVE and REC use a local address; the shadow player does not fetch them and only matches
     * them against the registered media info.
     */
    private static final String LIVE = "http://127.0.0.1:8765/live/news24.m3u8?quality=hd";
    private static final String REC = "http://127.0.0.1:8765/record/news24.m3u8?start=1&end=2";
    /**
     * Two channels, numbers 1 and 2, both in category 1, News; currentIndex 0 checks News 24.
     */
    private static final String CHANNELS = "{'live':true,'currentIndex':0,'cats':[{'name':'','start':0},"
            + "{'name':'News','start':0}],'chnls':[{'no':'1','name':'News 24','index':0,'live_cat_index':1,"
            + "'thumbnail':'','playpath':'news24'},{'no':'2','name':'Weather','index':1,'live_cat_index':1,"
            + "'thumbnail':'','playpath':'weather'}]}";
    private FujiTVActivity _a;
    private P2PSPlayer _player;
    private MediaPlayer _mp;

    @Before
    public void start() {
        // The listener fires for each MediaPlayer created, so after a replay _mp is the latest; it
        // stays null until something plays.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> _mp = mp);
        _a = Host.start();
        _player = _a.findViewById(R.id.videoView);
        _a.sendChannelList(CHANNELS);
        Host.idle(1);
    }

    private void play(String url, boolean live, int durationMs) {
        // MediaInfo takes the duration the shadow reports and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        _a.playVideo(url, "", live, "News 24", "1", 0, false);
        Host.idle(1);
    }

    private void key(int action, int code) {
        _a.dispatchKeyEvent(new KeyEvent(action, code));
        // idle runs only the tasks already due and does not move the clock, so key handling that
        // waits on a timer stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean touch(int action, int x, int y) {
        // Calls the listener directly and returns whether it consumed the event; downTime and
        // eventTime are both 0.
        return shadowOf(_player).getOnTouchListener().onTouch(_player, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private boolean full() {
        // Full screen is read from the player's layout width being MATCH_PARENT, -1.
        return _player.getLayoutParams().width == -1;
    }

    private boolean menuShown() {
        // The menu counts as shown when the channel list's parent container is visible.
        return ((View) _a.findViewById(R.id.channelList).getParent()).getVisibility() == View.VISIBLE;
    }

    private Controller controller() {
        // Returns the first child of the player that is a Controller.
        for (int i = 0; ; i++)
            if (_player.getChildAt(i) instanceof Controller) return (Controller) _player.getChildAt(i);
    }

    private String text(int id) {
        return ((TextView) _a.findViewById(id)).getText().toString();
    }

    @Test
    public void playsLiveChannelWithAccountTokenConfigTitleAndNumber() throws Exception {
        ((FujiApplication) _a.getApplication()).getUserLicense().saveAccount(UserLicense2.AccountInfo.fromJSON(
                "{'account':'a@b.jp','cid_access_token':'t k','product_config':{'vms_referer':'http://127.0.0.1:8765/r'}}", false));
        _a.switchFull(true);
        // The account's cid_access_token is appended as __cross_domain_user, form-encoded so the
        // space becomes +, so the shadow must know this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE + "&__cross_domain_user=t+k"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        _a.playVideo(LIVE, "", true, "News 24", "1", 0, false);
        Host.idle(1);

        assertEquals(State.STARTED, shadowOf(_mp).getState());
        // Takes the newest log line that starts with "P2PSPlayer: play"; it carries the referer
        // from vms_referer and the buffer and codec options.
        String log = ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("P2PSPlayer: play"))
                .reduce((x, y) -> y).get().msg;
        assertTrue(log, log.contains("Referer=http://127.0.0.1:8765/r") && log.contains("\"buffer_length\":30000")
                && log.contains("\"video_codecs\""));
        assertEquals("News 24", text(R.id.channelTitle));
        TextView no = _player.findViewById(R.id.channelNo);
        assertEquals("1", no.getText().toString());
        assertEquals(View.VISIBLE, no.getVisibility());
        // The channel number shows when play starts and is hidden within three more seconds.
        Host.idle(3);
        assertEquals(View.INVISIBLE, no.getVisibility());
    }

    @Test
    public void restrictedItemPlaysOnlyAfterTheChildLockPassword() {
        // Sets the child-lock password to 1234; the final true passed to playVideo marks the item
        // as restricted.
        new ChildLock(_a, -1).setPassword("1234");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REC), new ShadowMediaPlayer.MediaInfo(60000, 0));
        boolean[] heldOnWrong = {false};
        _a.playVideo(REC, "", false, "Late", "6", 0, true);
        // The posted task runs during the idle, after the prompt opens: a wrong entry keeps the
        // dialog up, and back cancels it.
        new Handler(Looper.getMainLooper()).post(() -> {
            EditText pw = ShadowDialog.getLatestDialog().findViewById(R.id.editTextChildLockPassword);
            pw.setText("9999");
            heldOnWrong[0] = ShadowDialog.getLatestDialog().isShowing();
            ShadowDialog.getLatestDialog().onBackPressed();
        });
        Host.idle(1);
        assertTrue(heldOnWrong[0]);
        // No MediaPlayer was ever created, so nothing played.
        assertEquals(null, _mp);
        // The prompt opens empty again, so the right password typed into it is accepted.
        _a.playVideo(REC, "", false, "Late", "6", 0, true);
        new Handler(Looper.getMainLooper()).post(() -> {
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextChildLockPassword)).append("1234");
            // If the prompt is still up after the right password, back closes it and the STARTED
            // check below fails.
            if (ShadowDialog.getLatestDialog().isShowing())
                ShadowDialog.getLatestDialog().onBackPressed(); // a refused entry ends the prompt
        });
        Host.idle(1);
        assertEquals(State.STARTED, shadowOf(_mp).getState());
    }

    @Test
    public void stopEndAndErrorReachThePage() {
        _a.switchFull(true);
        // Plays a 2000 ms recording; stopVideo ends the player and leaves full screen.
        play(REC, false, 2000);
        _a.stopVideo();
        Host.idle(1);
        assertEquals(State.END, shadowOf(_mp).getState());
        assertFalse(full());

        play(REC, false, 2000);
        // Two more seconds run the recording to its end, which reaches the page as videoPlayEnd().
        Host.idle(2);
        assertEquals("videoPlayEnd()", Host.lastScript(_a));

        // This URL has no registered media info, so play fails with an error toast and stopVideo()
        // in the page.
        _a.playVideo("http://127.0.0.1:8765/record/missing.m3u8?x", "", false, "x", "", 0, false);
        Host.idle(1);
        assertEquals(_a.getString(R.string.play_error_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("stopVideo()", Host.lastScript(_a));
    }

    @Test
    public void fullScreenByTapMenuAutoHidesPauseToggleAndBack() {
        // A tap on the windowed player switches to full screen and shows the menu; five seconds of
        // idle hide the menu.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        Host.idle(1);
        assertTrue(full() && menuShown());
        Host.idle(5);
        assertFalse(menuShown());

        play(REC, false, 60000);
        // switchFull(true) while already full toggles pause and then resume; an onPause and
        // onResume pair leaves playback running.
        _a.switchFull(true);
        Host.idle(1);
        assertEquals(State.PAUSED, shadowOf(_mp).getState());
        _a.switchFull(true);
        Host.idle(1);
        assertEquals(State.STARTED, shadowOf(_mp).getState());
        _a.onPause();
        _a.onResume();
        Host.idle(1);
        assertEquals(State.STARTED, shadowOf(_mp).getState());

        // Back leaves full screen and shows the menu and licence panel again.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(!full() && menuShown());
        assertEquals(View.VISIBLE, _a.findViewById(R.id.licencePannelWrapper).getVisibility());
    }

    @Test
    public void remoteKeysInFullScreen() {
        _a.switchFull(true);
        Host.idle(1);
        // Digits build the shown number; after a second's pause, 12 plays index 11, the number
        // minus one, and a third digit plays at once, so 103 plays index 102.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2);
        assertEquals("12", ((TextView) _player.findViewById(R.id.channelNo)).getText().toString());
        Host.idle(1);
        assertEquals("playByIndex(true, 11);", Host.lastScript(_a));
        for (int code : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_3})
            key(KeyEvent.ACTION_DOWN, code);
        assertEquals("playByIndex(true, 102);", Host.lastScript(_a));

        // In full screen MENU hides the menu; while it is hidden, up and down run preChannel and
        // nextChannel in the page.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        assertFalse(menuShown());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("preChannel()", Host.lastScript(_a));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("nextChannel()", Host.lastScript(_a));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        assertTrue(menuShown());

        // Six presses alternating volume up and down give the toast that P2P is enabled.
        for (int i = 0; i < 6; i++)
            key(KeyEvent.ACTION_DOWN, i % 2 == 0 ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(_a.getString(R.string.player_enable_p2p_success), ShadowToast.getTextOfLatestToast());

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SETTINGS);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.buttonSysSettings).isShown());

        // After the two back presses, the last script passes keyCode 27 to the page's VMSUI.KN.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertEquals("window.VMSUI.KN({'keyCode':27})", Host.lastScript(_a));
    }

    @Test
    public void touchGesturesInFullScreen() {
        _a.switchFull(true);
        play(REC, false, 600000);
        // The width 1280 comes from the qualifiers, so x 50 is at the left edge and x 1230 at the
        // right.
        assertEquals(1280, _player.getWidth());
        AudioManager audio = (AudioManager) _a.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // An upward drag at the left edge raises the music volume from 0; the same drag at the
        // right edge raises window brightness past 0.5.
        touch(MotionEvent.ACTION_DOWN, 50, 500);
        touch(MotionEvent.ACTION_MOVE, 50, 450);
        touch(MotionEvent.ACTION_MOVE, 50, 300);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);

        touch(MotionEvent.ACTION_DOWN, 1230, 500);
        touch(MotionEvent.ACTION_MOVE, 1230, 450);
        touch(MotionEvent.ACTION_MOVE, 1230, 300);
        assertTrue(_a.getWindow().getAttributes().screenBrightness > 0.5f);

        int pos = _player.currentPosition();
        // A 120 px horizontal drag in the middle seeks a recording forward by more than five
        // seconds on release.
        touch(MotionEvent.ACTION_DOWN, 400, 360);
        touch(MotionEvent.ACTION_MOVE, 500, 360);
        touch(MotionEvent.ACTION_UP, 520, 360);
        Host.idle(0);
        assertTrue(_player.currentPosition() > pos + 5000);

        assertFalse(menuShown());
        // A tap at the left edge shows the menu, one at the right edge hides it, and one near the
        // bottom shows the Controller.
        touch(MotionEvent.ACTION_DOWN, 30, 300);
        touch(MotionEvent.ACTION_UP, 30, 300);
        assertTrue(menuShown());
        touch(MotionEvent.ACTION_DOWN, 1250, 300);
        touch(MotionEvent.ACTION_UP, 1250, 300);
        assertFalse(menuShown());
        touch(MotionEvent.ACTION_DOWN, 640, 700);
        touch(MotionEvent.ACTION_UP, 640, 700);
        assertEquals(View.VISIBLE, controller().getVisibility());

        ShadowMediaPlayer.MediaInfo open = new ShadowMediaPlayer.MediaInfo(600000, 0);
        // With the duration at -1, the drag still shows the fastBackwardInfo view.
        open.duration = -1; // a recording that reports no duration yet
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REC + "&open"), open);
        _a.playVideo(REC + "&open", "", false, "News 24", "1", 0, false);
        Host.idle(1);
        touch(MotionEvent.ACTION_DOWN, 400, 360);
        touch(MotionEvent.ACTION_MOVE, 500, 360);
        assertEquals(View.VISIBLE, _a.findViewById(R.id.fastBackwardInfo).getVisibility());

        // On a live stream, the same drag leaves the position unchanged.
        play(LIVE, true, 600000);
        pos = _player.currentPosition();
        touch(MotionEvent.ACTION_DOWN, 400, 360);
        touch(MotionEvent.ACTION_MOVE, 500, 360);
        touch(MotionEvent.ACTION_UP, 520, 360);
        Host.idle(0);
        assertEquals(pos, _player.currentPosition());
    }

    @Test
    @Config(instrumentedPackages = {"live.fujitv"})
    public void quickSwipeStepsTenSecondsAfterLongUptime() {
        // 25 days is 2 160 000 000 ms, past Integer.MAX_VALUE, 2 147 483 647; instrumentedPackages
        // lets the app see this clock, and the quick swipe must then move less than 15 000 ms.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofDays(25));
        _a.switchFull(true);
        play(REC, false, 600000);
        int pos = _player.currentPosition();
        touch(MotionEvent.ACTION_DOWN, 400, 360);
        touch(MotionEvent.ACTION_MOVE, 500, 360);
        touch(MotionEvent.ACTION_UP, 520, 360);
        Host.idle(0);
        assertTrue(_player.currentPosition() < pos + 15000);
    }

    @Test
    public void controllerSeeksByKeysAndBarAndShowsTimes() {
        _a.switchFull(true);
        play(REC, false, 600000);
        // MENU shows the Controller, whose progress bar starts at the current position, above
        // zero.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        ProgressBar bar = _a.findViewById(R.id.progress);
        int start = bar.getProgress();
        assertTrue(start > 0);
        // Five right presses move the bar by 4 × 15 000 + 30 000 = 90 000 ms, and the player seeks
        // only on key up.
        for (int i = 0; i < 5; i++)
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(start + 4 * 15000 + 30000, bar.getProgress());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(start + 90000, _player.currentPosition());

        // Touching the bar at x 100 and dragging to 128 puts progress at 60 000 of 600 000, and
        // the current time shows 00:01:00; the player seeks on release.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 4, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 128, 4, 0));
        assertEquals(60000, bar.getProgress());
        assertEquals("00:01:00", text(R.id.currentTime));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 128, 4, 0));
        Host.idle(0);
        assertEquals(60000, _player.currentPosition());
        // After a second of play, progress lies between 60 and 62 s.
        Host.idle(1);
        assertTrue(bar.getProgress() > 60000 && bar.getProgress() < 62000);
        assertEquals("00:09:59", text(R.id.endTime));

        // A seek made on the MediaPlayer directly does not bring the bar below 60 000 within a
        // second.
        _mp.seekTo(1000);
        Host.idle(1);
        assertTrue(bar.getProgress() > 60000);

        // For a live stream, the end time still shows as hh:mm:ss.
        play(LIVE, true, 600000);
        assertTrue(text(R.id.endTime), text(R.id.endTime).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void phonesFollowTheSensorBetweenLandscapes() {
        // 95 degrees requests reverse landscape, 180 and 5 leave it unchanged, and 265 requests
        // landscape.
        FujiTVActivity.SreenOrientationListener l = new FujiTVActivity.SreenOrientationListener(_a);
        l.onOrientationChanged(95);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, _a.getRequestedOrientation());
        l.onOrientationChanged(180);
        l.onOrientationChanged(5);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, _a.getRequestedOrientation());
        l.onOrientationChanged(265);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, _a.getRequestedOrientation());
    }
}
