package b00li.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A menu list: rows come from an item layout filled by an {@link IDataList}. It can wrap around
 * with DPAD up/down, show and hide itself or its parent wrapper (with the wrapper's arrows), hide
 * itself after a time without input, and show a text in its place while it is empty.
 */
public class CustomListView extends ListView {
    public interface IDataList {
        int getCount();

        Object getItem(int index);

        /** Fills a row; isSet is true only when the row view was just made. */
        void fillView(View container, int index, Object item, boolean isSet);
    }

    public interface OnCustomListViewAction {
        /** The target hid itself after the auto-hide time; hasFocused tells whether the list had focus. */
        void onCustomListViewHideAction(boolean hasFocused);

        void onCustomListViewShownAction();

        /** A key or a touch reached the list. */
        void onCustomListViewInputAction();
    }

    /** When set, a touch on the list takes focus. */
    public boolean touchToFocus = false;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _loop;
    private boolean _hideParent;
    private int _autoHide;
    private OnCustomListViewAction _listener;
    private TextView _emptyText;

    private final Runnable _autoHideTask = new Runnable() {
        @Override
        public void run() {
            boolean hadFocus = hasFocus();
            hide();
            if (_listener != null) {
                _listener.onCustomListViewHideAction(hadFocus);
            }
        }
    };

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** DPAD up on the first row goes to the last, down on the last to the first. */
    public void setLoop(boolean loop) {
        _loop = loop;
    }

    /** show and hide act on the parent wrapper instead of the list. */
    public void setHideParent(boolean hideParent) {
        _hideParent = hideParent;
    }

    public View getTargetView() {
        return _hideParent ? (View) getParent() : this;
    }

    public boolean isTargetShown() {
        return getTargetView().getVisibility() == View.VISIBLE;
    }

    public void show() {
        getTargetView().setVisibility(View.VISIBLE);
        if (_listener != null) {
            _listener.onCustomListViewShownAction();
        }
        _restartAutoHide();
    }

    public void hide() {
        getTargetView().setVisibility(View.INVISIBLE);
    }

    /** Above 0 the target hides after that many ms without input; 0 turns it off. */
    public void setAutoHide(int ms) {
        _autoHide = ms;
        _restartAutoHide();
    }

    public void setActionListener(OnCustomListViewAction listener) {
        _listener = listener;
    }

    public void setDataAndView(final IDataList data, final int itemLayout) {
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return data.getCount();
            }

            @Override
            public Object getItem(int index) {
                return data.getItem(index);
            }

            @Override
            public long getItemId(int index) {
                return index;
            }

            @Override
            public View getView(int index, View view, ViewGroup parent) {
                boolean isSet = view == null;
                if (isSet) {
                    view = LayoutInflater.from(getContext()).inflate(itemLayout, parent, false);
                }
                data.fillView(view, index, data.getItem(index), isSet);
                return view;
            }
        });
        // Shows or hides the empty text for the new rows.
        setEmptyView(getEmptyView());
    }

    public void notifyDataChanged() {
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    /** toTop puts the position at the top of the list; otherwise it scrolls only as far as needed. */
    public void makePositionVisible(int pos, boolean toTop) {
        if (toTop) {
            setSelection(pos);
        } else {
            smoothScrollToPosition(pos);
        }
    }

    /**
     * The text shown in the list's place while it is empty; null shows none. The text view is made
     * once and put beside the list in its parent, with the list's layout params.
     */
    public void setEmptyViewText(Integer resId) {
        if (resId == null) {
            if (_emptyText != null) {
                _emptyText.setVisibility(View.GONE);
            }
            setEmptyView(null);
            return;
        }
        if (_emptyText == null) {
            _emptyText = new TextView(getContext());
            _emptyText.setGravity(Gravity.CENTER);
            ViewGroup parent = (ViewGroup) getParent();
            parent.addView(_emptyText, parent.indexOfChild(this) + 1, getLayoutParams());
        }
        _emptyText.setText(resId);
        setEmptyView(_emptyText);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (touchToFocus && !hasFocus()) {
                requestFocus();
            }
            _onInput();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            _onInput();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int last = getCount() - 1;
        int pos = getSelectedItemPosition();
        if (_loop && last >= 0) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && pos == 0) {
                setSelection(last);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && pos == last) {
                setSelection(0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void _onInput() {
        _restartAutoHide();
        if (_listener != null) {
            _listener.onCustomListViewInputAction();
        }
    }

    private void _restartAutoHide() {
        _handler.removeCallbacks(_autoHideTask);
        if (_autoHide > 0) {
            _handler.postDelayed(_autoHideTask, _autoHide);
        }
    }
}
