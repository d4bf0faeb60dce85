// Stand-in for the P2P streaming engine's service manager. No P2P service or local proxy runs here:
// P2PSPlayer hands playback to android.media.MediaPlayer directly, so the manager is ready at once.
package p2psvideo;

import android.content.Context;

public class P2PSMgr {
    private boolean _allowP2P;

    public P2PSMgr(Context ctx, boolean startService, boolean debug) {
    }

    public boolean ready() {
        return true;
    }

    /** Never called back: the manager is ready from the start. */
    public void setOnServiceReadyListener(Interfaces.OnServiceReadyListener listener) {
    }

    /** 0: no proxy runs. */
    public int getProxyPort() {
        return 0;
    }

    public boolean setAllowP2P(boolean allow) {
        _allowP2P = allow;
        return true;
    }

    public boolean getAllowP2P() {
        return _allowP2P;
    }

    public void close() {
    }
}
