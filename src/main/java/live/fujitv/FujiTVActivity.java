/*
 * Hosts a local HTML page in a WebView and joins it to a native video player, four native menu
 * lists and a license service. The page calls the @JavascriptInterface methods under the name
 * P2PSVideo from a WebView thread. Those methods hand their work to _handler, so playing,
 * stopping, full-screen changes and list updates all run on the main thread, and native code
 * answers the page through execWebCmd scripts. sendChannelList fills the channel, category,
 * programme and date arrays that the list adapters read, and selections in those lists call page
 * functions such as playByIndex. License state decides when playback stops and which dialog
 * appears, favourites are SharedPreferences keys, and all layout is scaled from a 1280x720
 * reference.
 */
package live.fujitv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import b00li.analytics.Grab;
import b00li.analytics_adaptors.p2psplayer.GrabP2PSPlayerBridge;
import b00li.license.UserLicense2;
import b00li.update.Update;
import b00li.util.LocaleManager;
import b00li.util.Logger;
import b00li.util.Scale;
import b00li.util.ViewUtil;
import b00li.widget.AppWebView;
import b00li.widget.CheckedImageView;
import b00li.widget.CustomDialog;
import b00li.widget.CustomListView;
import b00li.widget.MarqueenTextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import p2psvideo.Interfaces;
import p2psvideo.P2PSMgr;
import p2psvideo.P2PSPlayer;

/**
 * The four menu lists register this activity as their action listener, so their hide, show and
 * input events come back here to close or reopen the menu.
 */
public class FujiTVActivity extends Activity implements CustomListView.OnCustomListViewAction {
    /**
     * Static, so it counts onCreate calls for every instance in the process; it is only logged.
     */
    private static int _instanceCount = 0;
    private AppWebView _mainUI;
    private P2PSPlayer _player;
    private CustomListView _epgList;
    private CustomListView _dateList;
    private CustomListView _fullChannels;
    private CustomListView _channelCats;
    private P2PSMgr _mgr;
    private UserLicense2 _license;
    private Update _upd;
    private ViewGroup _licensePannel;
    /**
     * Built by the first showExit and reused after that; onDestroy dismisses it.
     */
    private CustomDialog _exitDialog;
    private FujiDialogs _dialogs;
    private GrabP2PSPlayerBridge _playStat;
    /**
     * Set when lauchSettings starts another activity, so the onPause that follows does not bring
     * this activity back to the front. onPause and onResume clear it again.
     */
    private boolean _allowSeizeFront = false;
    /**
     * Once true, onPause never calls startSelf again for this instance.
     */
    private boolean _startedSelf = false;
    /**
     * True between onPause and onResume; startSelf does nothing unless it is set.
     */
    private boolean _appPaused = false;
    private ProgressBar _luminanceBar;
    private TextView _luminanceText;
    private TextView _volumeText;
    private View _luminanceInfo;
    private View _volumeInfo;
    private View _volumeMuteInfo;
    private View _fastForwardInfo;
    private TextView _fastForwardText;
    private View _fastBackwardInfo;
    private TextView _fastBackwardText;
    private AlphaAnimation _hideAnimation;
    /**
     * Volume level on a 0..1 scale from the last drag. -1 means it has not been read yet, and
     * _updateVolume then reads the stream volume instead.
     */
    private float _currentVolume = -1.0f;
    private Controller _controller;
    /**
     * System.nanoTime of the last start or resume of playback. showAlertDialogs waits 120 seconds
     * from this point before it shows non-forced alerts.
     */
    private long _startPlayTime;
    /**
     * Passed to startSinglePlay on the next start. It is true on the first play and after a forced
     * single-play notice, and is cleared after each start.
     */
    private boolean _forcePlay = true;
    private TextView _channelNo;
    private TextView _channelText;
    private MarqueenTextView _stopVideoInfo;
    /**
     * Counts alternating volume-up and volume-down presses in full screen; see onKeyDown for how
     * six presses toggle P2P.
     */
    private int _switchKeyCount = 0;
    /**
     * Records whether the last counted press was volume up, so the next counted press must be
     * volume down.
     */
    private boolean _switchP2PStateDown;
    /**
     * Set at the end of onDestroy teardown. Dialog code checks it so that late license callbacks
     * do not open dialogs.
     */
    private boolean _destory = false;
    /**
     * Number of the last live channel played. Channel-list rebuilds check the row whose number
     * equals it again.
     */
    private String _lastNo;
    /**
     * True while digit keys are being typed in full screen. When msgHideNo fires with this set,
     * the typed number is played.
     */
    private boolean _keyingChannels = false;
    /**
     * Whether the player fills the screen; most menu, focus and gesture code branches on it.
     */
    private boolean _playingFull = false;
    /**
     * Whether the current stream is live. Live disables pausing and seeking and decides which list
     * gets focus.
     */
    private boolean _live = false;
    private Grab _grab;
    /**
     * Ratios of the real screen to the 1280x720 reference. _yscale169 uses the height of a 16:9
     * box at full screen width. On a 2340x1080 screen, _xscale is about 1.83, _yscale is 1.5 and
     * _yscale169 is 1316/720, about 1.83.
     */
    private float _xscale = 1, _yscale = 1, _yscale169 = 1;
    private float _dipScale = 1;
    private int _screenW, _screenH;
    /**
     * Windowed player box in reference pixels. _checkForInitComplete replaces _playerWidth with a
     * real pixel width taken from the laid-out panel.
     */
    private int _playerWidth = 462;
    private final int _playerHeight = 268, _playerX = 8, _playerY = 8;

    /**
     * Gesture state for the current touch: 0 is undecided (or a tap), 1 is a vertical drag for
     * volume or brightness, and 3 is a horizontal drag for seeking.
     */
    private int _lastPlayerAction;
    /**
     * Millisecond clock value when a horizontal drag was recognised. _doFastSeek uses it to tell a
     * quick flick from a slow drag.
     */
    private long _ffSeekStartTime;
    private int _lastPlayerDownX, _lastPlayerDownY;
    private boolean _lastPlayerDown;
    private View _playerBG;

    /**
     * Message codes for _handler. Bridge methods and delayed timers post these so the work runs on
     * the main thread.
     */
    private final int msgPlayVideo = 1001;
    private final int msgPlayFull = 1002;
    private final int msgStopPlay = 1003;
    private final int msgHideNo = 1004;
    private final int msgUpdateTime = 1005;
    private final int msgDelaySetDate = 1006;
    private final int msgUpdateChannelCat = 1007;
    private final int msgInvalidateSwitchKey = 1008;
    /**
     * Rebuilt by each _refreshSharePrefrence call from the live channels whose playpath is a
     * preference key.
     */
    private List<ChannelInfo> _favoriteChannels;
    /**
     * Snapshot of every preference entry, taken during a refresh; only its keys are consulted.
     */
    private Map<String, Object> _shareData;
    private SharedPreferences _sharedPref = null;
    private SharedPreferences.Editor _editor = null;
    /**
     * True while the channel list shows favourites instead of all live channels; only
     * _updateFullChannelList sets it.
     */
    private boolean _favorState = false;

    /**
     * Created during construction on the main thread, so posted messages and runnables run there.
     * Bridge calls, list debouncing and timers all go through it.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgPlayVideo: {
                    doPlayVideo((PlayInfo) msg.obj);
                    break;
                }
                case msgPlayFull: {
                    doPlayFull((Boolean) msg.obj);
                    break;
                }
                case msgStopPlay: {
                    stopPlay();
                    break;
                }
                case msgHideNo: {
                    // Digits typed in full screen form a 1-based channel number. Text "12" gives
                    // index 11, which is played through the page; "0" gives -1 and is skipped.
                    if (_keyingChannels) {
                        _keyingChannels = false;
                        int index = Integer.valueOf((String) _channelNo.getText()) - 1;
                        if (index >= 0) {
                            execWebCmd("playByIndex(true, " + index + ");");
                        }
                    }

                    // Hides the number and name overlay, both after typed entry and after the
                    // 3-second banner that doPlayVideo shows.
                    _channelNo.setVisibility(View.INVISIBLE);
                    _channelText.setVisibility(View.INVISIBLE);
                    break;
                }
                case msgUpdateTime: {
                    _onUpdateTime();
                    break;
                }
                case msgDelaySetDate: {
                    _onUpdateDateList();
                    break;
                }
                case msgUpdateChannelCat: {
                    updateChannelCat();
                    break;
                }
                // Posted 2 seconds after each volume key, so the P2P toggle sequence starts over
                // if the presses come too slowly.
                case msgInvalidateSwitchKey: {
                    _switchKeyCount = 0;
                    _switchP2PStateDown = false;
                    break;
                }
            }
        }
    };

    /**
     * Commits synchronously and then rebuilds the favourites list. Returns false without writing
     * while _initSharePreference has not yet opened the preferences.
     */
    public boolean putString(String key, String value) {
        boolean write_result = false;
        if (_sharedPref != null && _editor != null) {
            _editor.putString(key, value);
            write_result = _editor.commit();
            _refreshSharePrefrence();
        }

        return write_result;
    }

    /**
     * Stores value as an int under key. Favorites use this with 1; only the presence of the key
     * matters.
     */
    public boolean putInt(String key, int value) {
        boolean write_result = false;
        if (_sharedPref != null && _editor != null) {
            _editor.putInt(key, value);
            write_result = _editor.commit();
            _refreshSharePrefrence();
        }
        return write_result;
    }

    /**
     * Returns "" both for a missing key and before the preferences are opened.
     */
    public String getString(String key) {
        String result = "";
        if (_sharedPref != null) {
            result = _sharedPref.getString(key, "");
        }
        return result;
    }

    /**
     * Returns 0 both for a missing key and before the preferences are opened.
     */
    public int getInt(String key) {
        int result = 0;
        if (_sharedPref != null) {
            result = _sharedPref.getInt(key, 0);
        }
        return result;
    }

    /**
     * Favourites rely on this: a channel is a favourite exactly when its playpath is a key.
     */
    public boolean containKey(String key) {
        boolean contain_result = false;
        if (_sharedPref != null) {
            contain_result = _sharedPref.contains(key);
        }
        return contain_result;
    }

    /**
     * Returns the commit result, or false before the preferences are opened. A successful removal
     * also rebuilds the favourites list.
     */
    public boolean removeKey(String key) {
        boolean removed_result = false;
        if (_sharedPref != null && _editor != null) {
            _editor.remove(key);
            removed_result = _editor.commit();
            _refreshSharePrefrence();
        }
        return removed_result;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // The order of setup matters. The license and dialogs exist before the WebView loads its
        // page, and _initPlayer sets the scale factors and _player before other views are sized.
        // The panel and all four lists exist before _initMenuLayout wires their focus, and
        // _initUpdate runs before user info reads _upd.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.isakura_main);
        ((FujiApplication) getApplication()).initApp();
        _grab = ((FujiApplication) getApplication()).getGrab();

        _grab.beginAppSession();

        _mgr = ((FujiApplication) getApplication()).getP2PSMgr();

        // When the service is already ready, the license check is posted rather than run, so it
        // waits until onCreate has built _dialogs and _upd. Otherwise it runs from the ready
        // listener, which _updateLicense then clears.
        if (_mgr.ready()) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _updateLicense();
                }
            });
        } else {
            _mgr.setOnServiceReadyListener(new Interfaces.OnServiceReadyListener() {
                @Override
                public void onServiceReady() {
                    _updateLicense();
                }
            });
        }
        // Must come before FujiDialogs is built, because the dialogs receive _license.
        _initUserLicense();

        _dialogs = new FujiDialogs(this, _license);
        _dialogs.setLocalChangeCallBack(new FujiDialogs.LocalChangeCallBack() {
            @Override
            public void onChange(String lang) {
                // On newer platforms the texts are swapped in place; below JELLY_BEAN_MR1 the
                // activity is recreated instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    ViewUtil.updateTextViewRecursion((ViewGroup) FujiTVActivity.this
                            .findViewById(android.R.id.content));

                    if (_dialogs != null) {
                        _dialogs.notifyLangChange();
                    }

                    if (_exitDialog != null) {
                        ViewUtil.updateTextViewRecursion((ViewGroup) _exitDialog.getContentView());
                    }

                    // Date rows keep their dayIndex, so only the weekday names are read again from
                    // the week_list array in the new language.
                    if (_dates != null) {
                        String[] weeks = getResources().getStringArray(R.array.week_list);
                        for (int i = 0; i < _dates.length; i++) {
                            _dates[i].dayText = weeks[_dates[i].dayIndex];
                        }

                        if (_dateList != null) {
                            _dateList.notifyDataChanged();
                        }
                    }
                } else {
                    FujiTVActivity.this.recreate();
                }
            }
        });

        _mainUI = (AppWebView) findViewById(R.id.webView);
        WebSettings webSettings = _mainUI.getSettings();
        // The WebView's database path points into the app's private "databases" directory.
        String dbPath = getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(dbPath);
        Log.v("Fuji", "db path: " + dbPath);
        _instanceCount++;
        Log.v("Fuji", "Instance count: " + _instanceCount);

        _mainUI.setWebViewClient(new WebViewClientImp());
        _mainUI.setWebChromeClient(new WebChromeClientImp(FujiTVActivity.this, _mainUI));
        // The page reaches the methods marked @JavascriptInterface through the name P2PSVideo.
        _mainUI.addJavascriptInterface(this, "P2PSVideo");
        // Kept hidden while the page loads; what the user sees is the native player and lists.
        _mainUI.setVisibility(View.INVISIBLE);
        _mainUI.loadUrl("file:///android_asset/main.html");

        // Applies the saved language before the native views below are filled with text.
        LocaleManager.setNewLocale(this, LocaleManager.getLanguage(this));
        _initPlayer();
        _initLicensePannel();
        _initFullChannelList();
        _initChannelCatList();
        _initEPGList();
        _initDateList();
        _initUpdate();
        _initMenuLayout();
        _initSharePreference();

        // Only non-TV devices follow the rotation sensor.
        if (isMobileDevice()) {
            _initRotationSensor();
        }

        // Runs _initUserLicense once more on a later loop pass, setting the license listeners
        // again after onCreate has finished.
        _handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                _initUserLicense();
            }
        }, 1);

        // Starts the once-per-second server-time tick.
        _initUpdateTime();

        // Logs the hash of the first signing certificate; a missing package only prints the stack
        // trace.
        try {
            Log.v("Fuji", "Hash: "
                    + getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0]
                    .hashCode());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Raises the priority of the main thread.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        if (isMobileDevice()) {
            // Tells the license service which kind of device this is, using the same TV-box test
            // as isMobileDevice.
            _license.setUA("android-phone");
        } else {
            _license.setUA("android-tvbox");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sizes the menu and license panel with a factor of 2 and the 16:9-based height scale, then
     * fits the grey player background under the player.
     */
    private void _initMenuLayout() {
        float scale = 2;
        View menu = findViewById(R.id.menu_list);
        Scale.scaleToFit(scale, _dipScale, _xscale, _yscale169, menu, true, true, true);

        FrameLayout.LayoutParams playPanParam = (FrameLayout.LayoutParams) _licensePannel.getLayoutParams();
        Scale.scaleToFit(scale, _dipScale, _xscale, _yscale169, _licensePannel, true, true, true);

        LinearLayout.LayoutParams playerBGParam = (LinearLayout.LayoutParams) _playerBG.getLayoutParams();
        // Example: with _yscale169 at 1.5 and a panel top margin of 0, the background top is 12 +
        // 6 = 18 and its height 402 + 18 = 420 pixels.
        int playerGrayTop = (int) (Math.round(_playerY * _yscale169) - playPanParam.topMargin + 4f * _yscale169);
        int playerGrayHeight = Math.round(_playerHeight * _yscale169) + playerGrayTop;
        playerBGParam.height = playerGrayHeight;
        _playerBG.setLayoutParams(playerBGParam);

        // The panel and menu have no real size yet, so the player width is finished later by
        // polling.
        _checkForInitComplete();

        // Left and right move focus along categories, channels, programmes and dates. Up, down and
        // forward point back at the same list, so focus stays inside a list at its ends.
        _dateList.setNextFocusLeftId(_epgList.getId());
        _dateList.setNextFocusDownId(_dateList.getId());
        _dateList.setNextFocusUpId(_dateList.getId());
        _dateList.setNextFocusForwardId(_dateList.getId());

        _epgList.setNextFocusDownId(_epgList.getId());
        _epgList.setNextFocusUpId(_epgList.getId());
        _epgList.setNextFocusLeftId(_fullChannels.getId());

        _epgList.setNextFocusRightId(_dateList.getId());
        _epgList.setNextFocusForwardId(_epgList.getId());

        _fullChannels.setNextFocusDownId(_fullChannels.getId());
        _fullChannels.setNextFocusUpId(_fullChannels.getId());
        _fullChannels.setNextFocusLeftId(_channelCats.getId());
        _fullChannels.setNextFocusRightId(_epgList.getId());
        _fullChannels.setNextFocusForwardId(_fullChannels.getId());

        _channelCats.setNextFocusDownId(_channelCats.getId());
        _channelCats.setNextFocusForwardId(_channelCats.getId());
        _channelCats.setNextFocusUpId(_channelCats.getId());
        _channelCats.setNextFocusRightId(_fullChannels.getId());
    }

    private SreenOrientationListener _screenSensor;

    /**
     * Only created on mobile devices. onResume enables it; onPause and onDestroy disable it.
     */
    private void _initRotationSensor() {
        _screenSensor = new SreenOrientationListener(this);
    }

    /**
     * Opens the private preference file whose name comes from resources, keeps one editor for all
     * writes, and builds the first favourites list.
     */
    private void _initSharePreference() {
        _sharedPref = this.getSharedPreferences(getString(R.string.preference_file_name), Context.MODE_PRIVATE);
        _editor = _sharedPref.edit();
        _refreshSharePrefrence();
    }

    /**
     * The list reference is replaced at once but filled later on _handler, so callers see an empty
     * list until that runnable runs; without live channels it stays empty. Each favourite is a
     * clone with category 0, the favourites entry of the category list. The channel list is
     * redrawn only when it shows favourites.
     */
    private void _refreshSharePrefrence() {
        _favoriteChannels = new ArrayList<>();
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_sharedPref == null || _liveChannels == null) {
                    return;
                }
                // Holds every stored entry. A channel counts as a favourite when its playpath is a
                // key, whatever value is stored.
                _shareData = (Map<String, Object>) _sharedPref.getAll();
                if (_liveChannels != null) {
                    for (ChannelInfo item : _liveChannels) {
                        if (_shareData.containsKey(item.playpath)) {
                            ChannelInfo tmpItem = item.clone();
                            tmpItem.live_cat_index = 0;
                            _favoriteChannels.add(tmpItem);
                        }
                    }
                }
                if (_favorState)
                    _fullChannels.notifyDataChanged();
            }
        });

        Log.v("Fuji", "favorite Channels length=" + _favoriteChannels.size());
    }

    /**
     * Retries every 500 ms until the menu has a width, the configuration is landscape and the
     * license panel is no wider than it is tall. Only then are the real positions usable for
     * sizing the windowed player.
     */
    private void _checkForInitComplete() {
        _handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                View menu = findViewById(R.id.menu_list);

                if (menu.getWidth() == 0) {
                    _checkForInitComplete();
                    return;
                }

                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    _checkForInitComplete();
                    return;
                }

                int panWidth = _licensePannel.getWidth();
                int panLeft = _licensePannel.getLeft();

                if (panWidth > _licensePannel.getHeight()) {
                    _checkForInitComplete();
                    return;
                }

                int menuLeft = menu.getLeft();

                FrameLayout.LayoutParams playPanParam = (FrameLayout.LayoutParams) _licensePannel.getLayoutParams();
                // The panel spans from its own left edge to the menu's left edge. The player gets
                // that width minus the _playerX margin (8 reference pixels) on each side. Example
                // at _xscale 1.5 with the panel at 0 and the menu at 700: panWidth is 700, the
                // margin is 12, and _playerWidth is 676.
                panWidth = menuLeft - panLeft;
                panLeft = Math.round(_xscale * _playerX) - panLeft;
                playPanParam.width = panWidth;

                _playerWidth = panWidth - panLeft * 2;
                // Applies the current mode again so the player picks up the new _playerWidth, then
                // reveals the views that were hidden during setup.
                doPlayFull(_playingFull);

                showAllUI();

            }
        }, 500L);
    }

    private void showAllUI() {
        findViewById(R.id.menu_list).setVisibility(View.VISIBLE);
        _player.setVisibility(View.VISIBLE);
        _licensePannel.setVisibility(View.VISIBLE);
    }

    @SuppressLint("NewApi")
    private void _initPlayer() {
        // _dipScale is the display density, used with the reference scales to size touch zones and
        // text.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        _dipScale = dm.density;

        WindowManager windowManager = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Real metrics include the system bar areas where the platform supports them.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            windowManager.getDefaultDisplay().getRealMetrics(outMetrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
        }

        _screenW = outMetrics.widthPixels;
        _screenH = outMetrics.heightPixels;

        // The longer side is always treated as the width, so the scales are the same whether the
        // device starts in portrait or landscape.
        if (_screenW < outMetrics.heightPixels) {
            _screenW = outMetrics.heightPixels;
            _screenH = outMetrics.widthPixels;
        }

        int referW = 1280;
        int referH = 720;

        _xscale = (float) _screenW / referW;
        _yscale = (float) _screenH / referH;
        _yscale169 = (_screenW * 9 / 16) / (float) referH;

        _player = (P2PSPlayer) findViewById(R.id.videoView);
        _player.setVisibility(View.INVISIBLE);
        _player.setFocusableInTouchMode(true);

        _luminanceBar = (ProgressBar) _player.findViewById(R.id.luminance_progress);
        _luminanceBar.setVisibility(View.INVISIBLE);
        _luminanceInfo = _player.findViewById(R.id.luminanceInfo);
        _luminanceInfo.setVisibility(View.INVISIBLE);
        _luminanceText = (TextView) _luminanceInfo.findViewById(R.id.luminance_progress_text);
        _volumeInfo = _player.findViewById(R.id.volumeInfo);
        _volumeInfo.setVisibility(View.INVISIBLE);
        _volumeText = (TextView) _volumeInfo.findViewById(R.id.volume_progress_text);
        _volumeMuteInfo = _player.findViewById(R.id.volumeMuteInfo);
        _volumeMuteInfo.setVisibility(View.INVISIBLE);

        _fastForwardInfo = _player.findViewById(R.id.fastForwardInfo);
        _fastForwardText = (TextView) _fastForwardInfo.findViewById(R.id.ff_progress_text);
        _fastBackwardInfo = _player.findViewById(R.id.fastBackwardInfo);
        _fastBackwardText = (TextView) _fastBackwardInfo.findViewById(R.id.fb_progress_text);
        _fastForwardInfo.setVisibility(View.INVISIBLE);
        _fastBackwardInfo.setVisibility(View.INVISIBLE);

        // One fade-out is shared by every overlay. When it ends, all overlays are hidden and the
        // animation is cancelled.
        _hideAnimation = new AlphaAnimation(1, 0);
        _hideAnimation.setDuration(1000);
        _hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _hideAllInfo(true);
            }
        });

        _player.handleKey = true;
        _player.usePadding = true;
        _player.useTS = true;
        _player.enableDebugKey(true);

        // The controller is attached but may not show until _updateController sees full screen
        // with the menu hidden.
        _controller = (Controller) LayoutInflater.from(this).inflate(R.layout.controller, null);
        _player.setControllerView(_controller, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, true);
        _player.showController(false);
        _player.enableStatusText(false);
        _controller.setAllowShowController(false);

        _channelNo = (TextView) _player.findViewById(R.id.channelNo);
        _channelNo.setVisibility(View.INVISIBLE);
        _channelText = (TextView) _player.findViewById(R.id.channelName);
        _channelText.setVisibility(View.INVISIBLE);

        _stopVideoInfo = (MarqueenTextView) _player.findViewById(R.id.stopVodeoInfo);
        _stopVideoInfo.setVisibility(View.INVISIBLE);
        _stopVideoInfo.setFocusToScroll(false);

        // Image the player shows while paused.
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.pausing);
        _player.setPausingView(iv, 0, 0);

        // The player box uses _yscale, while the menu views use _yscale169.
        Scale.scaleToFit(2, _dipScale, _xscale, _yscale, _player, true, true, true);
        _player.setOnCompletionListener(new Interfaces.OnCompletionListener() {
            @Override
            public void onCompletion() {
                // Completion ends the stats session and tells the page through videoPlayEnd().
                if (_playStat != null) {
                    _playStat.playEnd();
                }
                execWebCmd("videoPlayEnd()");
            }
        });

        _player.setOnPlayError(new Interfaces.OnErrorListener() {
            @Override
            public void onError(Exception e, String msg) {
                // The message joins both parts when they are present. An exception "timeout" with
                // an empty msg gives ", EXP: timeout".
                msg = (e == null ? "" : (", EXP: " + e.getMessage())) + (msg == null || msg.isEmpty() ? "" : (", MSG: " + msg));
                if (_playStat != null)
                    _playStat.loadFailed("ERROR", msg);

                Toast.makeText(FujiTVActivity.this, R.string.play_error_msg, Toast.LENGTH_LONG).show();
                execWebCmd("stopVideo()");
            }
        });

        _player.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return _handlePlayerTouch(event);
            }
        });

        // Prepared, buffering and seek-complete events are only forwarded to the current stats
        // bridge, which is null between plays.
        _player.setOnPreparedListener(new Interfaces.OnPreparedListener() {
            @Override
            public void onPrepared() {
                if (_playStat != null)
                    _playStat.loadOK();
            }
        });

        _player.setOnBufferingUpdateListener(new Interfaces.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(int percent) {
                if (_playStat != null) {
                    _playStat.bufferring(percent);
                }
            }
        });

        _player.setOnSeekCompleteListener(new Interfaces.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                if (_playStat != null)
                    _playStat.seekComplete();
            }
        });
    }

    /**
     * In windowed mode a touch down only triggers the click action, which enters full screen, and
     * the event is not consumed. In full screen the first move beyond a threshold fixes the
     * gesture type, which then holds until the next touch down.
     */
    private boolean _handlePlayerTouch(MotionEvent event) {
        if (!_playingFull) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                _handlePlayerClick();
            }
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _lastPlayerDownX = x;
            _lastPlayerDownY = y;
            _lastPlayerDown = true;
            _lastPlayerAction = 0;
            return true;
        }

        // Movement threshold scaled by density and width: density 2 and _xscale 1.5 give 75
        // pixels.
        float diff = 25 * _dipScale * _xscale;
        float hScroll = 2.0f;
        float hHalfScroll = 0.5f;

        if (_lastPlayerDown && event.getAction() == MotionEvent.ACTION_MOVE && _lastPlayerAction == 0) {
            int xo = Math.abs(x - _lastPlayerDownX);
            int yo = Math.abs(y - _lastPlayerDownY);

            if (xo > diff || yo > diff) {
                // A zero distance becomes 1, so the slope below never divides by zero.
                yo = yo == 0 ? 1 : yo;
                xo = xo == 0 ? 1 : xo;

                // Slope of the move. Above 2 is vertical and below 0.5 is horizontal; anything
                // between stays undecided and is tested again on later moves. A move of 10 across
                // and 80 down gives 8, a vertical drag.
                float v = ((float) yo) / xo;

                if (v > hScroll) {
                    _lastPlayerAction = 1;
                } else if (v < hHalfScroll) {
                    _lastPlayerAction = 3;

                    _ffSeekStartTime = System.nanoTime() / 1000000;
                }
                // The start point moves to where the gesture was recognised, so later offsets
                // count from there.
                _lastPlayerDownX = x;
                _lastPlayerDownY = y;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE && _lastPlayerAction == 1) {
            // Vertical drags act only in a strip 150 scaled pixels wide at each edge: the left
            // strip sets volume, the right strip brightness. Upward movement gives a positive
            // offset. The start Y advances, so each move applies only its own step.
            if (_lastPlayerDownX < 150 * _dipScale * _xscale) {
                _updateVolume(_lastPlayerDownY - y);
                _lastPlayerDownY = y;
            } else if (_lastPlayerDownX > _player.getWidth() - 150 * _dipScale * _xscale) {
                _updateLuminance(_lastPlayerDownY - y);
                _lastPlayerDownY = y;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && _lastPlayerAction == 3) {
            // Horizontal drags preview the seek target while the finger moves; the release below
            // applies it.
            _doFastSeek(x - _lastPlayerDownX, false);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A release with no gesture is a tap, sorted by where it lands. Edge zones are 150
            // scaled pixels wide and the bottom strip is 100 scaled pixels high, so a tap in a
            // bottom corner shows the controller rather than the menu. Other taps pause or resume.
            if (_lastPlayerAction == 0) {
                float maxScrollAct = 150 * _dipScale * _xscale;
                if ((event.getAxisValue(MotionEvent.AXIS_X) < maxScrollAct || _player.getWidth() - event.getAxisValue(MotionEvent.AXIS_X) < maxScrollAct)
                        && event.getAxisValue(MotionEvent.AXIS_Y) < (_player.getHeight() - 100 * _dipScale * _xscale)) {
                    // tap near the left or right edge toggles the menu
                    if (!_isMenuShown()) {
                        _showMenu();
                        _resetMenu();
                    } else {
                        _hideMenu();
                    }

                } else if (event.getAxisValue(MotionEvent.AXIS_Y) > _player.getHeight() - 100 * _dipScale * _xscale) {
                    // tap near the bottom shows the controller
                    _hideMenu();
                    _player.showController(true);
                } else {

                    _handlePlayerClick();
                }
                return true;
            } else if (_lastPlayerAction == 3) {
                _doFastSeek(x - _lastPlayerDownX, true);
            }
        }

        // An undecided touch returns false so the view can still handle it; once a gesture is
        // chosen, the events are consumed.
        if (_lastPlayerAction == 0)
            return false;

        return true;
    }

    /**
     * Detaches the fade from each overlay and hides them all, so a new drag starts from a clean
     * state and shows only its own overlay. cancelAnim is true only from the fade's own end
     * callback. It also closes the menu, which does nothing in windowed mode.
     */
    private void _hideAllInfo(boolean cancelAnim) {
        _luminanceBar.setAnimation(null);
        _luminanceInfo.setAnimation(null);
        _volumeInfo.setAnimation(null);
        _volumeMuteInfo.setAnimation(null);
        _fastForwardInfo.setAnimation(null);
        _fastBackwardInfo.setAnimation(null);

        _hideMenu();
        if (cancelAnim)
            _hideAnimation.cancel();
        _luminanceBar.setVisibility(View.INVISIBLE);
        _luminanceInfo.setVisibility(View.INVISIBLE);
        _volumeInfo.setVisibility(View.INVISIBLE);
        _volumeMuteInfo.setVisibility(View.INVISIBLE);
        _fastForwardInfo.setVisibility(View.INVISIBLE);
        _fastBackwardInfo.setVisibility(View.INVISIBLE);
    }

    /**
     * The drag offset is taken as a fraction of the bar height. If the window has no brightness of
     * its own (0 or below), the system setting on its 0..255 scale is the start. Example: 128
     * gives about 0.50, a 50-pixel drag on a 200-pixel bar adds 0.25, and the resulting 0.75 shows
     * as 11 on the 0..15 bar. The result is kept between 0.01 and 1.
     */
    private void _updateLuminance(int offset) {
        float progress;
        WindowManager.LayoutParams wl = getWindow().getAttributes();

        progress = ((float) offset) / _luminanceBar.getHeight();
        float curBrightness;

        if (wl.screenBrightness <= 0) {
            int brightSys = 0;
            try {
                brightSys = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
            }
            curBrightness = (float) brightSys / 255;
        } else
            curBrightness = wl.screenBrightness;

        curBrightness += progress;

        if (curBrightness < 0.01f) {
            curBrightness = 0.01f;
        }
        if (curBrightness > 1.0f) {
            curBrightness = 1.0f;
        }

        wl.screenBrightness = curBrightness;

        _luminanceBar.setProgress((int) (curBrightness * 15));
        _hideAllInfo(false);
        _luminanceBar.setVisibility(View.VISIBLE);
        _luminanceText.setText("" + _luminanceBar.getProgress());
        _luminanceInfo.setVisibility(View.VISIBLE);

        // Only this window's brightness changes, not the system setting.
        getWindow().setAttributes(wl);
        _luminanceBar.startAnimation(_hideAnimation);
        _luminanceInfo.startAnimation(_hideAnimation);

    }

    /**
     * Works on a 0..1 scale so small drags add up. The cached _currentVolume is used instead of
     * the stepped stream volume, which is read only when no cached value exists or the offset is
     * 0. Example: with a maximum of 15 and stream volume 6 the start is 0.4; a 50-pixel drag on a
     * 200-pixel bar adds 0.25, and 0.65 sets stream volume 9.
     */
    private void _updateVolume(int offset) {
        float curVolume;
        float progress;
        int newVolume, maxVolume;

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        curVolume = _currentVolume;

        if (curVolume < 0 || offset == 0) {
            curVolume = (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume;
        }
        // The volume drag also uses the brightness bar's height as its scale, and shows its level
        // on that bar.
        progress = ((float) offset) / _luminanceBar.getHeight();
        curVolume += progress;

        // Values under 0.01 snap to 0, which shows the mute overlay instead of the volume overlay.
        if (curVolume < 0.01f) {
            curVolume = 0f;
        } else if (curVolume > 1) {
            curVolume = 1f;
        }

        newVolume = (int) (curVolume * maxVolume);
        try {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        _hideAllInfo(false);
        _currentVolume = curVolume;
        _luminanceBar.setProgress((int) (curVolume * 15));
        _luminanceBar.setVisibility(View.VISIBLE);
        _volumeText.setText("" + _luminanceBar.getProgress());

        _luminanceBar.startAnimation(_hideAnimation);

        if (curVolume == 0) {
            _volumeMuteInfo.setVisibility(View.VISIBLE);
            _volumeMuteInfo.startAnimation(_hideAnimation);
        } else {
            _volumeInfo.setVisibility(View.VISIBLE);
            _volumeInfo.startAnimation(_hideAnimation);
        }
    }

    /**
     * For live streams, or while the position is not yet positive, it only clears overlays. Within
     * 800 ms of the drag being recognised, a move jumps 10000 position units forward or back.
     * After that, the finger's x maps linearly onto the whole duration: on a 1000-pixel player
     * with duration 600000, start x 300 and offset 200 give 300000. The target is kept between 0
     * and duration - 1.
     */
    private void _doFastSeek(int offset, boolean isend) {
        _hideAllInfo(false);
        if (_live)
            return;

        long curTime = System.nanoTime() / 1000000;
        int pos = _player.currentPosition();
        if (pos <= 0)
            return;

        int seek;

        if ((curTime - _ffSeekStartTime) < 800) {
            if (offset >= 0)
                seek = pos + 10000;
            else
                seek = pos - 10000;
        } else {
            seek = (int) (((long) (offset + _lastPlayerDownX) * _player.duration()) / _player.getWidth());
        }

        if (seek >= _player.duration()) {
            seek = _player.duration() - 1;
        } else if (seek < 0) {
            seek = 0;
        }

        // Forward targets show the forward overlay. On release they report the seek to stats and
        // seek the player. A target equal to the position counts as forward.
        if (seek >= pos) {
            _fastForwardInfo.setVisibility(View.VISIBLE);
            _fastForwardText.setText(Controller.ToMMSS(seek));
            _controller.seek(seek, isend);
            if (isend) {
                if (_playStat != null) {
                    _playStat.seek(seek, 0);
                }

                _player.seek(seek);
                _fastForwardInfo.startAnimation(_hideAnimation);
            }
        } else {
            // Backward targets update the backward overlay and pass the target to the controller;
            // on release the overlay fades.
            _fastBackwardInfo.setVisibility(View.VISIBLE);
            _fastBackwardText.setText(Controller.ToMMSS(seek));
            _controller.seek(seek, isend);
            if (isend) {
                _fastBackwardInfo.startAnimation(_hideAnimation);
            }
        }
    }

    /**
     * In windowed mode a click goes full screen through the handler. In full screen a non-live
     * stream toggles between pause with the controller shown and resume with it hidden; live
     * streams ignore the click.
     */
    private void _handlePlayerClick() {
        if (_playingFull) {
            if (!_live) {
                if (_player.playing()) {
                    if (_playStat != null) {
                        _playStat.pause();
                    }
                    _player.pause();
                    _player.showController(true);

                } else {
                    if (_playStat != null) {
                        _playStat.resume();
                    }
                    _player.resume();
                    _player.showController(false);
                }
            }
        } else {
            switchFull(true);
        }
    }

    /**
     * Removes any pending tick first, so repeated calls keep a single tick about one second ahead.
     */
    private void _initUpdateTime() {
        _handler.removeMessages(msgUpdateTime);
        _handler.sendEmptyMessageDelayed(msgUpdateTime, 1000);
    }

    /**
     * Waits until the page is ready and the license service reports a non-zero server time. Each
     * tick then pushes that time to the page and the panel and checks the license alerts again.
     * Every path schedules the next tick, so it keeps running until onPause removes it.
     */
    private void _onUpdateTime() {
        if (_webUIOK && _license != null) {
            long stime = _license.getServerTime().getTime();

            if (stime == 0) {
                _initUpdateTime();
                return;
            }

            execWebCmd("PlayerCtx.serverTime=" + stime);

            ((TextView) _licensePannel.findViewById(R.id.license_server_time_value)).setText(formatDate(_license
                    .getServerTime().toDate()));
            showAlertDialogs(false);
            _initUpdateTime();
        } else
            _initUpdateTime();
    }

    /**
     * Chooses at most one alert, in this order: no account or no current product, time left at or
     * below 0, product disabled, trial whose account has details but acc.confirmed false, and
     * trial with no account details. Each alert stops the video and leaves full screen. Unless the
     * activity is destroyed or a dialog is already up, it also opens the matching dialog.
     */
    private void showAlertDialogs(boolean forcePlay) {
        long cur = System.nanoTime();

        boolean needRegDlg = true;
        boolean exp_dlg = false;
        boolean dia_dlg = true;
        boolean emailNotChecked = false;
        boolean is_trial = false;

        // With no account, the defaults keep needRegDlg true and the other flags off, so only the
        // first alert can fire.
        UserLicense2.AccountInfo acc = _license.getCurrentAccountInfo();
        if (acc != null) {
            UserLicense2.ProductInfo pdInfo = acc.getCurrentProduct();
            if (pdInfo == null) {
                dia_dlg = true;
                exp_dlg = false;
            } else {
                exp_dlg = pdInfo.leftTime <= 0;
                dia_dlg = pdInfo.enabled;
                is_trial = pdInfo.trial;

                needRegDlg = false;
            }

            // emailNotChecked takes acc.confirmed as it stands; the fourth alert fires when it is
            // false.
            emailNotChecked = acc.confirmed;
        }

        boolean showPlayAlert = true;

        // Without forcePlay, alerts fire only after 120 seconds of playing, measured in
        // nanoseconds from _startPlayTime. Playback started 130 seconds ago passes, 90 seconds
        // does not, and nothing is shown while the player is stopped.
        if (_player.playing()) {
            if (cur - _startPlayTime > 120000000000L)
                showPlayAlert = true;
            else
                showPlayAlert = false;
        } else
            showPlayAlert = false;

        // forcePlay comes from a completed login, so the alert shows at once even when nothing is
        // playing.
        if (forcePlay)
            showPlayAlert = true;

        if (showPlayAlert && needRegDlg) {
            Toast.makeText(FujiTVActivity.this, R.string.msg_need_register, Toast.LENGTH_LONG).show();
            switchFull(false);
            execWebCmd("stopVideo();");
            if (!_destory && !_dialogs.isShowing())
                _dialogs.switchDialog(_dialogs.getSignup());
        } else if (showPlayAlert && exp_dlg) {
            Toast.makeText(FujiTVActivity.this, R.string.msg_service_expired, Toast.LENGTH_LONG).show();
            switchFull(false);
            execWebCmd("stopVideo();");
            if (!_destory && !_dialogs.isShowing())
                _dialogs.showRenewal();
        } else if (!dia_dlg && showPlayAlert) {
            Toast.makeText(FujiTVActivity.this, R.string.msg_service_disabled, Toast.LENGTH_LONG).show();
            switchFull(false);
            execWebCmd("stopVideo();");
            if (!_destory && !_dialogs.isShowing())
                _dialogs.showMessage(R.string.msg_service_disabled);
        } else if (showPlayAlert && acc.hasAccountInfo() && !emailNotChecked && is_trial) {
            Toast.makeText(FujiTVActivity.this, R.string.msg_account_not_confirmed, Toast.LENGTH_LONG).show();
            switchFull(false);
            execWebCmd("stopVideo();");
            if (!_destory && !_dialogs.isShowing())
                _dialogs.showMessage(R.string.msg_account_not_confirmed);
        } else if (showPlayAlert && !acc.hasAccountInfo() && is_trial) {
            Toast.makeText(FujiTVActivity.this, R.string.msg_service_trial, Toast.LENGTH_LONG).show();
            switchFull(false);
            execWebCmd("stopVideo();");
            if (!_destory && !_dialogs.isShowing())
                _dialogs.showMessage(R.string.msg_service_trial);
        }
    }

    /**
     * Takes the license object shared through the application and sets both its listeners again on
     * every call.
     */
    private void _initUserLicense() {
        _license = ((FujiApplication) getApplication()).getUserLicense();

        _license.setOnLicenseUpdate(new UserLicense2.IOnLicenseUpdate() {
            @Override
            public void onServerTimeUpdate(long timestamp) {
                // Server time and license changes both push user info to the page; a license
                // change without an account also stops the video.
                _initUserInfo();
            }

            @Override
            public void onLicenseUpdate() {
                _initUserInfo();
                if (_license.getCurrentAccountInfo() == null) {
                    execWebCmd("stopVideo();");
                }
            }
        });

        _license.setOnSinglePlay(new UserLicense2.IOnSinglePlay() {
            @Override
            public void onSinglePlay(boolean forcePlay) {
                // A forced single-play notice stops the video, makes the next start forced, and
                // shows the one-play-session message.
                if (forcePlay) {
                    execWebCmd("stopVideo();");
                    _forcePlay = true;
                    _dialogs.showMessage(R.string.msg_one_play_session);
                }
            }
        });

    }

    /**
     * Runs once the service is ready and clears the ready listener. Without an account it opens
     * the login dialog. Otherwise it refreshes the license: success shows any alert at once, and
     * an "AUTH" error logs out and returns to the login dialog.
     */
    private void _updateLicense() {
        if (_mgr != null)
            _mgr.setOnServiceReadyListener(null);
        _initUserInfo();

        if (_license.getCurrentAccountInfo() == null) {
            _dialogs.showLoginMain();
        } else {
            _license.updateCurrentLicenseInfo(new UserLicense2.IOnLogin() {

                @Override
                public void onLogin(UserLicense2.AccountInfo acc) {
                    showAlertDialogs(true);

                }

                @Override
                public void onError(String type, String msg) {
                    if (type.equals("AUTH")) {
                        _license.logout();

                        if (!_destory)
                            _dialogs.switchDialog(_dialogs.getLoginMain());
                    }
                }
            });
        }
    }

    /**
     * Called both when the page reports ready and when the service or license changes. It does
     * nothing until both the page and the service are ready, so whichever becomes ready second
     * pushes the info.
     */
    private void _initUserInfo() {
        if ((!_webUIOK) || !_mgr.ready())
            return;
        _updateUserInfo();
    }

    private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * Shifts the instant by the GMT+9 raw offset minus the device's raw offset, so the formatter,
     * which uses the default zone, prints GMT+9 wall time. On a device at UTC, 00:00 prints as
     * 09:00. Raw offsets leave daylight-saving time out.
     */
    private String formatDate(Date date) {
        long dt = date.getTime() + TimeZone.getTimeZone("GMT+9").getRawOffset() - TimeZone.getDefault().getRawOffset();
        date = new Date(dt);
        return _dateFormat.format(date);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String _escapeJs(String s) {
        if (s == null)
            return null;
        // Backslashes are doubled first, so the backslashes added later for quotes and line breaks
        // are not doubled again: it's becomes it\'s.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Builds one script that sets the page's PlayerCtx user and API fields and then asks the page
     * to load channels and user info; afterwards it fills the license panel. Server defaults come
     * from resources, and the account's product_config can override each key.
     */
    private void _updateUserInfo() {
        String id = "N/A";
        long acc_start = 0;
        long acc_end = 0;
        String utype;
        long offline_date = 0;

        String ver = "" + _upd.getCurrentVersionCode();

        String vms_host = getResources().getString(R.string.vms_host);
        String vms_rtmfp_host = getResources().getString(R.string.vms_rtmfp_host);
        String vms_uid = getResources().getString(R.string.vms_uid);
        String vms_live_cid = getResources().getString(R.string.vms_live_cid);
        String vms_referer = getResources().getString(R.string.referer);

        if (_license != null) {
            UserLicense2.AccountInfo acc = _license.getCurrentAccountInfo();
            if (acc != null && (acc.hasAccountInfo() || acc.hasCustomerInfo())) {
                // Without a current product, the first listed product supplies the dates and type.
                UserLicense2.ProductInfo pd = acc.getCurrentProduct();

                if (pd == null && acc.products != null && acc.products.length != 0) {
                    pd = acc.products[0];
                }

                id = acc.account;
                // The analytics account id is always the cid, while the shown id prefers the
                // account name and falls back to the cid.
                _grab.getAppSession().accountId.setValue(acc.cid);
                if (id == null)
                    id = acc.cid;

                if (pd != null) {
                    acc_start = pd.createTime;
                    acc_end = pd.expireTime;

                    // Trial products show no end date, because acc_end 0 prints N/A. Any product
                    // with no time left gets the " [ Expired ]" suffix, as in "Paid [ Expired ]".
                    if (pd.trial) {
                        utype = "Trial";
                        acc_end = 0;
                    } else {
                        utype = "Paid";
                    }

                    if (pd.leftTime <= 0) {
                        utype += " [ Expired ]";
                    }
                } else
                    utype = "N/A";

                if (acc.product_config != null) {
                    vms_host = acc.product_config.optString("vms_host", vms_host);
                    vms_rtmfp_host = acc.product_config.optString("vms_rtmfp_host", vms_rtmfp_host);
                    vms_uid = acc.product_config.optString("vms_uid", vms_uid);
                    vms_live_cid = acc.product_config.optString("vms_live_cid", vms_live_cid);
                    vms_referer = acc.product_config.optString("vms_referer", vms_referer);
                }
            } else
                utype = "N/A";
            // Sent to the page as serverTime even when no account is logged in.
            offline_date = _license.getServerTime().getTime();
        } else {
            id = "N/A";
            acc_start = 0;
            acc_end = 0;
            utype = "N/A";
            offline_date = 0;
        }

        String info = "PlayerCtx.uinfo_id='" + _escapeJs(id) + "';";
        info += "PlayerCtx.uinfo_ver='" + _escapeJs(ver) + "';";
        // Dates go to the page as plain numbers; the panel below treats them as seconds and
        // multiplies by 1000.
        info += "PlayerCtx.uinfo_act_date=" + acc_start + ";";
        info += "PlayerCtx.uinfo_exp_date=" + acc_end + ";";
        info += "PlayerCtx.serverTime=" + offline_date + ";";
        info += "PlayerCtx.apiInfo.host='" + _escapeJs(vms_host) + "';";
        info += "PlayerCtx.apiInfo.rtmfp_host='" + _escapeJs(vms_rtmfp_host) + "';";
        info += "PlayerCtx.apiInfo.uid='" + _escapeJs(vms_uid) + "';";
        info += "PlayerCtx.apiInfo.cid='" + _escapeJs(vms_live_cid) + "';";
        info += "PlayerCtx.apiInfo.referer='" + _escapeJs(vms_referer) + "';";
        int p2pport = _mgr.getProxyPort();
        // The local proxy address is sent only when the service reports a port; port 0 leaves the
        // field unset.
        if (p2pport != 0) {
            info += "PlayerCtx.apiInfo.p2pproxy='http://127.0.0.1:" + p2pport + "/p2pproxy';";
        }
        info += "PlayerCtx.uinfo_ok=true;";
        // These calls come last so the page reads the fields set above.
        info += "loadChannelsControl(); updateUserInfo();";

        execWebCmd(info);

        // The panel may be missing if this runs before _initLicensePannel.
        if (_licensePannel == null)
            return;

        ((TextView) _licensePannel.findViewById(R.id.license_id_value)).setText(id == null ? "N/A" : id);

        TextView signupTV = ((TextView) _licensePannel.findViewById(R.id.license_start_value));

        if (acc_start == 0)
            signupTV.setText("N/A");
        else
            signupTV.setText(formatDate(new Date(acc_start * 1000)));

        TextView expTV = ((TextView) _licensePannel.findViewById(R.id.license_end_value));

        if (acc_end == 0)
            expTV.setText("N/A");
        else
            expTV.setText(formatDate(new Date(acc_end * 1000)));

        ((TextView) _licensePannel.findViewById(R.id.license_account_type_value)).setText(utype);
        ((TextView) _licensePannel.findViewById(R.id.license_ver_value)).setText(ver);
    }

    /**
     * Any update report shows a toast and installs right away, whether or not it is marked forced.
     * onResume starts the checker and onPause stops it.
     */
    private void _initUpdate() {
        _upd = Update.getUpdate(this.getApplicationContext(), getResources().getString(R.string.app_update_url));
        _upd.setOnUpdate(new Update.IUpdate() {

            public void onNeedUpdate(int code, String name, int size, String md5, String uri, boolean force) {
                Toast.makeText(FujiTVActivity.this, getResources().getString(R.string.app_update_msg), Toast.LENGTH_LONG).show();
                _upd.install();
            }
        });
    }

    /**
     * Inflates the license panel into its wrapper. Its buttons open the settings and renewal
     * dialogs, and _playerBG is the grey area behind the windowed player.
     */
    private void _initLicensePannel() {
        _licensePannel = (ViewGroup) findViewById(R.id.licencePannelWrapper);
        LayoutInflater.from(this).inflate(R.layout.license_pannel, _licensePannel);
        _playerBG = _licensePannel.findViewById(R.id.playerBackgroundWrapper);
        Button btn = (Button) _licensePannel.findViewById(R.id.settings_btn);
        Button payBtn = (Button) _licensePannel.findViewById(R.id.license_renewal);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dialogs.showSystemSettings();
            }
        });
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dialogs.showRenewal();
            }
        });
    }

    /**
     * sendChannelList replaces each array whole on the main thread. The adapters read these fields
     * on every call, so after a swap a notify is all they need. _liveCats and _liveChannels come
     * from live payloads, _epgs and _dates from the others.
     */
    private ChannelCat[] _liveCats;
    private ChannelInfo[] _liveChannels;
    private EPGInfo[] _epgs;
    private DateInfo[] _dates;

    private ViewGroup _channelCatsContainer;

    /**
     * The category list loops, and touching it gives it focus. Entry 0 is an icon-only favourites
     * entry; all others show their name.
     */
    private void _initChannelCatList() {
        _channelCatsContainer = (ViewGroup) findViewById(R.id.channelCatWrapper);
        LayoutInflater.from(this).inflate(R.layout.cat_list, _channelCatsContainer);

        _channelCats = (CustomListView) _channelCatsContainer.findViewById(R.id.channelCatsList);
        _channelCats.setLoop(true);
        _channelCats.setHideParent(true);
        _channelCats.touchToFocus = true;

        _channelCats.setActionListener(this);

        _channelCats.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _channelCats.setFocusableInTouchMode(true);
        _channelCats.setDataAndView(new CustomListView.IDataList() {
            // Only the count and fillView matter; getItem returns null because rows read _liveCats
            // directly.
            @Override
            public int getCount() {
                return _liveCats == null ? 0 : _liveCats.length;
            }

            @Override
            public Object getItem(int index) {
                return null;
            }

            @Override
            public void fillView(View container, int index, Object obj, boolean isSet) {
                ViewGroup vg = (ViewGroup) container;
                CheckedImageView icon = (CheckedImageView) vg.getChildAt(0);
                CheckedTextView textView = (CheckedTextView) vg.getChildAt(1);

                if (isSet) {
                    Scale.scaleToFit(2, _dipScale, _xscale, _yscale169, container, true, true, true);
                }

                if (index == 0) {
                    icon.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                } else {
                    icon.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                }

                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                // Rows start at a height of 1 or less, and the first fill splits the list height
                // evenly. A 600-pixel list with 7 categories gives rows of 84 pixels and a last
                // row of 600 - 504 - 3 = 93, which drops its text's bottom margin.
                if (layoutParams != null && layoutParams.height <= 1) {
                    int singleCatHeight = (_channelCats.getHeight() / _liveCats.length) - 1;
                    if (index == _liveCats.length - 1) {
                        int bottomPadding = 3;
                        layoutParams.height = _channelCats.getHeight() - singleCatHeight
                                * (_liveCats.length - 1) - bottomPadding;
                        LinearLayout.LayoutParams txtParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                        txtParams.bottomMargin = 0;
                        textView.setLayoutParams(txtParams);
                    } else layoutParams.height = singleCatHeight;
                    container.setLayoutParams(layoutParams);
                    container.setVisibility(View.VISIBLE);
                }

                if (_liveCats == null) {
                    textView.setText("");
                    return;
                }

                if (index >= _liveCats.length)
                    return;

                if (index == 0)
                    textView.setText("");
                else
                    textView.setText(_liveCats[index].name);

                // The checked category is drawn red with checked and selected state. Every other
                // row is reset to white, since rows are reused.
                if (index == _channelCats.getCheckedItemPosition()) {
                    textView.setTextColor(0xffff2c2c);
                    textView.setSelected(true);
                    textView.setChecked(true);
                    icon.setSelected(true);
                    icon.setChecked(true);
                } else {
                    textView.setTextColor(Color.WHITE);
                    textView.setSelected(false);
                    textView.setChecked(false);
                    icon.setSelected(false);
                    icon.setChecked(false);
                }

            }
        }, R.layout.cat_item);

        _channelCats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Entry 0 switches the channel list to favourites. Any other entry leaves
                // favourites and jumps the channel list to that category's start index.
                if (pos != 0) {
                    if (_favorState) {
                        _updateFullChannelList(false);
                    }
                    _fullChannels.setSelection(_liveCats[pos].start);
                } else {
                    if (!_favorState) {
                        _updateFullChannelList(true);
                    }
                }
                _channelCats.setItemChecked(pos, true);
                _channelCats.makePositionVisible(pos, true);
                _channelCats.notifyDataChanged();
            }
        });
    }

    /**
     * Hides the menu only if the list that asked had focus.
     */
    @Override
    public void onCustomListViewHideAction(boolean hasFocused) {
        if (hasFocused)
            _hideMenu();
    }

    @Override
    public void onCustomListViewShownAction() {


    }

    /**
     * Any input on a list shows the menu again; in full screen this also sets the 5000 auto-hide
     * on each list again.
     */
    @Override
    public void onCustomListViewInputAction() {
        _showMenu();
    }

    private ViewGroup _fullChannelsContainer;
    private Bitmap _bmpUp0;
    private Bitmap _bmpUp1;
    private Bitmap _bmpDown0;
    private Bitmap _bmpDown1;
    private Bitmap _bmpEPGCur;
    private Bitmap _bmpEPGCurBig;
    private Bitmap _bmpEPGGuide;
    private Bitmap _bmpEPGRecord;
    private Bitmap _bmpEPGRecordBig;
    private Bitmap _bmpRight1;
    private Bitmap _bmpRight0;
    private ImageView _channelsUp;
    private ImageView _channelsDown;

    /**
     * Decodes the arrow bitmaps once; the programme and date lists reuse the up and down images.
     */
    private void _initFullChannelList() {
        _bmpUp0 = BitmapFactory.decodeResource(getResources(), R.drawable.up0);
        _bmpUp1 = BitmapFactory.decodeResource(getResources(), R.drawable.up1);
        _bmpDown0 = BitmapFactory.decodeResource(getResources(), R.drawable.down0);
        _bmpDown1 = BitmapFactory.decodeResource(getResources(), R.drawable.down1);
        _bmpRight1 = BitmapFactory.decodeResource(getResources(), R.drawable.right_arrow1);
        _bmpRight0 = BitmapFactory.decodeResource(getResources(), R.drawable.right_arrow0);

        _fullChannelsContainer = (ViewGroup) findViewById(R.id.channelListWrapper);
        LayoutInflater.from(this).inflate(R.layout.channel_list, _fullChannelsContainer);

        _channelsUp = (ImageView) _fullChannelsContainer.findViewById(R.id.imageViewUp);
        _channelsDown = (ImageView) _fullChannelsContainer.findViewById(R.id.imageViewDown);
        _channelsUp.setImageBitmap(_bmpUp0);
        _channelsDown.setImageBitmap(_bmpDown0);

        _fullChannels = (CustomListView) _fullChannelsContainer.findViewById(R.id.channelList);
        _fullChannels.setActionListener(this);
        _fullChannels.setHideParent(true);
        _fullChannels.setLoop(true);
        _fullChannels.touchToFocus = true;
        _fullChannels.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _fullChannels.setFocusableInTouchMode(true);

        // Binds the list in whichever mode _favorState already holds, which is all channels at
        // start.
        _updateFullChannelList(_favorState);
    }

    /**
     * Rebinds the channel list to either all live channels or the favourites. Each mode has its
     * own row filler and its own click, long-press, scroll and selection listeners, so switching
     * modes replaces all of them.
     */
    private void _updateFullChannelList(boolean favorState) {
        _favorState = favorState;
        if (!_favorState) {
            _fullChannels.setEmptyViewText(null);
            _fullChannels.setDataAndView(new CustomListView.IDataList() {
                @Override
                public int getCount() {
                    return _liveChannels == null ? 0 : _liveChannels.length;
                }

                @Override
                public Object getItem(int index) {
                    return null;
                }

                @Override
                public void fillView(View container, int index, Object obj, boolean isSet) {
                    if (isSet) {
                        Scale.scaleToFit(2, _dipScale, _xscale, _yscale169, container, true, true, true);
                    }
                    ViewGroup vg = (ViewGroup) container;
                    TextView cNo = (TextView) vg.getChildAt(0);
                    TextView cName = (TextView) vg.getChildAt(1);
                    ImageView showFavor = (ImageView) vg.getChildAt(2);
                    ImageView arrow = (ImageView) vg.getChildAt(3);

                    if (_liveChannels == null) {
                        cNo.setText("");
                        cName.setText("");
                        return;
                    }

                    if (index >= _liveChannels.length)
                        return;

                    // Rows show number and name; a star marks a channel whose playpath is a
                    // preference key.
                    cNo.setText(_liveChannels[index].no);
                    cName.setText(_liveChannels[index].name);

                    // Rows are reused, so the checked row gets the highlight and white arrow, and
                    // every other row has both cleared.
                    if (index == _fullChannels.getCheckedItemPosition()) {
                        container.setBackgroundResource(R.drawable.channel_list_selected_color);
                        arrow.setBackgroundResource(R.drawable.right_arrow_white);
                        cName.setSelected(true);
                    } else {
                        arrow.setBackgroundDrawable(null);
                        container.setBackgroundDrawable(null);
                        cName.setSelected(false);
                    }
                    if (_sharedPref.contains(_liveChannels[index].playpath)) {
                        showFavor.setVisibility(View.VISIBLE);
                    } else {
                        showFavor.setVisibility(View.GONE);
                    }
                }
            }, R.layout.channel_item);

            _fullChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Plays the clicked channel through the page, keeps the row at the same top
                    // offset, and moves the category list to that channel's category.
                    _fullChannels.setItemChecked(pos, true);
                    _fullChannels.notifyDataChanged();
                    _fullChannels.setSelectionFromTop(pos, view.getTop());
                    execWebCmd("playByIndex(true," + pos + ", true)");
                    if (pos < _liveChannels.length) {
                        _channelCats.setItemChecked(_liveChannels[pos].live_cat_index, true);
                        _channelCats.makePositionVisible(_liveChannels[pos].live_cat_index, true);
                    }
                }
            });

            _fullChannels.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ChannelInfo channelInfo = _liveChannels[position];
                    ViewGroup vg = (ViewGroup) view;
                    ImageView showFavor = (ImageView) vg.getChildAt(2);
                    // A long press toggles the favourite: an existing key is removed, otherwise
                    // the playpath is stored with value 1. Either write rebuilds the favourites
                    // list and toasts the channel name in the matching success or failure text.
                    if (containKey(channelInfo.playpath)) {
                        String result = "";
                        if (removeKey(channelInfo.playpath)) {
                            result = String.format(getResources().getString(R.string.favorite_channel_cancel_success), channelInfo.name);

                            if (showFavor != null) {
                                showFavor.setVisibility(View.GONE);
                            }
                        } else {
                            result = String.format(getResources().getString(R.string.favorite_channel_cancel_failed), channelInfo.name);
                        }
                        Toast.makeText(getBaseContext(), result, Toast.LENGTH_SHORT).show();
                    } else {
                        String result = "";
                        if (putInt(channelInfo.playpath, 1)) {
                            result = String.format(getResources().getString(R.string.favorite_channel_success), channelInfo.name);
                            if (showFavor != null) {
                                showFavor.setVisibility(View.VISIBLE);
                            }
                        } else {
                            result = String.format(getResources().getString(R.string.favorite_channel_failed), channelInfo.name);
                        }
                        Toast.makeText(getBaseContext(), result, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });

            _fullChannels.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The up and down arrows switch to their other image while more rows lie above
                    // or below.
                    if (firstVisibleItem == 0) {
                        _channelsUp.setImageBitmap(_bmpUp0);
                    } else {
                        _channelsUp.setImageBitmap(_bmpUp1);
                    }

                    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        _channelsDown.setImageBitmap(_bmpDown0);
                    } else {
                        _channelsDown.setImageBitmap(_bmpDown1);
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // When scrolling stops, the category list follows the channel list after a 200
                    // ms debounce, so it updates once per scroll.
                    if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) return;
                    if (_channelCats == null || _liveChannels == null) return;
                    _handler.removeMessages(msgUpdateChannelCat);
                    _handler.sendEmptyMessageDelayed(msgUpdateChannelCat, 200);
                }
            });

            _fullChannels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int currentIndex, long l) {
                    _fullChannels.getSelectedItemPosition();
                    // Keyboard selection changes use the same 200 ms debounce.
                    _handler.removeMessages(msgUpdateChannelCat);
                    _handler.sendEmptyMessageDelayed(msgUpdateChannelCat, 200);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }

            });

            if (_liveChannels == null)
                return;

            // After a rebind, the last played live channel, matched by number, is checked again.
            for (int i = 0; i < _liveChannels.length; i++) {
                ChannelInfo info = _liveChannels[i];
                if (info.no.equals(_lastNo)) {
                    Logger.log(Log.VERBOSE, "live No:" + info.no + ",position:" + i);
                    _fullChannels.setItemChecked(i, true);
                }
            }
        } else {
            // In favourite mode a placeholder shows when the list is empty. Its text size is 10 /
            // density * 2 * _xscale, so density 2 and _xscale 1.5 give 15.
            _fullChannels.setEmptyViewText(R.string.favorite_channel_placeholder);
            TextView tv = (TextView) _fullChannels.getEmptyView();
            float dp = 10;
            tv.setTextSize(dp / _dipScale * 2 * _xscale);
            _fullChannels.setDataAndView(new CustomListView.IDataList() {
                @Override
                public int getCount() {
                    return _favoriteChannels == null ? 0 : _favoriteChannels.size();
                }

                @Override
                public Object getItem(int index) {
                    return null;
                }

                @Override
                public void fillView(View container, int index, Object obj, boolean isSet) {
                    if (isSet) {
                        Scale.scaleToFit(2, _dipScale, _xscale, _yscale169, container, true, true, true);
                    }
                    ViewGroup vg = (ViewGroup) container;
                    TextView cNo = (TextView) vg.getChildAt(0);
                    TextView cName = (TextView) vg.getChildAt(1);
                    ImageView showFavor = (ImageView) vg.getChildAt(2);
                    ImageView arrow = (ImageView) vg.getChildAt(3);

                    if (_favoriteChannels == null) {
                        cNo.setText("");
                        cName.setText("");
                        return;
                    }

                    if (index >= _favoriteChannels.size())
                        return;

                    cNo.setText(_favoriteChannels.get(index).no);
                    cName.setText(_favoriteChannels.get(index).name);


                    if (index == _fullChannels.getCheckedItemPosition()) {
                        container.setBackgroundResource(R.drawable.channel_list_selected_color);
                        arrow.setBackgroundResource(R.drawable.right_arrow_white);
                        cName.setSelected(true);
                    } else {
                        arrow.setBackgroundDrawable(null);
                        container.setBackgroundDrawable(null);
                        cName.setSelected(false);
                    }

                    if (_sharedPref.contains(_favoriteChannels.get(index).playpath)) {
                        showFavor.setVisibility(View.VISIBLE);
                    } else {
                        showFavor.setVisibility(View.GONE);
                    }

                }
            }, R.layout.channel_item);

            _fullChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    _fullChannels.setItemChecked(pos, true);
                    _fullChannels.notifyDataChanged();
                    // Maps the favourite back to the live channel with the same playpath and plays
                    // that channel's index field rather than its array position.
                    if (_favoriteChannels == null || pos > _favoriteChannels.size())
                        return;
                    ChannelInfo channelInfo = _favoriteChannels.get(pos);
                    int index = 0;
                    for (ChannelInfo channel : _liveChannels) {
                        if (channel.playpath.equals(channelInfo.playpath)) {
                            index = channel.index;
                        }
                    }
                    execWebCmd("playByIndex(true," + index + ", true)");

                }
            });

            _fullChannels.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Same toggle as in the all-channels list, applied to the favourite's clone;
                    // _refreshSharePrefrence then rebuilds the list shown.
                    ChannelInfo channelInfo = _favoriteChannels.get(position);
                    ViewGroup vg = (ViewGroup) view;
                    ImageView showFavor = (ImageView) vg.getChildAt(2);
                    if (containKey(channelInfo.playpath)) {
                        String result = "";
                        if (removeKey(channelInfo.playpath)) {
                            result = String.format(getResources().getString(R.string.favorite_channel_cancel_success), channelInfo.name);

                            if (showFavor != null) {
                                showFavor.setVisibility(View.GONE);
                            }
                        } else {
                            result = String.format(getResources().getString(R.string.favorite_channel_cancel_failed), channelInfo.name);
                        }
                        Toast.makeText(getBaseContext(), result, Toast.LENGTH_SHORT).show();
                    } else {
                        String result = "";
                        if (putInt(channelInfo.playpath, 1)) {
                            result = String.format(getResources().getString(R.string.favorite_channel_success), channelInfo.name);
                            if (showFavor != null) {
                                showFavor.setVisibility(View.VISIBLE);
                            }
                        } else {
                            result = String.format(getResources().getString(R.string.favorite_channel_failed), channelInfo.name);
                        }
                        Toast.makeText(getBaseContext(), result, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });

            _fullChannels.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (firstVisibleItem == 0) {
                        _channelsUp.setImageBitmap(_bmpUp0);
                    } else {
                        _channelsUp.setImageBitmap(_bmpUp1);
                    }

                    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        _channelsDown.setImageBitmap(_bmpDown0);
                    } else {
                        _channelsDown.setImageBitmap(_bmpDown1);
                    }
                }

                // In favourite mode, scrolling and selection do not move the category list.
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            _fullChannels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int currentIndex, long l) {
                    _fullChannels.getSelectedItemPosition();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }

            });

            if (_liveChannels == null)
                return;

            // Checks again the favourite whose number equals the last played live channel.
            for (int i = 0; i < _favoriteChannels.size(); i++) {
                ChannelInfo info = _favoriteChannels.get(i);
                if (info.no.equals(_lastNo)) {
                    _fullChannels.setItemChecked(i, true);
                }
            }

        }
    }

    /**
     * Moves the category list to the category of the selected channel. With no selection, as after
     * touch scrolling, it uses the topmost visible channel; with neither, it does nothing.
     */
    private void updateChannelCat() {
        int targetCat;
        int pos = _fullChannels.getSelectedItemPosition();

        if (pos != AdapterView.INVALID_POSITION) {
            _channelCats.setItemChecked(_liveChannels[pos].live_cat_index, true);
            _channelCats.makePositionVisible(_liveChannels[pos].live_cat_index, true);
        } else {
            if (pos == AdapterView.INVALID_POSITION) {// 如果选中项无效获取最上端的位置
                pos = _fullChannels.getFirstVisiblePosition();
            }

            if (pos == AdapterView.INVALID_POSITION) {
                return;
            }
            targetCat = _liveChannels[pos].live_cat_index;
            _channelCats.setItemChecked(targetCat, true);

            _channelCats.notifyDataChanged();
        }

    }

    private ViewGroup _epgListContainer;

    /**
     * The programme list does not loop. Rows show time, name and a state label: the current
     * programme in red, epg_type 0 as upcoming in grey, other types as recorded in blue.
     */
    private void _initEPGList() {
        _bmpEPGCur = BitmapFactory.decodeResource(getResources(), R.drawable.epg_type_cur);
        _bmpEPGCurBig = BitmapFactory.decodeResource(getResources(), R.drawable.epg_type_cur_big);
        _bmpEPGGuide = BitmapFactory.decodeResource(getResources(), R.drawable.epg_type_guide);
        _bmpEPGRecord = BitmapFactory.decodeResource(getResources(), R.drawable.epg_type_record);
        _bmpEPGRecordBig = BitmapFactory.decodeResource(getResources(), R.drawable.epg_type_record_big);

        _epgListContainer = (ViewGroup) findViewById(R.id.epgListWrapper);
        LayoutInflater.from(this).inflate(R.layout.epg_list, _epgListContainer);

        _epgsUp = (ImageView) _epgListContainer.findViewById(R.id.imageViewUp);
        _epgsDown = (ImageView) _epgListContainer.findViewById(R.id.imageViewDown);
        _epgsUp.setImageBitmap(_bmpUp0);
        _epgsDown.setImageBitmap(_bmpDown0);

        _epgList = (CustomListView) _epgListContainer.findViewById(R.id.epgList);
        _epgList.touchToFocus = true;
        _epgList.setActionListener(this);
        _epgList.setLoop(false);
        _epgList.setHideParent(true);
        _epgList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _epgList.setFocusableInTouchMode(true);
        _epgList.setDataAndView(new CustomListView.IDataList() {
            @Override
            public int getCount() {
                return _epgs == null ? 0 : _epgs.length;
            }

            @Override
            public Object getItem(int index) {
                return null;
            }

            @Override
            public void fillView(View container, int index, Object obj, boolean isSet) {
                if (isSet) {
                    Scale.scaleToFit(2, _dipScale, _xscale, _yscale169, container, true, true, true);
                }
                ViewGroup vg = (ViewGroup) container;
                TextView time = (TextView) vg.getChildAt(0);
                TextView info = (TextView) vg.getChildAt(1);
                TextView type = (TextView) vg.getChildAt(2);

                if (_epgs == null) {
                    time.setText("");
                    return;
                }
                if (index >= _epgs.length)
                    return;

                time.setText(_epgs[index].time_text);
                info.setText(_epgs[index].name);

                if (_epgs[index].is_current_epg) {
                    type.setText(R.string.lv_list_epg_item_state_playing);
                    type.setTextColor(0xffff2c2c);
                } else if (_epgs[index].epg_type == 0) {
                    type.setText(R.string.lv_list_epg_item_state_prediction);// 即将播放:
                    type.setTextColor(0xff3a3a3a);
                } else {
                    type.setText(R.string.lv_list_epg_item_state_recorded);// 已结束:
                    type.setTextColor(0xff0078ff);
                }

                if (index == _epgList.getCheckedItemPosition()) {
                    container.setBackgroundResource(R.drawable.channel_list_selected_color);
                    info.setSelected(true);
                } else {
                    info.setSelected(false);
                    container.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }, R.layout.epg_item);

        _epgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View container, int pos, long id) {
                if (_epgs == null) {
                    return;
                }

                EPGInfo info = _epgs[pos];

                // Upcoming programmes (epg_type 0) cannot be played, so clicks on them are
                // ignored.
                if (info.epg_type == 0) {
                    return;
                }

                // Plays a past programme by list position through the page and moves the date list
                // to its date.
                _dateList.setItemChecked(info.date_index, true);
                _dateList.makePositionVisible(info.date_index, false);
                _epgList.setItemChecked(pos, true);
                execWebCmd("playByIndex(false," + pos + ", false)");

            }
        });


        _epgList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    _epgsUp.setImageBitmap(_bmpUp0);
                } else {
                    _epgsUp.setImageBitmap(_bmpUp1);
                }

                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    _epgsDown.setImageBitmap(_bmpDown0);
                } else {
                    _epgsDown.setImageBitmap(_bmpDown1);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (_epgs == null || _dates == null) return;

                // Scroll stops and selection changes both move the date list after a 200 ms
                // debounce.
                _handler.removeMessages(msgDelaySetDate);
                _handler.sendEmptyMessageDelayed(msgDelaySetDate, 200);
            }
        });

        _epgList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int currentIndex, long l) {
                _handler.removeMessages(msgDelaySetDate);
                _handler.sendEmptyMessageDelayed(msgDelaySetDate, 200);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });

    }

    /**
     * Moves the date list to the date of the selected programme or, failing that, of the last
     * visible one; a position beyond the array is ignored.
     */
    private void _onUpdateDateList() {
        int pos = _epgList.getSelectedItemPosition();
        if (pos != AdapterView.INVALID_POSITION) {
            _dateList.setItemChecked(_epgs[pos].date_index, true);
            _dateList.makePositionVisible(_epgs[pos].date_index, false);
        } else {
            if (pos == AdapterView.INVALID_POSITION) {
                pos = _epgList.getLastVisiblePosition();
            }

            if (pos == AdapterView.INVALID_POSITION || pos >= _epgs.length) {
                return;
            }

            _dateList.setItemChecked(_epgs[pos].date_index, true);
            _dateList.makePositionVisible(_epgs[pos].date_index, false);
        }
    }

    private ImageView _dateUp;
    private ImageView _dateDown;
    private ImageView _epgsUp;
    private ImageView _epgsDown;

    private ViewGroup _dateListContainer;

    /**
     * The date list does not loop. Each row shows the weekday and monthText/dateText, with the
     * checked date in red.
     */
    private void _initDateList() {
        _dateListContainer = (ViewGroup) findViewById(R.id.dateListWrapper);
        LayoutInflater.from(this).inflate(R.layout.date_list, _dateListContainer);
        _dateUp = (ImageView) _dateListContainer.findViewById(R.id.imageViewUp);
        _dateDown = (ImageView) _dateListContainer.findViewById(R.id.imageViewDown);
        _dateUp.setImageBitmap(_bmpUp0);
        _dateDown.setImageBitmap(_bmpDown0);

        _dateList = (CustomListView) _dateListContainer.findViewById(R.id.dateList);
        _dateList.setActionListener(this);
        _dateList.setLoop(false);
        _dateList.setHideParent(true);
        _dateList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _dateList.setFocusableInTouchMode(true);
        _dateList.touchToFocus = true;
        _dateList.setDataAndView(new CustomListView.IDataList() {
            @Override
            public int getCount() {
                return _dates == null ? 0 : _dates.length;
            }

            @Override
            public Object getItem(int index) {
                return null;
            }

            @Override
            public void fillView(View container, int index, Object obj, boolean isSet) {
                if (isSet) {
                    Scale.scaleToFit(2, _dipScale, _xscale, _yscale169, container, true, true, true);
                }
                ViewGroup vg = (ViewGroup) container;
                TextView weekTV = (TextView) vg.getChildAt(0);
                TextView dateTV = (TextView) vg.getChildAt(1);

                if (_dates == null)
                    return;

                if (index >= _dates.length)
                    return;

                weekTV.setText(_dates[index].dayText);
                dateTV.setText(_dates[index].monthText + "/" + _dates[index].dateText);

                if (index == _dateList.getCheckedItemPosition()) {
                    dateTV.setTextColor(0xffff2c2c);
                    weekTV.setTextColor(0xffff2c2c);
                } else {
                    dateTV.setTextColor(Color.WHITE);
                    weekTV.setTextColor(Color.WHITE);
                }
            }
        }, R.layout.date_item);

        _dateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View container, int pos, long id) {
                _dateList.setItemChecked(pos, true);
                // Clicking a date scrolls the programme list so that date's first programme sits
                // at the top.
                _epgList.makePositionVisible(_dates[pos].epg_index, true);
                _epgList.setSelectionFromTop(_dates[pos].epg_index, 0);
                _dateList.notifyDataChanged();
                _dateList.requestLayout();
            }
        });

        _dateList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    _dateUp.setImageBitmap(_bmpUp0);
                } else {
                    _dateUp.setImageBitmap(_bmpUp1);
                }

                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    _dateDown.setImageBitmap(_bmpDown0);
                } else {
                    _dateDown.setImageBitmap(_bmpDown1);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

    }

    /**
     * The four lists are shown and hidden together, so the channel list's visibility stands for
     * the whole menu.
     */
    private boolean _isMenuShown() {
        return _fullChannels.getTargetView().getVisibility() == View.VISIBLE;
    }

    /**
     * Brings all four lists back in line with what is playing. The checked channel is scrolled
     * into view and its category checked. For live streams the programme marked current and its
     * date are checked; otherwise the checked programme and its date are brought into view. Then
     * the controller's programme lines are refreshed.
     */
    private void _updateSelectionByCurrentPlaying() {
        if (_fullChannels == null)
            return;

        int checkIndex = _fullChannels.getCheckedItemPosition();
        if (checkIndex == AdapterView.INVALID_POSITION)
            return;

        if (_liveChannels == null || checkIndex >= _liveChannels.length)
            return;

        _fullChannels.makePositionVisible(checkIndex, true);
        int catIndex;
        // Favourites are clones with category 0, so in favourite mode the favourites entry ends up
        // checked.
        if (_favorState) {
            catIndex = 0;
            if (_favoriteChannels != null && checkIndex < _favoriteChannels.size()) {
                catIndex = _favoriteChannels.get(checkIndex).live_cat_index;
            }
            _channelCats.setItemChecked(catIndex, true);
        } else {
            _channelCats.setItemChecked(_liveChannels[checkIndex].live_cat_index, true);
        }

        if (_live) {
            if (_epgs == null)
                return;

            // The loop does not stop at the first match, so if several programmes are marked
            // current, the last one stays checked.
            for (int i = 0; i < _epgs.length; i++) {
                if (!_epgs[i].is_current_epg)
                    continue;

                _dateList.setItemChecked(_epgs[i].date_index, true);
                _dateList.makePositionVisible(_epgs[i].date_index, true);

                _epgList.setItemChecked(i, true);
                _epgList.makePositionVisible(i, true);
            }
        } else {
            int pos = _epgList.getCheckedItemPosition();
            if (pos == AdapterView.INVALID_POSITION)
                return;

            _epgList.makePositionVisible(pos, true);

            _dateList.setItemChecked(_epgs[pos].date_index, true);
            _dateList.makePositionVisible(_epgs[pos].date_index, true);
        }

        _updateController();
    }

    /**
     * In full screen the lists get an auto-hide of 5000, and the panel and grey background are
     * hidden. In windowed mode the lists never auto-hide and the panel is shown. Focus is reset
     * only if the menu was not already showing, so reopening keeps the user's place.
     */
    private void _showMenu() {
        boolean hasFocused = _fullChannels.isTargetShown();

        if (_playingFull) {
            _fullChannels.setAutoHide(5000);
            _channelCats.setAutoHide(5000);
            _epgList.setAutoHide(5000);
            _dateList.setAutoHide(5000);
            _playerBG.setVisibility(View.INVISIBLE);
            _licensePannel.setVisibility(View.INVISIBLE);
        } else {
            _fullChannels.setAutoHide(0);
            _channelCats.setAutoHide(0);
            _epgList.setAutoHide(0);
            _dateList.setAutoHide(0);
            _playerBG.setVisibility(View.VISIBLE);
            _licensePannel.setVisibility(View.VISIBLE);
        }

        _fullChannels.show();
        _channelCats.show();
        _epgList.show();
        _dateList.show();

        _updateController();

        if (!hasFocused)
            _resetMenu();
    }

    /**
     * Focus goes to the channel list for live streams and to the programme list otherwise.
     */
    private void _resetMenu() {
        _updateSelectionByCurrentPlaying();

        if (_live) {
            _fullChannels.requestFocus();
        } else {
            _epgList.requestFocus();
        }
    }

    /**
     * Windowed mode keeps the menu up, so this acts only in full screen. There it clears the
     * auto-hide, hides the lists and panel, and gives focus back to the player.
     */
    private void _hideMenu() {
        if (!_playingFull) {
            return;
        }

        _fullChannels.setAutoHide(0);
        _channelCats.setAutoHide(0);
        _epgList.setAutoHide(0);
        _dateList.setAutoHide(0);

        _fullChannels.hide();
        _channelCats.hide();
        _epgList.hide();
        _dateList.hide();

        _player.requestFocus();
        _playerBG.setVisibility(View.INVISIBLE);
        _licensePannel.setVisibility(View.INVISIBLE);

        _updateController();
    }

    /**
     * The controller may show only in full screen with the menu hidden. Its three EPG lines are
     * the programmes before, at and after the checked one: checked 5 gives 4, 5, 6 with selIdx 1,
     * and checked 0 gives 0, 1, 2 with selIdx 0. Lines past the end stay "", and with nothing
     * checked all are "" and selIdx is -1.
     */
    private void _updateController() {
        if (_playingFull && !_fullChannels.isTargetShown()) {
            _controller.setAllowShowController(true);
        } else {
            _controller.setAllowShowController(false);
        }

        if (_epgs == null)
            return;

        int pos = 0;

        String[] names = {"", "", ""};
        int selIdx = -1;
        pos = _epgList.getCheckedItemPosition();
        if (pos != AdapterView.INVALID_POSITION) {
            int pre = pos;

            pos = pos - 1;
            if (pos < 0)
                pos = 0;

            for (int i = 0; pos < _epgs.length && i < 3; pos++, i++) {
                if (pos == pre) {
                    selIdx = i;
                }
                names[i] = _epgs[pos].time_text + "   " + _epgs[pos].name;
            }
        }

        _controller.setEPG(names[0], names[1], names[2], selIdx, _live);
    }

    /**
     * Toasts the outcome of the switch; nothing happens without the service.
     */
    private void _enableP2P(boolean enable) {
        if (_mgr == null) {
            return;
        }
        if (_mgr.setAllowP2P(enable)) {
            if (enable) {
                Toast.makeText(FujiTVActivity.this, R.string.player_enable_p2p_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(FujiTVActivity.this, R.string.player_disable_p2p_success, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (enable) {
                Toast.makeText(FujiTVActivity.this, R.string.player_enable_p2p_failed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(FujiTVActivity.this, R.string.player_disable_p2p_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Every native-to-page call goes through here.
     */
    @SuppressLint("NewApi")
    private void execWebCmd(String str) {
        _mainUI.execWebScript(str);
    }

    /**
     * Leaves favourite mode first, then asks the page to step to the previous channel.
     */
    private void preChannel() {
        _updateFullChannelList(false);
        execWebCmd("preChannel()");
    }

    private void nextChannel() {
        _updateFullChannelList(false);
        execWebCmd("nextChannel()");
    }

    /**
     * Time of the last activity report to the page, in nanoseconds; 0 means never.
     */
    private long _lastKeyTime = 0;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        long stamp = System.nanoTime();
        if (_lastKeyTime == 0) {
            _lastKeyTime = stamp;
        }
        // Reports user activity to the page and hides the stop-video banner at most once per 20
        // seconds. It reports at once when the banner is showing or the clock ran backwards.
        // Touches 5 and 15 seconds after the last report send nothing; one at 25 seconds does.
        if (stamp - _lastKeyTime > 20000000000L || stamp - _lastKeyTime < 0 || _stopVideoInfo.getVisibility() == View.VISIBLE) {
            _lastKeyTime = stamp;
            execWebCmd("VMSUI.KN.updateKeyTime();showStopVideoUI(false);");
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // The settings key opens the settings dialog and is consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            _dialogs.showSystemSettings();

            return true;
        }

        long stamp = System.nanoTime();
        if (_lastKeyTime == 0) {
            _lastKeyTime = stamp;
        }
        if (stamp - _lastKeyTime > 20000000000L || stamp - _lastKeyTime < 0 || _stopVideoInfo.getVisibility() == View.VISIBLE) {
            _lastKeyTime = stamp;
            execWebCmd("VMSUI.KN.updateKeyTime();showStopVideoUI(false);");
        }

        int code = event.getKeyCode();

        if (_playingFull) {
            // In full screen, digits build a channel number. The first digit after the overlay was
            // hidden starts a new number, a third digit plays at once, and shorter entries play 1
            // second after the last key. Typing 1 then 2 plays index 11 a second later.
            if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9 && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (_channelNo.getVisibility() == View.INVISIBLE || !_keyingChannels) {
                    _channelNo.setText("");
                    _channelNo.setVisibility(View.VISIBLE);
                    _channelText.setText("");
                    _channelText.setVisibility(View.VISIBLE);
                }

                String no = (String) _channelNo.getText();
                no += (char) (code - KeyEvent.KEYCODE_0 + '0');
                _channelNo.setText(no);
                _handler.removeMessages(msgHideNo);

                if (no.length() > 2)
                    _handler.sendEmptyMessage(msgHideNo);
                else
                    _handler.sendEmptyMessageDelayed(msgHideNo, 1000);

                _keyingChannels = true;
                return true;
            } else if (code == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (_isMenuShown())
                    _hideMenu();
                else {
                    _showMenu();
                    _resetMenu();
                }

                return true;
            } else if (!_isMenuShown()) {
                _player.requestFocus();

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (code == KeyEvent.KEYCODE_DPAD_UP) {
                        preChannel();
                        return true;
                    } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                        nextChannel();
                        return true;
                    }
                }
            }

            // Full screen returns here, so the page receives the back key only in windowed mode.
            return super.dispatchKeyEvent(event);
        } else {
            // In windowed mode, the menu key shows the menu and resets its focus, and the event
            // continues below.
            if (code == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
                _showMenu();
                _resetMenu();
            }
        }

        // Maps keys to page key codes, but only a back key down (code 27) is forwarded to
        // window.VMSUI.KN.
        int dispatch = -1;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                dispatch = 37;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                dispatch = 38;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                dispatch = 39;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                dispatch = 40;
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                dispatch = 13;
                break;
            case KeyEvent.KEYCODE_BACK:
                dispatch = 27;
                break;
        }

        if (dispatch == 27 && event.getAction() == KeyEvent.ACTION_DOWN)
            execWebCmd("window.VMSUI.KN({'keyCode':" + dispatch + "})");

        return super.dispatchKeyEvent(event);
    }

    /**
     * Gives the same address as PlayerCtx.apiInfo.p2pproxy, or "" while the service has no port.
     */
    @JavascriptInterface
    public String getP2PProxy() {
        int p2pport = _mgr.getProxyPort();
        if (p2pport != 0) {
            return "http://127.0.0.1:" + p2pport + "/p2pproxy";
        } else return "";
    }

    @JavascriptInterface
    public void resetZoom() {
        // Bridge calls arrive on another thread, so the WebView is touched only from the posted
        // runnable.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Zooms out back to a page scale of 1 in one call. Zoom changes apply later, so the
                // scale is not read again here.
                if (_mainUI.getScale() > 1.0f) {
                    _mainUI.zoomBy(1.0f / _mainUI.getScale());
                }
            }
        });
    }

    /**
     * Runs on the bridge thread. It raises that thread's priority, packs the arguments into a
     * PlayInfo and posts them, so doPlayVideo runs on the main thread in call order.
     */
    @JavascriptInterface
    public void playVideo(final String url, final String streamer, boolean isLive, final String title, final String no, final int index, final boolean do_childlock) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        PlayInfo info = new PlayInfo();
        info.url = url;
        info.streamer = streamer;
        info.title = title;
        info.no = no;
        info.live = isLive;
        info.index = index;
        info.restric = do_childlock;
        _handler.sendMessage(_handler.obtainMessage(msgPlayVideo, info));
    }

    /**
     * Only posts, so stopPlay runs on the main thread after earlier posted work.
     */
    @JavascriptInterface
    public void stopVideo() {
        _handler.sendMessage(_handler.obtainMessage(msgStopPlay));
    }

    /**
     * Native code calls this too, for example to leave full screen on license alerts.
     */
    @JavascriptInterface
    public void switchFull(boolean full) {
        _handler.sendMessage(_handler.obtainMessage(msgPlayFull, full));
    }

    /**
     * finish runs on the main thread; the exit dialog's OK button reaches here.
     */
    @JavascriptInterface
    public void exitApp() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private boolean _webUIOK;

    /**
     * Tells the page whether this package is a home app, marks the page ready and pushes user
     * info; showMainUI is called 2 seconds later.
     */
    @JavascriptInterface
    public void webUIOK() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (isHome()) {
                    execWebCmd("PlayerCtx.homeMode=true");
                } else {
                    execWebCmd("PlayerCtx.homeMode=false");
                }
                _webUIOK = true;
                _initUserInfo();
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMainUI();
                    }
                }, 2000);

            }
        });
    }

    @JavascriptInterface
    public void showInformation(final String msg) {
        // A null message is ignored.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (msg != null) {
                    Toast.makeText(FujiTVActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @JavascriptInterface
    public void showReletDlg() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _dialogs.showRenewal();
            }
        });
    }

    @JavascriptInterface
    public void showStopVideoUI(final boolean isShow) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    _stopVideoInfo.setVisibility(View.VISIBLE);
                } else {
                    _stopVideoInfo.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @JavascriptInterface
    public void showSettings() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _dialogs.showSystemSettings();
            }
        });
    }

    /**
     * Parses on the bridge thread and builds every array into locals first, so a parse error
     * returns and leaves the shown data untouched. A live payload carries channels in "chnls" and
     * categories in "cats". Any other payload carries programmes in "chnls" and dates in "dates",
     * each date named from week_list by its dayIndex.
     */
    @JavascriptInterface
    public void sendChannelList(String data) {
        JSONObject json;

        try {
            json = JSONObject.parseObject(data);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        final boolean live;
        final int fIndex;

        final ChannelInfo[] fliveChnls;
        final EPGInfo[] fepgs;
        final ChannelCat[] fliveCats;
        final DateInfo[] fdates;

        try {
            fIndex = json.getIntValue("currentIndex");
            live = json.getBoolean("live");

            if (live) {
                JSONArray chns = json.getJSONArray("chnls");
                fliveChnls = new ChannelInfo[chns.size()];

                for (int i = 0; i < fliveChnls.length; i++) {
                    fliveChnls[i] = new ChannelInfo(chns.getJSONObject(i));
                }

                JSONArray cats = json.getJSONArray("cats");
                fliveCats = new ChannelCat[cats.size()];

                for (int i = 0; i < fliveCats.length; i++) {
                    fliveCats[i] = new ChannelCat(cats.getJSONObject(i));
                }

                fepgs = null;
                fdates = null;
            } else {
                JSONArray chns = json.getJSONArray("chnls");
                fepgs = new EPGInfo[chns.size()];

                for (int i = 0; i < fepgs.length; i++) {
                    fepgs[i] = new EPGInfo(chns.getJSONObject(i));
                }

                JSONArray dates = json.getJSONArray("dates");
                fdates = new DateInfo[dates.size()];

                String[] weeks = getResources().getStringArray(R.array.week_list);
                for (int i = 0; i < fdates.length; i++) {
                    fdates[i] = new DateInfo(dates.getJSONObject(i));
                    fdates[i].dayText = weeks[fdates[i].dayIndex];
                }

                fliveChnls = null;
                fliveCats = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Swaps the arrays on the main thread. Live data also rebuilds favourites, clears
                // the programme check, and checks the current channel and its category;
                // currentIndex -1 leaves them unchecked.
                if (live) {
                    _liveChannels = fliveChnls;
                    _refreshSharePrefrence();
                    _liveCats = fliveCats;

                    ((BaseAdapter) _channelCats.getAdapter()).notifyDataSetChanged();
                    ((BaseAdapter) _fullChannels.getAdapter()).notifyDataSetChanged();
                    _epgList.setItemChecked(_epgList.getCheckedItemPosition(), false);

                    if (fIndex != -1) {
                        _fullChannels.setItemChecked(fIndex, true);
                        _channelCats.setItemChecked(_liveChannels[fIndex].live_cat_index, true);
                        _fullChannels.notifyDataChanged();
                        _channelCats.notifyDataChanged();
                    }
                } else {
                    _epgs = fepgs;
                    _dates = fdates;
                    ((BaseAdapter) _epgList.getAdapter()).notifyDataSetChanged();
                    ((BaseAdapter) _dateList.getAdapter()).notifyDataSetChanged();

                    // For programme data, currentIndex -1 falls back to the first programme marked
                    // current; if there is none, nothing is checked.
                    int index = fIndex;
                    if (index == -1) {
                        for (int i = 0; i < _epgs.length; i++) {
                            if (_epgs[i].is_current_epg) {
                                index = i;
                                break;
                            }
                        }
                    }

                    if (index != -1) {
                        _epgList.setItemChecked(index, true);
                        _dateList.setItemChecked(_epgs[index].date_index, true);
                        _epgList.notifyDataChanged();
                        _dateList.notifyDataChanged();
                    }

                }

                // Focus is reset 10 ms later, after the lists have had a pass to take in the new
                // data.
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _resetMenu();
                    }
                }, 10);

            }
        });

    }

    /**
     * Called by the page when playback moves to another entry. It checks the entry in the channel
     * list for live or in the programme list otherwise, then brings the menu back in line.
     */
    @JavascriptInterface
    public void switchPlayIndex(final int index, final boolean live, int playIndex, int detailStartTime) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (live) {
                    _fullChannels.setItemChecked(index, true);
                    _fullChannels.notifyDataChanged();
                } else {
                    _epgList.setItemChecked(index, true);
                    _epgList.notifyDataChanged();
                }
                _resetMenu();
            }
        });

    }

    /**
     * Anything that is not a TV box counts as mobile; the page can ask this too.
     */
    @JavascriptInterface
    public boolean isMobileDevice() {
        return !P2PSPlayer.isTVBox(this);
    }

    @JavascriptInterface
    public void showExit() {
        // Bridge calls arrive on a WebView thread, so the dialog is built and shown on the main
        // thread. It is built once and reused; OK goes through exitApp, which finishes on the
        // handler.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_exitDialog == null) {

                    _exitDialog = new CustomDialog(FujiTVActivity.this, R.layout.exit_dialog_layout, false);

                    ViewGroup contentView = (ViewGroup) _exitDialog.getContentView();
                    final Button cancle = (Button) contentView.findViewById(R.id.btn_cancel);
                    final Button ok = (Button) contentView.findViewById(R.id.btn_ok);

                    if (cancle != null) {
                        cancle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _exitDialog.hide();
                            }
                        });
                    }
                    if (ok != null) {
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exitApp();
                            }
                        });
                    }
                }

                // Shown only if not already up, so repeated requests do not stack.
                if (!_exitDialog.isShowing()) {
                    _exitDialog.show();
                }
            }
        });
    }

    /**
     * Lists the package of every activity that answers the home intent, logging each one.
     */
    private List<String> getHomes() {
        List<String> names = new ArrayList<String>();
        PackageManager packageManager = this.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolveInfo) {
            names.add(ri.activityInfo.packageName);
            Log.i("Fuji", "packageName =" + ri.activityInfo.packageName);

        }
        return names;
    }

    /**
     * True when this package is one of them, even if another home app is the default.
     */
    private boolean isHome() {
        List<String> homeList = getHomes();
        if (homeList != null && homeList.size() > 0) {
            return homeList.contains(getPackageName());
        }
        return false;
    }

    private void showMainUI() {
    }

    /**
     * Arguments of one play request. restric marks a child-lock request, and for live streams
     * index is the channel's position in _liveChannels.
     */
    private static class PlayInfo {
        public String url;
        public String streamer;
        public String title;
        public String no;
        public boolean restric;
        public int index;
        public boolean live;

    }

    /**
     * With a child-lock request and the lock switched on, the page is told to stop, and playback
     * continues only when showInputChildLockPassword returns true.
     */
    private void doPlayVideo(PlayInfo info) {
        if (info.restric && _dialogs.getChildLock().getShowChildLock()) {
            execWebCmd("stopVideo()");
            if (!_dialogs.showInputChildLockPassword()) {
                return;
            }
        }

        _live = info.live;

        // An expensive network only brings a warning; playback still starts.
        if (_player.isExpensiveNetwork()) {
            Toast.makeText(FujiTVActivity.this, R.string.using_expensive_network, Toast.LENGTH_SHORT).show();
        }

        // Applies the current layout again and shows the player.
        doPlayFull(_playingFull);
        _player.setVisibility(View.VISIBLE);
        // The previous stats session ends and is detached before a new one is made.
        if (_playStat != null) {
            _playStat.stop();
            _controller.setPlayStat(null);
            _playStat = null;
        }

        _player.stop();
        _player.clear();
        _player.setupPlayPolicy(_live);

        String video_codecs = _player.getSupportedVideoCodecList();

        // Builds the player settings as JSON with org.json: a buffer length of 30000, a referer
        // that the account's product_config may override, and the supported codec list. The
        // account's access token is URL-encoded and appended to the URL after "&". If building
        // fails, the config is "".
        org.json.JSONObject config = new org.json.JSONObject();
        String url = info.url;
        String configStr;
        try {
            config.put("buffer_length", 30000);
            String referer = getResources().getString(R.string.referer);
            UserLicense2.AccountInfo acc = _license.getCurrentAccountInfo();
            if (acc != null) {
                if (acc.product_config != null) {
                    referer = acc.product_config.optString("vms_referer", referer);
                }
                if (acc.cid_access_token != null) {
                    url += "&__cross_domain_user=" + URLEncoder.encode(acc.cid_access_token);
                }
            }

            config.put("referer", referer);
            config.put("video_codecs", video_codecs);
            configStr = config.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            configStr = "";
        }

        // Stats are keyed by the final URL, token included.
        _playStat = new GrabP2PSPlayerBridge(url, info.title, _player);
        _controller.setPlayStat(_playStat);
        _player.addFile(url, info.streamer, configStr, 0, -1, -1, 0);

        _player.resume();
        // Restarts the 120-second window that showAlertDialogs waits for.
        _startPlayTime = System.nanoTime();
        _controller.setLiveMode(_live);

        if (_live) {
            // Live titles use the thumbnail of the channel at info.index in _liveChannels.
            _controller.setTitle(info.no, info.title, _liveChannels[info.index].thumbnail);
        }

        if (_license != null) {
            // Tells the license about the new session, forced on the first play or after a
            // single-play notice; later starts are not forced.
            _license.startSinglePlay(_forcePlay);
        }

        _forcePlay = false;
        _updateController();
        _player.showController(true);

        // Any typed entry is dropped. A live stream in full screen shows its number and name for 3
        // seconds instead.
        _keyingChannels = false;
        if (_live)
            _lastNo = info.no;
        if (_live && _playingFull) {
            _channelNo.setText(info.no);
            _channelNo.setVisibility(View.VISIBLE);
            _channelText.setText(info.title);
            _channelText.setVisibility(View.VISIBLE);
            _handler.removeMessages(msgHideNo);
            _handler.sendEmptyMessageDelayed(msgHideNo, 3000);
        } else {
            _channelNo.setVisibility(View.INVISIBLE);
            _channelText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Full screen fills the parent. Windowed mode uses _playerWidth by 268 reference pixels scaled
     * by _yscale169, with margins of 8 reference pixels. With _xscale and _yscale169 at 1.5 that
     * gives a height of 402 and margins of 12.
     */
    private void doPlayFull(boolean full) {
        FrameLayout.LayoutParams pp;

        if (full) {
            pp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        } else {
            int w = _playerWidth, h = Math.round(_yscale169 * _playerHeight);
            pp = new FrameLayout.LayoutParams(w, h);
            pp.leftMargin = Math.round(_xscale * _playerX);
            pp.topMargin = Math.round(_yscale169 * _playerY);
        }

        _player.setLayoutParams(pp);

        boolean wasFull = _playingFull;
        _playingFull = full;

        // Entering full screen from windowed opens the menu. Asking for full screen while already
        // in it toggles between pause and resume. Leaving full screen shows the menu in its
        // windowed form.
        if (_playingFull) {
            if (!wasFull) {
                _showMenu();
            }
            if (wasFull) {
                if (_player.pausing()) {
                    _player.resume();
                } else if (_player.playing()) {
                    _player.pause();
                }
            }
        } else {
            _showMenu();
        }

        // The aspect ratio is 0.0 in windowed mode and a fixed 1.77778 in full screen.
        if (!full) {
            _player.setDisplayAspectRatio(0.0);
        } else {
            _player.setDisplayAspectRatio(1.77778);
        }

        _updateController();

        // In windowed mode, typed digit entry stops and the player cannot take focus. In full
        // screen it can, by touch as well.
        if (!full) {
            _keyingChannels = false;
            _channelNo.setVisibility(View.INVISIBLE);
            _player.setFocusable(false);
        } else {
            _player.setFocusable(true);
            _player.setFocusableInTouchMode(true);
        }
    }

    /**
     * Returns to windowed mode, ends and detaches stats, stops the player and ends the license's
     * single-play session.
     */
    private void stopPlay() {
        doPlayFull(false);
        if (_playStat != null) {
            _playStat.stop();
            _playStat = null;
            _controller.setPlayStat(null);
        }
        _player.stop();
        if (_license != null)
            _license.stopSinglePlay();
    }

    /**
     * Drops any pending play request so nothing starts while paused. It pauses playback and stats
     * and stops the update checks and the time tick. The page's channel control is paused and the
     * single-play session stopped.
     */
    @Override
    protected void onPause() {
        _grab.appPause();
        _handler.removeMessages(msgPlayVideo);
        if (_playStat != null) {
            _playStat.pause();
        }
        _player.pause();
        _upd.stop();
        _appPaused = true;

        _handler.removeMessages(msgUpdateTime);

        // When this package is a home app and the pause did not come from opening settings, the
        // activity starts itself again, once per instance.
        if (isHome() && !_allowSeizeFront && !_startedSelf) {
            _startedSelf = true;
            startSelf();
        }

        // Cleared so that only the pause right after opening settings is exempt.
        _allowSeizeFront = false;

        if (_webUIOK) {
            execWebCmd("PlayerCtx._controlChannels?PlayerCtx._controlChannels.pause():null;");
        }

        if (_license != null) {
            _license.stopSinglePlay();
        }

        super.onPause();
        if (_screenSensor != null) {
            _screenSensor.disable();
        }

    }

    /**
     * Acts only while paused; a failed start is logged.
     */
    private void startSelf() {
        if (!_appPaused)
            return;

        Intent intent = new Intent(FujiTVActivity.this, FujiTVActivity.class);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Restarts the update checker and the time tick. If the player has a file, stats and playback
     * resume, the page is told it is playing, and the single-play session starts again.
     */
    @Override
    protected void onResume() {
        _grab.appReusme();
        _allowSeizeFront = false;
        _appPaused = false;
        _upd.start();
        _initUpdateTime();
        super.onResume();
        _mainUI.setFocusable(false);
        if (_player.fileCount() != 0) {
            if (_playStat != null) {
                _playStat.resume();
            }
            // Re-applied while the player is still paused: in full screen this repeated request
            // toggles the pause, so after the resume it would pause playback again.
            doPlayFull(_playingFull);
            _player.resume();
            _startPlayTime = System.nanoTime();

            execWebCmd("PlayerCtx.playing=true;");

            if (_license != null) {
                _license.startSinglePlay(_forcePlay);
                _forcePlay = false;
            }
        }

        // Refreshes the license when the service says it is due; both callbacks are empty.
        if (_license.needRefreshLicense()) {
            _license.updateCurrentLicenseInfo(new UserLicense2.IOnLogin() {

                @Override
                public void onLogin(UserLicense2.AccountInfo acc) {
                }

                @Override
                public void onError(String type, String msg) {
                }
            });
        }

        if (_webUIOK) {

            execWebCmd("PlayerCtx._controlChannels?PlayerCtx._controlChannels.resume():null;");
        }

        if (_screenSensor != null) {
            _screenSensor.enable();
        }
    }

    /**
     * Stops updates, releases the player and ends stats. It then removes every pending message so
     * no posted work runs after teardown, and clears the listeners on the dialogs, license and
     * service manager.
     */
    @Override
    protected void onDestroy() {
        _upd.stop();
        _upd.setOnUpdate(null);
        _player.release();
        if (_playStat != null) {
            _playStat.stop();
            _playStat = null;
        }
        _controller.setPlayStat(null);
        _handler.removeCallbacksAndMessages(null);
        _dialogs.setLocalChangeCallBack(null);
        if (_dialogs != null)
            _dialogs.disposeAll();
        if (_exitDialog != null)
            _exitDialog.dismiss();

        if (_license != null) {
            _license.setOnLicenseUpdate(null);
            _license.setOnSinglePlay(null);
        }
        if (_screenSensor != null) {
            _screenSensor.disable();
        }
        _screenSensor = null;

        _mgr.setOnServiceReadyListener(null);
        _grab.appQuit();
        _destory = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. In full screen it returns to windowed mode; in windowed mode
        // dispatchKeyEvent has already forwarded it to the page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_playingFull) {
                doPlayFull(false);
            }

            return true;
        }

        if (_playingFull) {
            // Each press in a run that starts with volume up and alternates is counted. Up, down,
            // up, down, up, down reaches 6 and toggles P2P. Pressing the same key twice resets the
            // count, and each press restarts the 2-second timeout.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // alternating volume up/down presses toggle P2P
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (!_switchP2PStateDown) {
                        _switchKeyCount++;
                        _switchP2PStateDown = true;
                    } else {
                        _switchKeyCount = 0;
                        _switchP2PStateDown = false;
                    }
                } else {
                    if (_switchP2PStateDown) {
                        _switchKeyCount++;
                        _switchP2PStateDown = false;
                    } else {
                        _switchKeyCount = 0;
                        _switchP2PStateDown = false;
                    }
                }
                if (_switchKeyCount > 5) {
                    _switchP2PStateDown = false;
                    _switchKeyCount = 0;
                    if (_mgr != null) {
                        if (_mgr.getAllowP2P()) {
                            _enableP2P(false);
                        } else {
                            _enableP2P(true);
                        }
                    }
                }
                _handler.removeMessages(msgInvalidateSwitchKey);
                _handler.sendEmptyMessageDelayed(msgInvalidateSwitchKey, 2000);
            } else if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                // In full screen, enter or center with the menu hidden opens the menu.
                if (!_isMenuShown()) {
                    _showMenu();
                    _resetMenu();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the settings app named in resources, or the system settings when either resource is
     * empty. A successful start sets _allowSeizeFront, so the onPause that follows does not bring
     * this activity back.
     */
    void lauchSettings() {
        String settingPkg = getResources().getString(R.string.settings_app_package);
        String settingActivity = getResources().getString(R.string.settings_app_activity);

        if (settingPkg.equals("") || settingActivity.equals("")) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            try {
                startActivity(intent);
                _allowSeizeFront = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        Intent intent = new Intent();

        try {
            ComponentName cp = new ComponentName(settingPkg, settingActivity);
            intent.setComponent(cp);
            intent.setAction("android.intent.action.VIEW");
            startActivity(intent);
            _allowSeizeFront = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows page alerts and confirms as native dialogs, forwards console messages to the log, and
     * grows the database quota.
     */
    static class WebChromeClientImp extends WebChromeClient {
        private Context _ctx;
        private WebView _mainUI;

        public WebChromeClientImp(Context ctx, WebView mainUI) {
            _ctx = ctx;
            _mainUI = mainUI;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            // The page waits until the JsResult is confirmed or cancelled, so the dialog cannot be
            // cancelled and OK always confirms.
            System.out.println("alert value=" + message);

            AlertDialog.Builder b = new AlertDialog.Builder(_ctx);
            b.setTitle("Alert");
            b.setMessage(message);
            b.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            b.setCancelable(false);
            b.create();
            b.show();
            return true;
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // Every progress update gives the WebView focus.
            view.requestFocus();
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(_ctx)
                    .setTitle(R.string.confirm_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm_dialog_sure,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Either button gives focus back to the WebView before
                                    // answering the page.
                                    _mainUI.requestFocus();
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(R.string.confirm_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    _mainUI.requestFocus();
                                    result.cancel();
                                }
                            });
            final AlertDialog alert = builder.create();

            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Log.v("Fuji", "confirm dialog dismiss");
                }
            });

            alert.setCancelable(false);
            alert.show();
            // Cancel gets the initial focus, so pressing enter right away cancels.
            Button btn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            btn.requestFocus();
            return true;
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            Log.v("Fuji", message);
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            Log.v("Fuji", "quote update");
            // Grants twice the estimated size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * On mobile, follows device rotation and switches between the two landscape orientations.
     * Angles near 0 and 180 are ignored, so the screen stays landscape.
     */
    static class SreenOrientationListener extends OrientationEventListener {
        private Context _ctx;

        public SreenOrientationListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
            _ctx = context;
        }


        @Override
        public void onOrientationChanged(int sensorRotation) {
            if (sensorRotation == ORIENTATION_UNKNOWN) {
                return; //手机平放时，检测不到有效的角度
            }

            Activity activity = (Activity) _ctx;
            //只检测是否有四个角度的改变
            if (sensorRotation > 350 || sensorRotation < 10) { //0度
                Log.v("Fuji", "sensor not rotation:" + sensorRotation);
            } else if (sensorRotation > 80 && sensorRotation < 100) { //90度
                // Near 90 degrees it requests reverse landscape and near 270 plain landscape, each
                // only if that orientation is not already requested.
                if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            } else if (sensorRotation > 170 && sensorRotation < 190) { //180度
            } else if (sensorRotation > 260 && sensorRotation < 280) { //270度
                if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }
    }

    /**
     * Only logs load errors.
     */
    static class WebViewClientImp extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e("Fuji", "Oh no! " + description);
        }

    }

    /**
     * A category name with its start, the position in _liveChannels of its first channel, which
     * the category list scrolls the channel list to.
     */
    static class ChannelCat {
        public String name;
        public int start;

        /**
         * fastjson's getIntValue gives 0 for a missing key.
         */
        public ChannelCat(JSONObject json) throws JSONException {
            name = json.getString("name");
            start = json.getIntValue("start");
        }
    }

    /**
     * One live channel. playpath is its favourites key, live_cat_index its category, and index the
     * number the page plays it by.
     */
    static class ChannelInfo implements Cloneable {
        public String no;
        public String name;
        public int index;
        public int live_cat_index;
        public String thumbnail;
        public String playpath;

        public ChannelInfo(JSONObject json) throws JSONException {
            no = json.getString("no");
            name = json.getString("name");
            index = json.getIntValue("index");
            live_cat_index = json.getIntValue("live_cat_index");
            thumbnail = json.getString("thumbnail");
            playpath = json.getString("playpath");
        }

        /**
         * A shallow copy, since all fields are strings or ints; favourites change only the copy's
         * category.
         */
        public ChannelInfo clone() {
            ChannelInfo info = null;
            try {
                info = (ChannelInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return info;
        }
    }

    /**
     * One programme. epg_type 0 means upcoming and unplayable, date_index points into _dates, and
     * is_current_epg marks the one labelled as playing.
     */
    static class EPGInfo {
        public String time_text;
        public String epg_type_text;
        public String name;
        public int index;
        public int epg_type;
        public int date_index;
        public boolean is_current_epg;

        public EPGInfo(JSONObject json) throws JSONException {
            time_text = json.getString("time_text");
            epg_type_text = json.getString("epg_type_text");
            name = json.getString("name");
            index = json.getIntValue("index");
            epg_type = json.getIntValue("epg_type");
            date_index = json.getIntValue("date_index");
            is_current_epg = json.getBoolean("is_current_epg");
        }
    }

    /**
     * One EPG date. epg_index is its first programme in _epgs, and dayIndex picks the weekday name
     * from week_list, which replaces the dayText the page sent.
     */
    static class DateInfo {
        public String dayText;
        public String monthText;
        public String dateText;
        public int index;
        public int epg_index;
        public int dayIndex;

        public DateInfo(JSONObject json) throws JSONException {
            dayText = json.getString("dayText");
            monthText = json.getString("monthText");
            dateText = json.getString("dateText");
            index = json.getIntValue("index");
            epg_index = json.getIntValue("epg_index");
            dayIndex = json.getIntValue("dayIndex");
        }
    }

}
