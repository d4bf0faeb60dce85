package live.fujitv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in Robolectric as the launcher does. The package signature is the host's part: a
 * device always has one, Robolectric leaves it null.
 */
final class Host {
    static FujiTVActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("308201a2")};
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, FujiTVActivity.class);
        FujiTVActivity activity = Robolectric.buildActivity(FujiTVActivity.class, launch).setup().get();
        idle(1);
        return activity;
    }

    /** The last script the activity ran in the page. */
    static String lastScript(FujiTVActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
