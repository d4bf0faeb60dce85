/*
 * Tests the channel, category, programme and date lists that the page fills through
 * sendChannelList and that the user drives by click and long press. Each test starts a fresh
 * activity in start. channels and guide build the JSON the activity parses: live true for
 * channels, false for the programme guide. The row helpers turn an adapter position into the view
 * on screen. Results show as checked and first-visible positions, the empty view, toasts and the
 * last script run in the page.
 */
package live.fujitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import b00li.widget.CustomListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The menu lists as the page fills them and the user picks from them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ListJobsTest {
    private FujiTVActivity _activity;

    @Before
    public void start() {
        _activity = Host.start();
    }

    /** 30 channels; categories: favourites, "News" from 0, "Sport" from 15. */
    private static String channels(int currentIndex) {
        JSONArray chnls = new JSONArray();
        // Channels 0-14 get category 1 and 15-29 category 2, which matches the cats start values 0
        // and 15; channel numbers run from 101.
        for (int i = 0; i < 30; i++) {
            chnls.add(new JSONObject().fluentPut("no", "" + (101 + i)).fluentPut("name", "Ch" + i)
                    .fluentPut("index", i).fluentPut("live_cat_index", i < 15 ? 1 : 2)
                    .fluentPut("thumbnail", "").fluentPut("playpath", "live/ch" + i));
        }
        JSONArray cats = new JSONArray();
        // Category 0 has an empty name and is the favourites entry; its row shows its first child
        // and hides the text child.
        cats.add(new JSONObject().fluentPut("name", "").fluentPut("start", 0));
        cats.add(new JSONObject().fluentPut("name", "News").fluentPut("start", 0));
        cats.add(new JSONObject().fluentPut("name", "Sport").fluentPut("start", 15));
        return new JSONObject().fluentPut("live", true).fluentPut("currentIndex", currentIndex)
                .fluentPut("chnls", chnls).fluentPut("cats", cats).toJSONString();
    }

    /** 30 programmes over two dates (rows 0-14, 15-29); row 20 is on now, rows from 21 are upcoming. */
    private static String guide() {
        JSONArray epgs = new JSONArray();
        for (int i = 0; i < 30; i++) {
            // Rows 2i and 2i+1 share the hour label i; epg_type is 0 from row 21, the upcoming
            // rows, and is_current_epg is true only for row 20.
            epgs.add(new JSONObject().fluentPut("time_text", i / 2 + ":00").fluentPut("epg_type_text", "")
                    .fluentPut("name", "Show" + i).fluentPut("index", i).fluentPut("epg_type", i > 20 ? 0 : 1)
                    .fluentPut("date_index", i < 15 ? 0 : 1).fluentPut("is_current_epg", i == 20));
        }
        JSONArray dates = new JSONArray();
        for (int d = 0; d < 2; d++) {
            // epg_index is each date's first row, 0 or 15, and dayIndex 3 or 4 picks the weekday
            // name from week_list.
            dates.add(new JSONObject().fluentPut("dayText", "x").fluentPut("monthText", "5")
                    .fluentPut("dateText", "" + (10 + d)).fluentPut("index", d)
                    .fluentPut("epg_index", d * 15).fluentPut("dayIndex", 3 + d));
        }
        // live false sends this payload to the programme and date lists instead of the channel
        // lists.
        return new JSONObject().fluentPut("live", false).fluentPut("currentIndex", -1)
                .fluentPut("chnls", epgs).fluentPut("dates", dates).toJSONString();
    }

    private CustomListView list(int id) {
        return (CustomListView) _activity.findViewById(id);
    }

    private View row(CustomListView list, int pos) {
        // getChildAt counts only attached views, so the position is offset by the first visible
        // one; a position off screen gives null.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private void click(CustomListView list, int pos) {
        // performItemClick runs the list's item click listener, and the second of idle lets posted
        // work such as page scripts run.
        list.performItemClick(row(list, pos), pos, pos);
        Host.idle(1);
    }

    private void longPress(CustomListView list, int pos) {
        // Calls the registered long-click listener directly, with the position passed as both
        // position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, pos);
        Host.idle(1);
    }

    private String text(CustomListView list, int pos, int child) {
        // child picks a TextView in the row: 1 is the name in a channel row, and 0 and 1 are the
        // weekday and date in a date row.
        return ((TextView) ((ViewGroup) row(list, pos)).getChildAt(child)).getText().toString();
    }

    @Test
    public void channelGuideFillsCategoriesAndChannels() {
        CustomListView cats = list(R.id.channelCatsList);
        CustomListView chnls = list(R.id.channelList);
        _activity.sendChannelList(channels(17));
        Host.idle(1);

        assertEquals(3, cats.getAdapter().getCount());
        assertEquals(30, chnls.getAdapter().getCount());
        ViewGroup fav = (ViewGroup) row(cats, 0);
        assertEquals(View.VISIBLE, fav.getChildAt(0).getVisibility());
        assertEquals(View.GONE, fav.getChildAt(1).getVisibility());
        assertEquals("Sport", text(cats, 2, 1));
        // currentIndex 17 checks channel 17, and since 17 is past Sport's start of 15, Sport at
        // position 2 is checked too.
        assertEquals(17, chnls.getCheckedItemPosition());
        assertEquals(2, cats.getCheckedItemPosition());
        assertEquals("Ch17", text(chnls, 17, 1));

        // A truncated payload leaves both the list and its checked row as they were.
        _activity.sendChannelList("{\"live\":true,\"chnls\":[");
        Host.idle(1);
        assertEquals(30, chnls.getAdapter().getCount());
        assertEquals(17, chnls.getCheckedItemPosition());
    }

    @Test
    public void programmeGuideFillsEpgAndDatesAndChecksCurrent() {
        CustomListView epg = list(R.id.epgList);
        CustomListView dates = list(R.id.dateList);
        _activity.sendChannelList(channels(3));
        _activity.sendChannelList(guide());
        Host.idle(1);

        assertEquals(30, epg.getAdapter().getCount());
        assertEquals(2, dates.getAdapter().getCount());
        String[] weeks = _activity.getResources().getStringArray(R.array.week_list);
        // The first date's dayIndex 3 gives week_list[3]; the second's monthText 5 and dateText 11
        // join as 5/11.
        assertEquals(weeks[3], text(dates, 0, 0));
        assertEquals("5/11", text(dates, 1, 1));
        // Row 20 carries is_current_epg and lies past the second date's first row, 15, so date 1
        // is checked.
        assertEquals(20, epg.getCheckedItemPosition());
        assertEquals(1, dates.getCheckedItemPosition());
    }

    @Test
    public void channelClickPlaysAndCategoryClickJumpsOrShowsFavourites() {
        CustomListView cats = list(R.id.channelCatsList);
        CustomListView chnls = list(R.id.channelList);
        _activity.sendChannelList(channels(-1));
        Host.idle(1);

        click(chnls, 3);
        // A channel click runs playByIndex with true for live and the channel index, and checks
        // that channel's category, News at 1.
        assertEquals("playByIndex(true,3, true)", Host.lastScript(_activity));
        assertEquals(1, cats.getCheckedItemPosition());

        click(cats, 2);
        // Clicking Sport scrolls the channel list to Sport's start, row 15.
        assertEquals(15, chnls.getFirstVisiblePosition());

        click(cats, 0);
        // Favourites start empty, so the adapter holds no rows and the placeholder empty view
        // shows.
        assertEquals(0, chnls.getAdapter().getCount());
        TextView empty = (TextView) chnls.getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(_activity.getString(R.string.favorite_channel_placeholder), empty.getText().toString());
    }

    @Test
    public void longPressKeepsFavouriteWhichPlaysFromFavouritesView() {
        CustomListView cats = list(R.id.channelCatsList);
        CustomListView chnls = list(R.id.channelList);
        _activity.sendChannelList(channels(-1));
        Host.idle(1);

        longPress(chnls, 5);
        // A long press adds the channel to favourites, toasts its name and shows the row's third
        // child as a mark.
        assertEquals(_activity.getString(R.string.favorite_channel_success, "Ch5"), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, ((ViewGroup) row(chnls, 5)).getChildAt(2).getVisibility());

        click(cats, 0);
        assertEquals(1, chnls.getAdapter().getCount());
        assertEquals("Ch5", text(chnls, 0, 1));
        click(chnls, 0);
        // In the favourites view, position 0 still plays by the channel's own index, 5.
        assertEquals("playByIndex(true,5, true)", Host.lastScript(_activity));

        longPress(chnls, 0);
        // A second long press removes the favourite and empties the view at once; back in News,
        // row 5 has lost its mark.
        assertEquals(_activity.getString(R.string.favorite_channel_cancel_success, "Ch5"),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, chnls.getEmptyView().getVisibility());
        click(cats, 1);
        assertEquals(View.GONE, ((ViewGroup) row(chnls, 5)).getChildAt(2).getVisibility());
    }

    @Test
    public void epgClickPlaysRecordedRowsOnlyAndDateClickScrolls() {
        CustomListView epg = list(R.id.epgList);
        CustomListView dates = list(R.id.dateList);
        _activity.sendChannelList(guide());
        Host.idle(1);

        click(dates, 1);
        // Date 1 scrolls the guide to its epg_index, 15.
        assertEquals(15, epg.getFirstVisiblePosition());

        click(epg, 16);
        // A programme click passes false for live plus the row index, and checks that row.
        assertEquals("playByIndex(false,16, false)", Host.lastScript(_activity));
        assertEquals(16, epg.getCheckedItemPosition());

        click(epg, 22);
        // Row 22 is upcoming, so it runs no script, and the last script is still row 16's.
        assertEquals("playByIndex(false,16, false)", Host.lastScript(_activity));
    }
}
