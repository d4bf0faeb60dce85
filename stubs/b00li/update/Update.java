// Stand-in for the app update service: it asks the update url for the offered version (JSON with
// the fields of IUpdate.onNeedUpdate), now and then every few hours, and offers a newer one to the
// listener; install() hands the offered file to the system to download and install.
package b00li.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import b00li.util.BackgroundTask;
import b00li.util.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Update {
    private static final long CHECK_INTERVAL = 6 * 3600 * 1000L;
    private static Update _instance;

    private final Context _ctx;
    private final String _url;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private IUpdate _listener;
    private String _uri;

    public interface IUpdate {
        void onNeedUpdate(int code, String name, int size, String md5, String uri, boolean force);
    }

    private final Runnable _check = new Runnable() {
        @Override
        public void run() {
            BackgroundTask.execute(new Runnable() {
                @Override
                public void run() {
                    _fetch();
                }
            });
            _handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    private Update(Context ctx, String url) {
        _ctx = ctx;
        _url = url;
    }

    /**
     * One instance per application; a new application (context) gets its own.
     */
    public static synchronized Update getUpdate(Context ctx, String url) {
        if (_instance == null || _instance._ctx != ctx) {
            _instance = new Update(ctx, url);
        }
        return _instance;
    }

    public void setOnUpdate(IUpdate listener) {
        _listener = listener;
    }

    public void start() {
        _handler.removeCallbacks(_check);
        _check.run();
    }

    public void stop() {
        _handler.removeCallbacks(_check);
    }

    public int getCurrentVersionCode() {
        try {
            return _ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(Log.ERROR, "Update: no package info: " + e);
            return 0;
        }
    }

    public void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            _ctx.startActivity(intent);
        } catch (Exception e) {
            Logger.log(Log.ERROR, "Update: can't open " + _uri + ": " + e);
        }
    }

    private void _fetch() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(_url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            } finally {
                conn.disconnect();
            }
            final JSONObject offer = new JSONObject(body.toString("UTF-8"));
            final int code = offer.getInt("code");
            if (code <= getCurrentVersionCode()) {
                return;
            }
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _uri = offer.optString("uri");
                    if (_listener != null) {
                        _listener.onNeedUpdate(code, offer.optString("name"), offer.optInt("size"),
                                offer.optString("md5"), _uri, offer.optBoolean("force"));
                    }
                }
            });
        } catch (Exception e) {
            Logger.log(Log.WARN, "Update: check of " + _url + " failed: " + e);
        }
    }
}
