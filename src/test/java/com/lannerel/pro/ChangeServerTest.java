package com.lannerel.pro;

import static com.lannerel.pro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import com.lannerel.pro.activity.*;
import com.lannerel.pro.util.FileUtils;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ChangeServerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        startServer();
        connectNetwork(true);
    }

    @Test
    public void connectSavesTheServerAndItsListThenOpensMain() throws Exception {
        ChangeServer changeServer = Robolectric.buildActivity(ChangeServer.class).setup().get();
        // The field starts out filled with SERVER, so Next below connects to it without typing.
        assertEquals(SERVER, ((EditText) changeServer.findViewById(R.id.ServerUrl)).getText().toString());
        idle();
        View bar = changeServer.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        int[] barTop = new int[2], fieldTop = new int[2];
        bar.getLocationInWindow(barTop);
        changeServer.findViewById(R.id.ServerUrl).getLocationInWindow(fieldTop);
        // A layout check: the field's top must not sit above the bottom of the action bar
        // container, so the field is not drawn under the bar.
        assertTrue("the URL field lies under the action bar", fieldTop[1] >= barTop[1] + bar.getHeight());
        // Next is the button's click handler, called here with a null View.
        changeServer.Next(null);
        waitFor(changeServer::isFinishing);

        // org.json writes "/" as "\/", so the replace lets the stored text be compared with a
        // plain URL.
        assertEquals("[\"" + SERVER + "\"]", prefs.getString("ServerListData", "").replace("\\/", "/"));
        assertEquals(SERVER, prefs.getString("MediaServerUrl", ""));
        // The served sample list holds four channels.
        assertEquals(4, new JSONArray(prefs.getString("MediaListData", "[]")).length());
        String saved = FileUtils.readFile(FileUtils.getStorageDir(app) + "/ServerListData.txt");
        assertEquals(SERVER, new JSONArray(saved).getString(0));
        nextIntent(changeServer, Main.class);
    }

    @Test
    public void badAddressNoNetworkUnreachableServerAndBadListAreRefused() throws Exception {
        connect("http://localhost:8090");
        // The bad address is refused with a dialog checked right away, with no wait for a request.
        assertEquals(app.getString(R.string.changeserver_invalid_Title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        connectNetwork(false);
        connect(SERVER);
        // With the network off the toast is checked at once, so it comes before any request is
        // made.
        assertEquals(app.getString(R.string.changeserver_internet_connection_Error), ShadowToast.getTextOfLatestToast());
        connectNetwork(true);

        ChangeServer unreachable = connect("https://127.0.0.1:8099");
        // The unreachable-server toast comes after a background fetch, hence the wait; the screen
        // must stay open.
        waitForToast(R.string.changeserver_invalid_MediaServer);
        assertFalse(unreachable.isFinishing());

        // This path serves HTML instead of a channel list, so the fetch succeeds but the list is
        // rejected.
        serve("bad/list.txt", "<html>no list</html>");
        ChangeServer badList = connect(SERVER + "/bad");
        waitForToast(R.string.changeserver_invalid_MediaList);
        assertFalse(badList.isFinishing());
        // None of the failed attempts may store MediaServerUrl; each test starts with empty prefs.
        assertFalse(prefs.contains("MediaServerUrl"));
    }

    @Test
    public void savedServersCanBeConnectedOrRemoved() throws Exception {
        String other = SERVER + "/other";
        // Two saved servers are written before the screen is built, so its list shows both.
        prefs.edit().putString("ServerListData", new JSONArray().put(other).put(SERVER).toString()).commit();
        ChangeServer changeServer = Robolectric.buildActivity(ChangeServer.class).setup().get();
        ListView servers = changeServer.findViewById(R.id.ServerList);
        assertEquals(2, servers.getAdapter().getCount());

        shadowOf(servers).performItemClick(0);
        // Item 1 of the row's dialog leads to removal, and the positive button confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[\"" + SERVER + "\"]", prefs.getString("ServerListData", "").replace("\\/", "/"));
        assertEquals(SERVER, new JSONArray(FileUtils.readFile(FileUtils.getStorageDir(app) + "/ServerListData.txt")).getString(0));
        // After removal the screen restarts itself with an intent for its own class.
        nextIntent(changeServer, ChangeServer.class);

        changeServer = Robolectric.buildActivity(ChangeServer.class).setup().get();
        shadowOf((ListView) changeServer.findViewById(R.id.ServerList)).performItemClick(0);
        // Item 0 connects to the row's server, now SERVER, the only one left.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(changeServer::isFinishing);
        assertEquals(SERVER, prefs.getString("MediaServerUrl", ""));
    }

    @Test
    public void aLinkFillsTheAddressAndOffersConnect() {
        // The network is off, so Connect on the offered link ends in the connection-error toast
        // rather than a real request.
        connectNetwork(false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lannerel://tv.example.org/list"));
        // The lannerel scheme must resolve to an activity, which means it is declared in the
        // manifest.
        assertNotNull(app.getPackageManager().resolveActivity(link, 0));

        ChangeServer changeServer = Robolectric.buildActivity(ChangeServer.class, link).setup().get();
        // The lannerel scheme becomes http while the host and path stay the same.
        assertEquals("http://tv.example.org/list", ((EditText) changeServer.findViewById(R.id.ServerUrl)).getText().toString());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("http://tv.example.org/list", shadowOf(offer).getTitle());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.changeserver_internet_connection_Error);
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        ChangeServer changeServer = Robolectric.buildActivity(ChangeServer.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed and only shows the exit hint; the process stays alive.
        assertTrue(changeServer.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(app.getString(R.string.main_exit_Message), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Pressed again at once, well inside the two-second window, so the process is killed.
        changeServer.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
