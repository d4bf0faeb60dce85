// Stand-in for the analytics client: it records each event in the app's log; nothing is sent.
package b00li.analytics;

import android.content.Context;
import android.util.Log;

import b00li.util.Logger;

/**
 * initialize ignores the context, key and redistribution values and builds a new client on each
 * call, and accountId.setValue only logs the value.
 */
public class Grab {
    private final AppSession _session = new AppSession();

    public static Grab initialize(Context ctx, String url, String appId, String key, String redistribution, int interval) {
        Logger.log(Log.INFO, "Grab: initialize " + url + " app " + appId + ", every " + interval + " s");
        return new Grab();
    }

    public void setupANR(boolean enable) {
        Logger.log(Log.INFO, "Grab: ANR reports " + enable);
    }

    public void beginAppSession() {
        Logger.log(Log.INFO, "Grab: app session begins");
    }

    public AppSession getAppSession() {
        return _session;
    }

    public void appPause() {
        Logger.log(Log.INFO, "Grab: app paused");
    }

    public void appReusme() {
        Logger.log(Log.INFO, "Grab: app resumed");
    }

    public void appQuit() {
        Logger.log(Log.INFO, "Grab: app quit");
    }

    public void shutdown() {
        Logger.log(Log.INFO, "Grab: shutdown");
    }

    public static class AppSession {
        public final Value accountId = new Value("accountId");
    }

    public static class Value {
        private final String _name;

        Value(String name) {
            _name = name;
        }

        public void setValue(String value) {
            Logger.log(Log.INFO, "Grab: session " + _name + " = " + value);
        }
    }
}
