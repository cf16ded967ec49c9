/*
 * Robolectric tests for Main, the channel list screen, run against the local test server with the
 * network on. A cached list must show first and then give way to a fresh fetch. The tests also
 * cover how bad lists and unreachable servers are handled, search and category filters, and
 * favourites kept per server key in both prefs and a file. The rest cover the menu entries and how
 * back closes each open state before exiting on the second press.
 */
package com.lannerel.pro;

import static com.lannerel.pro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.*;
import android.widget.*;

import com.lannerel.pro.activity.*;
import com.lannerel.pro.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        startServer();
        connectNetwork(true);
    }

    @Test
    public void cachedListShowsOnceThenStartsAndRefreshFetchTheServer() throws Exception {
        Main main = openMain(SERVER);
        // The sample list holds these four channels in this order.
        assertEquals(List.of("News 24", "Sports Live", "World Cup", "Cup Camera 2"), names(main));

        // Takes the second line of the sample file as one channel's JSON, drops its trailing comma
        // and replaces "3" with "3|9". It is then served as a list with only that channel.
        String firstChannel = FileUtils.readFile("stubs/server/sample/list.txt").split("\n")[1].replaceAll(",$", "").replace("\"3\"", "\"3|9\"");
        serve("list.txt", "{\"Kanallar\":[" + firstChannel + "]}");
        // The restarted screen must drop the cached four channels in favour of the one-channel
        // list it fetches.
        Main restarted = Robolectric.buildActivity(Main.class).setup().get();
        waitForNames(restarted, "News 24");

        // Starting the server again brings back the full sample list before the refresh.
        startServer();
        restarted.onRefresh();
        waitForNames(restarted, "News 24", "Sports Live", "World Cup", "Cup Camera 2");
    }

    @Test
    public void badListGivesTheDialogAndUnreachableServerKeepsTheCachedList() throws Exception {
        openMain(SERVER);
        // A channel with only KanalNo makes the list invalid, which must bring up the
        // invalid-server dialog naming SERVER.
        serve("list.txt", "{\"Kanallar\":[{\"KanalNo\":\"1\"}]}");
        // The reset makes the wait below see only the dialog from the new screen.
        ShadowDialog.reset();
        Robolectric.buildActivity(Main.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.main_invalidserver_Message, SERVER),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        startServer();
        openMain(SERVER);
        // The saved server now points where nothing answers, so the screen must toast the
        // connection error and keep the four cached channels.
        prefs.edit().putString("MediaServerUrl", "http://127.0.0.1:8099").commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitForToast(R.string.main_server_connection_Error);
        assertEquals(4, names(main).size());
    }

    @Test
    public void searchBoxAndActionBarSearchFilterByName() {
        Main main = openMain(SERVER);
        ((EditText) main.findViewById(R.id.SearchBox)).setText("CUP");
        // The search box ignores case, so "CUP" finds both Cup channels.
        waitForNames(main, "World Cup", "Cup Camera 2");

        SearchView searchView = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_Search).getActionView();
        searchView.setQuery("news", false);
        waitForNames(main, "News 24");
    }

    @Test
    public void categoriesFilterTheListAndAllCategoriesResets() {
        Main main = openMain(SERVER);
        shadowOf(main).clickMenuItem(R.id.action_category);
        ListView categories = main.findViewById(R.id.CategoryList);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // Three categories, where row 0 is all categories.
        assertEquals(3, categories.getAdapter().getCount());

        // Row 2 holds the three sport channels; picking it also hides the category list.
        shadowOf(categories).performItemClick(2);
        waitForNames(main, "Sports Live", "World Cup", "Cup Camera 2");
        assertEquals(View.INVISIBLE, categories.getVisibility());

        shadowOf(main).clickMenuItem(R.id.action_category);
        shadowOf(categories).performItemClick(0);
        waitForNames(main, "News 24", "Sports Live", "World Cup", "Cup Camera 2");
    }

    @Test
    public void favouritesAreKeptPerServerAndShownInFavouritesMode() throws Exception {
        serve("other/list.txt", FileUtils.readFile("stubs/server/sample/list.txt"));
        Main main = openMain(SERVER);
        // A long press on row 1 opens a menu whose item 0 adds a favourite; the star on row 2 adds
        // one directly.
        mediaList(main).getChildAt(1).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        mediaList(main).getChildAt(2).findViewById(R.id.FavoriteButton).performClick();
        // Favourites are saved as a JSON array of channel numbers under
        // AppUtils.toStorageKey(SERVER), both in prefs and in a Favorites file.
        assertEquals("[\"2\",\"3\"]", prefs.getString(AppUtils.toStorageKey(SERVER), ""));
        assertEquals("[\"2\",\"3\"]", FileUtils.readFile(FileUtils.getStorageDir(app) + "/Favorites/" + AppUtils.toStorageKey(SERVER)));

        shadowOf(main).clickMenuItem(R.id.action_favorites);
        waitForNames(main, "Sports Live", "World Cup");
        // In favourites mode the star removes the channel, and the list updates.
        mediaList(main).getChildAt(0).findViewById(R.id.FavoriteButton).performClick();
        waitForNames(main, "World Cup");

        Main other = openMain(SERVER + "/other");
        shadowOf(other).clickMenuItem(R.id.action_favorites);
        // The other server has its own key, so its favourites view is empty.
        waitForNames(other);

        prefs.edit().putString("MediaServerUrl", SERVER).commit();
        Main first = Robolectric.buildActivity(Main.class).setup().get();
        // The test waits for the full list before switching mode, so the favourites filter runs on
        // loaded channels.
        waitFor(() -> names(first).size() == 4);
        shadowOf(first).clickMenuItem(R.id.action_favorites);
        waitForNames(first, "World Cup");
    }

    @Test
    public void menuOpensEachScreenAndChangeServerClearsTheCachedList() {
        Main main = openMain(SERVER);
        Menu menu = shadowOf(main).getOptionsMenu();
        // The Market entry is hidden until AdMobBannerAds is set, as the end of this test shows.
        assertNull(menu.findItem(R.id.action_market));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        nextIntent(main, Settings.class);
        shadowOf(main).clickMenuItem(R.id.action_records);
        nextIntent(main, Downloads.class);
        shadowOf(main).clickMenuItem(R.id.action_sleepmode);
        assertNotNull(((AlertDialog) ShadowDialog.getLatestDialog()).getListView());
        // 93 and 92 are KEYCODE_PAGE_DOWN and KEYCODE_PAGE_UP, and Main must consume both.
        assertTrue(main.onKeyDown(93, new KeyEvent(KeyEvent.ACTION_DOWN, 93)));
        assertTrue(main.onKeyDown(92, new KeyEvent(KeyEvent.ACTION_DOWN, 92)));

        // Change server clears MediaListData to "[]", finishes Main and opens ChangeServer.
        shadowOf(main).clickMenuItem(R.id.action_changeserver);
        assertEquals("[]", prefs.getString("MediaListData", ""));
        assertTrue(main.isFinishing());
        nextIntent(main, ChangeServer.class);

        prefs.edit().putBoolean("AdMobBannerAds", true).commit();
        Main free = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(free).clickMenuItem(R.id.action_market);
        nextIntent(free, Market.class);
    }

    @Test
    public void backUnwindsCategoriesSearchAndFiltersThenExitsOnTheSecondPress() {
        Main main = openMain(SERVER);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(main).clickMenuItem(R.id.action_category);
        // Back first closes an open category list.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.CategoryList).getVisibility());

        EditText searchBox = main.findViewById(R.id.SearchBox);
        searchBox.setText("news");
        // Next it clears a search box that has text.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("", searchBox.getText().toString());

        shadowOf(main).clickMenuItem(R.id.action_favorites);
        waitForNames(main);
        // Next it leaves favourites mode, which brings back all four channels.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        waitForNames(main, "News 24", "Sports Live", "World Cup", "Cup Camera 2");

        // Only when nothing is open does back show the exit hint, and a second press kills the
        // process.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(app.getString(R.string.main_exit_Message), ShadowToast.getTextOfLatestToast());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
