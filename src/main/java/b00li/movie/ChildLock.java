package b00li.movie;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The child-lock password, kept across starts in SharedPreferences. n names the store: below 0
 * the app's one default store, any other value a store of its own ("child_lock_<n>").
 */
public class ChildLock {
    private final SharedPreferences _prefs;

    public ChildLock(Context ctx, int n) {
        _prefs = ctx.getSharedPreferences(n < 0 ? "child_lock" : "child_lock_" + n, Context.MODE_PRIVATE);
    }

    public boolean hasPassword() {
        return !getPassword().isEmpty();
    }

    /** The password, "" without one. */
    public String getPassword() {
        return _prefs.getString("password", "");
    }

    /** An empty password clears the lock. */
    public void setPassword(String password) {
        if (password.isEmpty())
            _prefs.edit().remove("password").apply();
        else
            _prefs.edit().putString("password", password).apply();
    }

    /** Restricted items must ask for the password while one is set. */
    public boolean getShowChildLock() {
        return hasPassword();
    }

    /** True when text is the password; with no password set, passWhenNone is the answer. */
    public boolean validatePassword(String text, boolean passWhenNone) {
        if (!hasPassword())
            return passWhenNone;
        return text.equals(getPassword());
    }
}
