/*
 * Robolectric tests of a cold start on a 1280x720 landscape screen. The first launches through
 * Host.start and checks that the menu, player and licence panel are visible, that the web view
 * loaded the bundled main.html with the activity as its P2PSVideo script bridge, and that a login
 * dialog with a sign-up button is up for a new user. The second opens StorageEngine's writable
 * database and reads the favorite_live schema; the tests share no state.
 */
package live.fujitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;

import b00li.db.StorageEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AppStartTest {
    @Test
    public void launchShowsMainScreenPageAndLoginForNewUser() {
        FujiTVActivity activity = Host.start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.licencePannelWrapper).getVisibility());

        WebView page = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/main.html", shadowOf(page).getLastLoadedUrl());
        // assertSame shows that the bridge object is the activity itself, so page scripts that
        // call P2PSVideo reach the activity's public methods.
        assertSame(activity, shadowOf(page).getJavascriptInterface("P2PSVideo"));

        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertNotNull(login.findViewById(R.id.buttonSignup));
    }

    @Test
    public void storageEngineCreatesFavoriteTable() {
        SQLiteDatabase db = new StorageEngine(RuntimeEnvironment.getApplication()).getWritableDatabase();
        List<String> columns = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(favorite_live)", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        assertEquals(Arrays.asList("ID", "NAME", "INDEX", "THUMBNAIL", "LIVE_CAT_INDEX"), columns);
    }
}
