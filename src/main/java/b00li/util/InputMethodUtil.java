/*
 * Walks a view tree depth first and gives every EditText it finds, at any depth, a focus listener
 * that asks the InputMethodManager to show the soft keyboard when that field gains focus and
 * showOnFocus is set.
 */
package b00li.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Soft keyboard handling for dialogs. */
public class InputMethodUtil {
    /** For every EditText under the group, the soft keyboard comes up when it gains focus (if showOnFocus). */
    public static void installFocusIME(ViewGroup group, final boolean showOnFocus) {
        // Views that are neither an EditText nor a ViewGroup are skipped; groups are entered
        // through the recursive call below.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                // The new listener replaces any focus listener the field already had. With
                // showOnFocus false it is still installed and does nothing.
                child.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus && showOnFocus) {
                            InputMethodManager imm = (InputMethodManager) v.getContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            // SHOW_IMPLICIT marks this as a request the system may decline, so the
                            // keyboard is not certain to appear.
                            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            } else if (child instanceof ViewGroup) {
                installFocusIME((ViewGroup) child, showOnFocus);
            }
        }
    }
}
