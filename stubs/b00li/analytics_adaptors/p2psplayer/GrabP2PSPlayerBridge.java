// Stand-in for the analytics bridge of one playback: it records each player event in the app's log;
// nothing is sent.
package b00li.analytics_adaptors.p2psplayer;

import android.util.Log;

import b00li.util.Logger;

import p2psvideo.P2PSPlayer;

/**
 * The player argument is ignored, and loadFailed writes the type and message together with no
 * space between them.
 */
public class GrabP2PSPlayerBridge {
    private final String _title;

    public GrabP2PSPlayerBridge(String url, String title, P2PSPlayer player) {
        _title = title;
        _log("open " + url);
    }

    private void _log(String event) {
        Logger.log(Log.INFO, "Grab play [" + _title + "]: " + event);
    }

    public void loadOK() {
        _log("loaded");
    }

    public void loadFailed(String type, String msg) {
        _log("load failed " + type + msg);
    }

    public void bufferring(int percent) {
        _log("buffering " + percent + "%");
    }

    public void seek(int position, int type) {
        _log("seek to " + position + " (" + type + ")");
    }

    public void seekComplete() {
        _log("seek complete");
    }

    public void pause() {
        _log("pause");
    }

    public void resume() {
        _log("resume");
    }

    public void playEnd() {
        _log("end");
    }

    public void stop() {
        _log("stop");
    }
}
