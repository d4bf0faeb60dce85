package b00li.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** A one-line text that scrolls when it is too long, for ever; by default only while focused. */
public class MarqueenTextView extends TextView {
    private boolean _focusToScroll = true;

    public MarqueenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    /** false lets the text scroll without focus. */
    public void setFocusToScroll(boolean focusToScroll) {
        _focusToScroll = focusToScroll;
        requestLayout();
    }

    // TextView runs the marquee only for a focused (or selected) view.
    @Override
    public boolean isFocused() {
        return !_focusToScroll || super.isFocused();
    }
}
