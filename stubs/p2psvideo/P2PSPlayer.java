// Stand-in for the P2P streaming engine's video player. There is no P2P: each queued file is played
// straight from its URL by android.media.MediaPlayer, the picture goes to a SurfaceView child, and the
// attached controller is kept informed of position, buffering and source changes.
package p2psvideo;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import b00li.util.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class P2PSPlayer extends FrameLayout {
    public interface IController {
        void attachPlayer(P2PSPlayer player);
        void detachPlayer();
        void showController();
        void hideController();
        void statusChanged();
        void updatePosition(int position, int total);
        void playSourceChanged();
    }

    /** When set, DPAD left/right keys reaching the player go to the controller view. */
    public boolean handleKey;
    public boolean usePadding;
    public boolean useTS;

    private final SurfaceView _surface;
    private final List<String[]> _files = new ArrayList<>();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private int _fileIndex;
    private MediaPlayer _mp;
    private boolean _prepared, _pausing, _buffering, _live, _surfaceReady;
    private long _startWallTime;
    private double _ratio;
    private View _controller, _pausingView;
    private Interfaces.OnCompletionListener _onCompletion;
    private Interfaces.OnErrorListener _onError;
    private Interfaces.OnPreparedListener _onPrepared;
    private Interfaces.OnBufferingUpdateListener _onBuffering;
    private Interfaces.OnSeekCompleteListener _onSeekComplete;

    private final Runnable _tick = new Runnable() {
        public void run() {
            if (_controller != null) ((IController) _controller).updatePosition(currentPosition(), duration());
            _handler.postDelayed(this, 500);
        }
    };

    public P2PSPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        _surface = new SurfaceView(context);
        addView(_surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                _surfaceReady = true;
                if (_mp != null) _mp.setDisplay(holder);
            }
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            }
            public void surfaceDestroyed(SurfaceHolder holder) {
                _surfaceReady = false;
                if (_mp != null) _mp.setDisplay(null);
            }
        });
    }

    /** Adds the controller (once) across the given width at the bottom (or top), x and y in from the edges. */
    public void setControllerView(View controller, int width, int x, int y, boolean bottom) {
        LayoutParams lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT, bottom ? Gravity.BOTTOM : Gravity.TOP);
        lp.leftMargin = x;
        if (bottom) lp.bottomMargin = y;
        else lp.topMargin = y;
        _controller = controller;
        addView(controller, lp);
        ((IController) controller).attachPlayer(this);
    }

    public void showController(boolean show) {
        if (_controller == null) return;
        if (show) ((IController) _controller).showController();
        else ((IController) _controller).hideController();
    }

    /** The stand-in has no debug keys and no status text to show. */
    public void enableDebugKey(boolean enable) { }
    public void enableStatusText(boolean enable) { }

    /** The view is shown centred (at w x h, or its own size when 0) while playback is paused. */
    public void setPausingView(View v, int w, int h) {
        _pausingView = v;
        v.setVisibility(View.GONE);
        addView(v, new LayoutParams(w > 0 ? w : LayoutParams.WRAP_CONTENT, h > 0 ? h : LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setOnCompletionListener(Interfaces.OnCompletionListener l) { _onCompletion = l; }
    public void setOnPlayError(Interfaces.OnErrorListener l) { _onError = l; }
    public void setOnPreparedListener(Interfaces.OnPreparedListener l) { _onPrepared = l; }
    public void setOnBufferingUpdateListener(Interfaces.OnBufferingUpdateListener l) { _onBuffering = l; }
    public void setOnSeekCompleteListener(Interfaces.OnSeekCompleteListener l) { _onSeekComplete = l; }

    /**
     * Queues a file. The streamer and the engine's range/flag arguments have no use without P2P; of
     * the config JSON the referer is sent as the Referer header.
     */
    public void addFile(String url, String streamer, String config, int start, int end, int size, int flags) {
        _files.add(new String[]{url, config});
    }

    public int fileCount() { return _files.size(); }

    /** Starts the current file, or continues after a pause. */
    public void resume() {
        _pausing = false;
        if (_pausingView != null) _pausingView.setVisibility(View.GONE);
        if (_mp == null) {
            if (_fileIndex < _files.size()) _open(_files.get(_fileIndex));
        } else if (_prepared && !_mp.isPlaying()) {
            _mp.start();
        }
    }

    public void pause() {
        if (_mp == null) return;
        _pausing = true;
        if (_prepared && _mp.isPlaying()) _mp.pause();
        if (_pausingView != null) _pausingView.setVisibility(View.VISIBLE);
    }

    public boolean pausing() { return _mp != null && _pausing; }
    /** True while a file is open and not paused (also while it prepares or buffers). */
    public boolean playing() { return _mp != null && !_pausing; }

    /** Stops playback; the queue is kept, so resume() starts it again from the first file. */
    public void stop() {
        _close();
        _fileIndex = 0;
        _pausing = false;
        if (_pausingView != null) _pausingView.setVisibility(View.GONE);
    }

    public void clear() {
        _files.clear();
        _fileIndex = 0;
    }

    public void release() {
        stop();
        clear();
        _handler.removeCallbacksAndMessages(null);
        if (_controller != null) ((IController) _controller).detachPlayer();
    }

    public void seek(int ms) { if (_prepared) _mp.seekTo(ms); }
    public int duration() { return _prepared ? _mp.getDuration() : 0; }
    public int currentPosition() { return _prepared ? _mp.getCurrentPosition() : 0; }
    public boolean isBufferring() { return _buffering; }

    /** Live streams: wall-clock ms of the frame shown (start time + position); 0 when unknown. */
    public long getTimeCode() { return (_live && _prepared) ? _startWallTime + _mp.getCurrentPosition() : 0; }

    public void setupPlayPolicy(boolean live) { _live = live; }

    /** 0 fills the player; otherwise the picture is letterboxed to width/height = ratio. */
    public void setDisplayAspectRatio(double ratio) {
        _ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int w = r - l, h = b - t;
        if (_ratio > 0) {
            if (w > h * _ratio) w = (int) (h * _ratio);
            else h = (int) (w / _ratio);
        }
        int x = (r - l - w) / 2, y = (b - t - h) / 2;
        _surface.layout(x, y, x + w, y + h);
    }

    /** The video MIME types the platform's decoders take, joined by ",". */
    public String getSupportedVideoCodecList() {
        List<String> types = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.startsWith("video/") && !types.contains(type)) types.add(type);
            }
        }
        return String.join(",", types);
    }

    public boolean isExpensiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.isActiveNetworkMetered();
    }

    public static boolean isTVBox(Context ctx) {
        UiModeManager um = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        return um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (handleKey && _controller != null && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (event.getAction() == KeyEvent.ACTION_UP) _controller.onKeyUp(code, event);
            else _controller.onKeyDown(code, event);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void _open(String[] file) {
        _close();
        _mp = new MediaPlayer();
        _buffering = true;
        if (_controller != null) {
            ((IController) _controller).playSourceChanged();
            ((IController) _controller).statusChanged();
        }
        _mp.setOnPreparedListener(mp -> {
            _prepared = true;
            _buffering = false;
            _startWallTime = System.currentTimeMillis();
            if (_controller != null) ((IController) _controller).statusChanged();
            if (_onPrepared != null) _onPrepared.onPrepared();
            if (!_pausing) mp.start();
        });
        _mp.setOnCompletionListener(mp -> {
            if (++_fileIndex < _files.size()) {
                _open(_files.get(_fileIndex));
                return;
            }
            _close();
            _fileIndex = 0;
            if (_onCompletion != null) _onCompletion.onCompletion();
        });
        _mp.setOnErrorListener((mp, what, extra) -> {
            _fail(null, "what=" + what + ",extra=" + extra);
            return true;
        });
        _mp.setOnInfoListener((mp, what, extra) -> {
            if (what != MediaPlayer.MEDIA_INFO_BUFFERING_START && what != MediaPlayer.MEDIA_INFO_BUFFERING_END) return false;
            _buffering = what == MediaPlayer.MEDIA_INFO_BUFFERING_START;
            if (_controller != null) ((IController) _controller).statusChanged();
            return true;
        });
        _mp.setOnBufferingUpdateListener((mp, percent) -> {
            if (_onBuffering != null) _onBuffering.onBufferingUpdate(percent);
        });
        _mp.setOnSeekCompleteListener(mp -> {
            if (_onSeekComplete != null) _onSeekComplete.onSeekComplete();
        });
        Map<String, String> headers = new HashMap<>();
        try {
            String referer = new JSONObject(file[1]).optString("referer");
            if (!referer.isEmpty()) headers.put("Referer", referer);
        } catch (Exception e) {
            // No usable config: the file is played without headers.
        }
        Logger.log(Log.INFO, "P2PSPlayer: play " + file[0] + " headers " + headers + " config " + file[1]);
        try {
            if (_surfaceReady) _mp.setDisplay(_surface.getHolder());
            _mp.setDataSource(getContext(), Uri.parse(file[0]), headers);
            _mp.prepareAsync();
        } catch (Exception e) {
            _fail(e, null);
            return;
        }
        _handler.postDelayed(_tick, 500);
    }

    private void _fail(Exception e, String msg) {
        _close();
        if (_onError != null) _onError.onError(e, msg);
    }

    private void _close() {
        _handler.removeCallbacks(_tick);
        if (_mp != null) _mp.release();
        _mp = null;
        _prepared = false;
        _buffering = false;
    }
}
