/*
 * Draws the playback overlay for a P2PSPlayer: channel title and icon, three EPG lines, a progress
 * bar with time labels, and a loading strip. The player pushes state in through updatePosition,
 * statusChanged and playSourceChanged. D-pad arrows and drags on the bar first move only a preview
 * position, with _preSeeking set so player updates cannot overwrite it. The preview is then
 * committed to the player and the optional stats bridge, either after a one-second handler delay
 * or at once on key-up or release. attachPlayer must run first, since _init binds the views and
 * creates _handler. Auto-hide after five seconds is checked from updatePosition.
 */
package live.fujitv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import b00li.analytics_adaptors.p2psplayer.GrabP2PSPlayerBridge;
import b00li.widget.MarqueenTextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import p2psvideo.P2PSPlayer;

public class Controller extends FrameLayout implements P2PSPlayer.IController {
	
	private P2PSPlayer _player;
	
	private TextView _no;
	private TextView _title;
	private TextView _currentTime;
	private TextView _endTime;
	private TextView _epg1;
	private TextView _epg2;
	private TextView _epg3;
	private int _oldTextColor;
	private ImageView _channelIcon;
	private TextView _epgIcon;
	private ProgressBar _processBar;
	private Handler _handler;
	private boolean _live;
	/**
	 * While true, updatePosition ignores the player's position so the bar keeps the user's
	 * preview.
	 */
	private boolean _preSeeking = false;
	/**
	 * Lets the next updatePosition set progress even when it goes backwards. Otherwise progress
	 * only moves forward.
	 */
	private boolean _justSeeking = true;
	private final int msgSeek = 1;
	private final int msgHideLoading = 2;
	private View _loading;
	private View _thumb;
	/**
	 * Counts repeated arrow-key events, up to 15. The count sets the seek step size.
	 */
	private int _continueKey = 0;
	private GrabP2PSPlayerBridge _playStat; 
	private boolean _allowShowController = true;
	private boolean _show = false;
	/**
	 * nanoTime of the last show; 0 means no auto-hide is pending.
	 */
	private long _showTime = 0;
	/**
	 * x of the last touch-down on the bar, used by the click listener.
	 */
	private int _procBarX = 0;
	TranslateAnimation _loadingAnimation;
	private SimpleDateFormat _sf;
	
	public Controller(Context context) {
		super(context);
	}

	public Controller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public Controller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@SuppressLint("NewApi")
	public Controller(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
	
	public void setPlayStat(GrabP2PSPlayerBridge playStat) {
		_playStat = playStat;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the controller disabled, keys pass through with no preview or seek.
		if (!_allowShowController) return super.onKeyDown(keyCode, event);
		_handleFF(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!_allowShowController) return super.onKeyUp(keyCode, event);
		_handleFF(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	private void _handleFF(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				showController();
				if (_live) return;
				_continueKey++;
				if (_continueKey > 15) _continueKey = 15;
				// The step grows with held repeats: count 1 gives (6/5)*15000 = 15000 ms, count 5
				// gives 30000 ms, and the cap of 15 gives (20/5)*15000 = 60000 ms.
				int pos = _processBar.getProgress() - ((_continueKey + 5) / 5 * 15 * 1000);
				if (pos < 0) pos = 0;
				_processBar.setProgress(pos);
				_handler.removeMessages(msgSeek);
				updateTimeText();
				// Each press restarts the one-second timer, so the seek commits one second after
				// the last press unless key-up commits it sooner.
				_handler.sendEmptyMessageDelayed(msgSeek, 1000);
				_preSeeking = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				showController();
				if (_live) return;
				_continueKey++;
				if (_continueKey > 15) _continueKey = 15;
				int pos = _processBar.getProgress() + ((_continueKey + 5) / 5 * 15 * 1000);
				if (pos > _player.duration()) pos = _player.duration();
				_processBar.setProgress(pos);
				updateTimeText();
				_handler.removeMessages(msgSeek);
				_handler.sendEmptyMessageDelayed(msgSeek, 1000);
				_preSeeking = true;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			// Releasing an arrow commits the previewed position immediately and resets the step
			// size.
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				showController();
				if (_live) return;
				_handler.removeMessages(msgSeek);
				_preSeeking = false;
				_continueKey = 0;
				_justSeeking = true;
				if (_playStat != null)
					_playStat.seek(_processBar.getProgress(), 0);
				_player.seek(_processBar.getProgress());
			}
		}
	}
	
	/**
	 * Maps a pixel x on the bar to a media position. For example, w=500 and x=250 with a 600000 ms
	 * duration give 300000. Within 20 px of either end it snaps to the start or end. The long cast
	 * keeps delta*duration from overflowing int.
	 */
	private void movingSeek(int x, boolean modify) {
		int w = _processBar.getWidth();
		int delta = ((x < 0) ? 0 : ((x > w) ? w : x));
		if (delta < 20) {
			delta = 0;
		} else if (delta > w - 20) {
			delta = w;
		}
		int pos = (int) (((long) delta * _player.duration()) / w);
		Log.v("isakura", "x=" + x + ",w=" + w + ",delta=" + delta + ",pos=" + pos);
		// Keeps pos below duration. With duration 0 this gives -1, and the bar is then left
		// unchanged.
		if (pos >= _player.duration()) pos = _player.duration() - 1;
		if (pos >= 0) {
			_processBar.setProgress(pos);
		}
		_handler.removeMessages(msgSeek);
		showController();
		updateTimeText();
		// modify commits now; otherwise the move stays a preview and commits after one second
		// unless another move resets the timer.
		if (modify) {
			_preSeeking = false;
			_continueKey = 0;
			_justSeeking = true;
			if (_playStat != null)
				_playStat.seek(_processBar.getProgress(), 0);
			_player.seek(_processBar.getProgress());
		} else {
			_preSeeking = true;
			_handler.sendEmptyMessageDelayed(msgSeek, 1000);
		}
	}
	
	/**
	 * Builds the animation once: it slides the strip from just off the left edge across the longer
	 * screen side in 4 s, repeating. That covers the width in either orientation.
	 */
	private void _startLoadingAnimate() {
		if (_loadingAnimation == null) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int end = dm.widthPixels;
			if (end < dm.heightPixels) end = dm.heightPixels;
			_loadingAnimation = new TranslateAnimation(-_loading.getWidth(), end, 0, 0);
			_loadingAnimation.setDuration(4000);
			_loadingAnimation.setRepeatCount(Animation.INFINITE);
		}
		// Cancels a pending hide so renewed buffering keeps the strip showing.
		_handler.removeMessages(msgHideLoading);
		if (_loading.getVisibility() != View.VISIBLE) {
			_loading.setVisibility(View.VISIBLE);
			_loading.startAnimation(_loadingAnimation);
		}
	}
	
	private void _stopLoadingAnimate() {
		if (_loadingAnimation == null) return;
		// The hide waits 100 ms and is not rescheduled while one is pending. _startLoadingAnimate
		// cancels it when buffering starts again.
		if (_handler.hasMessages(msgHideLoading)) {
			return;
		} else {
			_handler.sendEmptyMessageDelayed(msgHideLoading, 100);
		}
	}
	
	/**
	 * Runs from the handler's msgHideLoading.
	 */
	private void _hideLoading() {
		_loadingAnimation.cancel();
		_loading.setAnimation(null);
		_loading.setVisibility(View.INVISIBLE);
	}

	private void _init() {
		// Clock text for live mode is formatted in GMT+9.
		if (_sf == null) {
			_sf = new SimpleDateFormat("HH:mm:ss");
			_sf.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
		}
		// _no doubles as a flag that views are already bound, so repeated attachPlayer calls skip
		// the lookups.
		if (_no != null) return;
		_thumb = findViewById(R.id.currentThumb);
		_loading = findViewById(R.id.loading);
		_no = (TextView) findViewById(R.id.channelNo);
		_title = (TextView) findViewById(R.id.channelTitle);
		((MarqueenTextView) _title).setFocusToScroll(false);
		_currentTime = (TextView) findViewById(R.id.currentTime);
		_endTime = (TextView) findViewById(R.id.endTime);
		_epg1 = (TextView) findViewById(R.id.epg1);
		_oldTextColor = _epg1.getTextColors().getDefaultColor();
		((MarqueenTextView) _epg1).setFocusToScroll(false);
		_epg2 = (TextView) findViewById(R.id.epg2);
		((MarqueenTextView) _epg2).setFocusToScroll(false);
		_epg3 = (TextView) findViewById(R.id.epg3);
		((MarqueenTextView) _epg3).setFocusToScroll(false);
		_channelIcon = (ImageView) findViewById(R.id.channelIcon);
		_epgIcon = (TextView) findViewById(R.id.epgIcon);
		if (_processBar == null) {
			_processBar = (ProgressBar) findViewById(R.id.progress);
			_processBar.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Down returns false, so the bar's own handling still sees the gesture. A tap
					// with no drag leaves _preSeeking false, so up also returns false and onClick
					// seeks to this recorded x.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						_procBarX = (int) event.getX();
						return false;
					} if (event.getAction() == MotionEvent.ACTION_MOVE) {
						movingSeek((int) event.getX(), false);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// A drag has set _preSeeking, so its release commits at the release point
						// and consumes the event, suppressing the click.
						if (!_preSeeking) return false;
						movingSeek((int) event.getX(), true);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						// A cancelled gesture drops the pending seek and does not seek. The next
						// update puts the bar back at the played position.
						_handler.removeMessages(msgSeek);
						_preSeeking = false;
						_justSeeking = true;
						_continueKey = 0;
					}
					return true;
				}
			});
			_processBar.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					movingSeek(_procBarX, true);
				}
			});
			// The only place _handler is created, so detachPlayer and the seek and loading paths
			// need _init to have run.
			_handler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == msgSeek) {
						_preSeeking = false;
						_continueKey = 0;
						_justSeeking = true;
						if (_playStat != null)
							_playStat.seek(_processBar.getProgress(), 0);
						_player.seek(_processBar.getProgress());
						
					} else if (msg.what == msgHideLoading) {
						_hideLoading();
					}
				};
			};
		}
	}
	
	@Override
	public void attachPlayer(P2PSPlayer player) {
		_player = player;
		_init();
	}

	@Override
	public void detachPlayer() {
		// Drops a pending commit so the handler does not seek after the player is released.
		_handler.removeMessages(msgSeek);
		_player = null;
	}

	public void setAllowShowController(boolean show) {
		_allowShowController = show;
		// Shows only when both allowed and requested, and restarts the auto-hide timer. Otherwise
		// it hides and clears the timer.
		if (show && _show) {
			_showTime = System.nanoTime();
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.INVISIBLE);
			_showTime = 0;
		}
	}
	
	@Override
	public void showController() {
		// The request is remembered even while showing is disallowed, so
		// setAllowShowController(true) can show it later.
		_show = true;
		if (_allowShowController) {
			setVisibility(View.VISIBLE);
			_showTime = System.nanoTime();
		} else {
			_showTime = 0;
		}
	}

	@Override
	public void hideController() {
		_show = false;
		_showTime = 0;
		setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void statusChanged() {
		// Only starts the loading strip. Stopping it happens in updatePosition once buffering
		// ends.
		if (_player.isBufferring()) {
			_startLoadingAnimate();
		}
	}
	
	/**
	 * Left-pads with zeros to d digits and never truncates: ToTextN(5,2) gives "05" and
	 * ToTextN(123,2) gives "123".
	 */
	private static String ToTextN(int num, int d) {
		String t = Integer.toString(num);
		while (t.length() < d) t = "0" + t;
		return t;
	}
	
	/**
	 * Hours do not wrap at 24: 3723000 ms gives 01:02:03.
	 */
	public static String ToMMSS(int ms) {
		int s = ms / 1000;
		int h = s / 3600;
		s -= 3600 * h;
		int m = s / 60;
		s = s % 60;
		return ToTextN(h, 2) + ":" + ToTextN(m, 2) + ":" + ToTextN(s, 2);
	}
	
	private void updateTimeText() {
		if (_player == null) return;
		if (!_live) {
			_currentTime.setText(ToMMSS(_processBar.getProgress()));
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _currentTime.getLayoutParams();
			// Centres the label over the bar's progress fraction of this view's width, kept 10 px
			// from either edge. For example, progress 300000 of max 600000 on a 1000 px view puts
			// it at 500 minus half the label width.
			lp.leftMargin = (int) ((((long) _processBar.getProgress()) * getWidth()) / _processBar.getMax() - _currentTime.getWidth() / 2);
			if (lp.leftMargin < 10) lp.leftMargin = 10;
			if (lp.leftMargin + _currentTime.getWidth() + 10 > getWidth()) lp.leftMargin = getWidth() - _currentTime.getWidth() - 10;
			_currentTime.setLayoutParams(lp);
			lp = (FrameLayout.LayoutParams) _thumb.getLayoutParams();
			lp.leftMargin = (int) ((((long) _processBar.getProgress()) * getWidth()) / _processBar.getMax() - _thumb.getWidth() / 2);
			if (lp.leftMargin < 10) lp.leftMargin = 10;
			if (lp.leftMargin + _thumb.getWidth() + 10 > getWidth()) lp.leftMargin = getWidth() - _thumb.getWidth() - 10;
			_thumb.setLayoutParams(lp);
			_endTime.setText(ToMMSS(_processBar.getMax()));
		} else {
			_thumb.setVisibility(View.INVISIBLE);
			_currentTime.setVisibility(View.INVISIBLE);
			// Live mode shows the stream's wall-clock timecode, or dashes when it is not positive.
			double tc = _player.getTimeCode();
			if (tc > 0)
				_endTime.setText(_sf.format(new Date((long) tc)));
			else
				_endTime.setText("--:--:--");
		}
	}
	
	/**
	 * seek=false only previews and schedules no commit, so the caller later calls again with
	 * seek=true.
	 */
	public void seek(int position, boolean seek) {
		if (_live || _player == null) return;
		showController();
		if (!seek) {
			_preSeeking = true;
			int totalTime = _player.duration();
			// An unknown duration gives a max of 1, as in updatePosition, so it is never 0.
			_processBar.setMax((totalTime <= 0) ? 1 : totalTime);
			_processBar.setProgress(position);
			updateTimeText();
		} else {
			_preSeeking = false;
			_justSeeking = true;
			if (_playStat != null)
				_playStat.seek(position, 0);
			_player.seek(position);
		}
	}
	
	@Override
	public void updatePosition(int position, int tot) {
		if (_preSeeking) return;
		// A missing total becomes 2, so the max is 1 and never 0. updateTimeText divides by the
		// max.
		tot = ((tot <= 0) ? 2 : tot);
		if (!_live) {
			_processBar.setMax(tot - 1);
			if (_justSeeking) {
				_justSeeking = false;
				_processBar.setProgress(position);
			} else {
				// Between seeks, progress only advances, so a lower reported position is ignored.
				if (_processBar.getProgress() < position)
					_processBar.setProgress(position);
			}
		}
		updateTimeText();
		// While buffering, the controller stays shown with a fresh timer. Otherwise the loading
		// strip's delayed hide is scheduled.
		if (_player.isBufferring()) {
			showController();
		} else {
			_stopLoadingAnimate();
		}
		
		if (_showTime != 0) {
			if (_show) {
				// auto hide controller
				long cur = System.nanoTime();
				// 5000000000 ns is 5 s. The check runs only when a position update arrives.
				if (cur - _showTime > 5000000000L) {
					Log.v("isakura", "Hide controller: dt=" + (cur - _showTime));
					hideController();
				}
			}
		}
	}

	/**
	 * Live mode hides the thumb and current-time label and disables the bar, so touch and D-pad
	 * seeking do nothing.
	 */
	public void setLiveMode(boolean live) {
		_live = live;
		if (live) {
			_currentTime.setVisibility(View.INVISIBLE);
			_thumb.setVisibility(View.INVISIBLE);
			_processBar.setEnabled(false);
			_processBar.setProgress(0);
		} else {
			_currentTime.setVisibility(View.VISIBLE);
			_thumb.setVisibility(View.VISIBLE);
			_processBar.setEnabled(true);
		}
		updateTimeText();
	}
	
	public void setTitle(String channelId, String channelTitle, String channelIcon) {
		_title.setText(channelTitle);
		_no.setText(channelId);
		// Clears the old icon so it is not shown while the new one loads.
		_channelIcon.setImageDrawable(null);
		ImageLoader.getInstance().displayImage(channelIcon, _channelIcon);
	}
	
	public void setEPG(String epg1, String epg2, String epg3, int playingEPGIdx, boolean playing) {
		_epg1.setText(epg1);
		// The playing entry is drawn red. An index outside 0 to 2 highlights none.
		if (playingEPGIdx == 0) {
			_epg1.setTextColor(0xFFFF2C2C);
		} else {
			_epg1.setTextColor(_oldTextColor);
		}
		_epg2.setText(epg2);
		if (playingEPGIdx == 1) {
			_epg2.setTextColor(0xFFFF2C2C);
		} else {
			_epg2.setTextColor(_oldTextColor);
		}
		_epg3.setText(epg3);
		if (playingEPGIdx == 2) {
			_epg3.setTextColor(0xFFFF2C2C);
		} else {
			_epg3.setTextColor(_oldTextColor);
		}
		if (playing) {
			_epgIcon.setText(R.string.lv_list_epg_item_state_playing);
			_epgIcon.setTextColor(0xFFFF2C2C);
		} else {
			_epgIcon.setText(R.string.lv_list_epg_item_state_recorded);
			_epgIcon.setTextColor(0xFF0078FF);
		}
	}
	
	@Override
	public void playSourceChanged() {
		// A new source lets the next position update set progress from scratch, with max 1 until a
		// total arrives.
		_justSeeking = true;
		_processBar.setProgress(0);
		_processBar.setMax(1);
	}
}
