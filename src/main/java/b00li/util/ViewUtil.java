package b00li.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** View helpers. */
public class ViewUtil {
    /**
     * After a language change (LocaleManager.setNewLocale), every text view under the view that
     * shows a string resource of the previous language, as text or hint, shows it in the new one.
     * A TextView does not keep the resource id of its text, so the text is looked up among the
     * app's strings (R.string) in the previous language; other texts are left alone.
     */
    public static void updateTextViewRecursion(View view) {
        _update(view, _previousStrings(view.getContext()));
    }

    private static void _update(View view, Map<String, Integer> ids) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            Integer id = ids.get(tv.getText().toString());
            if (id != null) {
                tv.setText(id);
            }
            id = tv.getHint() == null ? null : ids.get(tv.getHint().toString());
            if (id != null) {
                tv.setHint(id);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                _update(group.getChildAt(i), ids);
            }
        }
    }

    /** Text to resource id of every app string in the previous language. */
    private static Map<String, Integer> _previousStrings(Context ctx) {
        Configuration config = new Configuration(ctx.getResources().getConfiguration());
        config.setLocale(LocaleManager._previous);
        Resources res = ctx.createConfigurationContext(config).getResources();
        Map<String, Integer> ids = new HashMap<>();
        try {
            for (Field f : Class.forName(ctx.getPackageName() + ".R$string").getFields()) {
                int id = f.getInt(null);
                String text = res.getString(id);
                if (!text.isEmpty() && !ids.containsKey(text)) {
                    ids.put(text, id);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return ids;
    }
}
