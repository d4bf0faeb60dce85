/*
 * Holds the process-wide P2PS manager, the analytics client and, optionally, the user license.
 * Callers reach them through getters after calling initApp, which sets them up once. When license
 * servers are configured, a repeating check runs on the main-thread handler: first after 30 s,
 * then every two hours. attachBaseContext also lengthens the runtime's finalizer timeout by
 * reflection.
 */
package live.fujitv;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import b00li.analytics.Grab;
import b00li.bug.BugReport;
import b00li.license.UserLicense2;
import b00li.util.BackgroundTask;
import b00li.util.Logger;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.reflect.Field;

import p2psvideo.P2PSMgr;

public class FujiApplication extends Application {

	private P2PSMgr _mgr;
	private Grab _grab;
	private Handler _handler;
	private UserLicense2 _license;
	private boolean _firstTime = true;
	
	@Override
	public void onCreate() {
		BackgroundTask.setup(100);
		super.onCreate();
		Logger.setTag(getPackageName());
	}
	
	public void initApp() {
		// _handler marks initialization, so later initApp calls return at once.
		if (_handler != null) return;
        
        BugReport.initBugReport(this);
        _handler = new Handler();
        
        _mgr = new P2PSMgr(this, false, false);
		
		_grab = Grab.initialize(this, getResources().getString(R.string.stat_url), getResources().getString(R.string.app_id), getResources().getString(R.string.stat_key), getResources().getString(R.string.stat_redistribution), 6 * 3600);
		_grab.setupANR(false);
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(configuration);
        
        String[] licenseServerList = getResources().getStringArray(R.array.user_license_servers);
        String licenseRegister = getResources().getString(R.string.user_license_register);
		// Licensing is skipped when the server array is empty or holds a single empty string. Only
		// the first server is used.
		if (licenseServerList.length != 0 && !(licenseServerList.length == 1 && licenseServerList[0].equals(""))) {
			_license = new UserLicense2(this, _mgr, licenseServerList[0], getResources().getString(R.string.app_id), licenseRegister);
			_startLicenseCheck();
		}

	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		_initGCFinalizeTime();
	}
	
	@Override
	public void onTerminate() {
		if (_handler != null) {
			// Cancels the pending license check before closing the services it uses.
			_handler.removeCallbacksAndMessages(null);
		}
		if (_mgr != null) _mgr.close();
		if (_license != null) _license.destroy();
		if (_grab != null) _grab.shutdown();
		super.onTerminate();
	}
	
	public P2PSMgr getP2PSMgr() {
		return _mgr;
	}
	
	public Grab getGrab() {
		return _grab;
	}
	
	public UserLicense2 getUserLicense() {
		return _license;
	}
	
	private void _startLicenseCheck() {
		// Clearing the handler first leaves exactly one check pending. Both callbacks reschedule,
		// so the loop continues after success or error.
		_handler.removeCallbacksAndMessages(null);
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				_license.updateCurrentLicenseInfo(new UserLicense2.IOnLogin() {
					@Override
					public void onLogin(UserLicense2.AccountInfo info) {
						_startLicenseCheck();
					}
					
					@Override
					public void onError(String err, String errMsg) {
						// An AUTH error logs the user out before the next check is scheduled.
						if (err.equals("AUTH")) {
							_license.logout();
						}
						_startLicenseCheck();
					}
				});
			}
		}, _firstTime ? 30000 : 2 * 3600 * 1000);
		_firstTime = false;
	}
	
	/**
	 * Sets Daemons.MAX_FINALIZE_NANOS to 60000000000 ns (60 s) by reflection. If the field is
	 * missing or inaccessible, the exception is only printed.
	 */
	private void _initGCFinalizeTime() {
		try {
			Class<?> cls = Class.forName("java.lang.Daemons");
	        Field field = cls.getDeclaredField("MAX_FINALIZE_NANOS");
	        field.setAccessible(true);
	        field.set(null, 60000000000L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
