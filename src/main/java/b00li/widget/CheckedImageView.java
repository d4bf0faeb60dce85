/*
 * An ImageView that keeps a checked flag and adds state_checked to its drawable state while the
 * flag is set, so state-list drawables follow setChecked and toggle.
 */
package b00li.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/** An ImageView with a checked state, so a state-list drawable can show it. */
public class CheckedImageView extends ImageView implements Checkable {
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    private boolean _checked;

    public CheckedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return _checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change refreshes the drawable state, so repeated calls with the same value
        // do no work.
        if (_checked != checked) {
            _checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!_checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is asked for so that mergeDrawableStates has room for the checked state.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (_checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
