package b00li.util;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fits views laid out for the 1280x720 reference screen to the real screen.
 */
public class Scale {
    /**
     * Scales the view and all its children from the reference screen to this one.
     * <p>
     * Units: layout sizes are dp of the 1280x720 reference screen at density 1, so one layout dp
     * is one reference pixel. The code's own figures are dp at the reference density {@code scale}
     * (2): one of them is {@code scale} reference pixels, so {@code setTextSize(dp / dipScale *
     * 2 * xscale)} gives {@code dp * 2 * xscale} pixels. A reference pixel becomes {@code xscale}
     * pixels across and {@code yscale} pixels down (as in {@code _initPlayer}).
     * <p>
     * Rule: a laid-out value of v pixels is v / dipScale reference pixels, i.e. v / dipScale /
     * scale code dp, and becomes (v / dipScale / scale) * scale * xscale = v / dipScale * xscale
     * pixels (yscale for heights, top and bottom); {@code scale} cancels out, and on the 1280x720
     * dp mdpi screen (dipScale, xscale, yscale all 1) every size stays as laid out. Widths, left
     * and right margins and paddings and text sizes follow xscale; heights, top and bottom margins
     * and paddings follow yscale. MATCH_PARENT and WRAP_CONTENT are kept. Run it once per view.
     *
     * @param size          scale the layout width and height
     * @param marginPadding scale margins and paddings
     * @param text          scale the text size of text views
     */
    public static void scaleToFit(float scale, float dipScale, float xscale, float yscale, View view,
                                  boolean size, boolean marginPadding, boolean text) {
        float fx = xscale / dipScale;
        float fy = yscale / dipScale;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            if (size) {
                if (lp.width > 0) {
                    lp.width = Math.round(lp.width * fx);
                }
                if (lp.height > 0) {
                    lp.height = Math.round(lp.height * fy);
                }
            }
            if (marginPadding && lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                m.setMargins(Math.round(m.leftMargin * fx), Math.round(m.topMargin * fy),
                        Math.round(m.rightMargin * fx), Math.round(m.bottomMargin * fy));
            }
            view.setLayoutParams(lp);
        }
        if (marginPadding) {
            view.setPadding(Math.round(view.getPaddingLeft() * fx), Math.round(view.getPaddingTop() * fy),
                    Math.round(view.getPaddingRight() * fx), Math.round(view.getPaddingBottom() * fy));
        }
        if (text && view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * fx);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scaleToFit(scale, dipScale, xscale, yscale, group.getChildAt(i), size, marginPadding, text);
            }
        }
    }
}
