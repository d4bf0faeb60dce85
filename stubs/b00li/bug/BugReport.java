// Stand-in for the crash report client: it logs an uncaught exception, then hands it to the
// platform's own handler; nothing is sent.
package b00li.bug;

import android.app.Application;
import android.util.Log;

import b00li.util.Logger;

public class BugReport {
    public static void initBugReport(Application app) {
        final Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Logger.log(Log.ERROR, "Crash in " + t.getName() + ": " + Log.getStackTraceString(e));
                if (platform != null) {
                    platform.uncaughtException(t, e);
                }
            }
        });
    }
}
