/*
 * Checks what tapping a row of Main's media list starts and how the three player types play a URL,
 * against the local media server, which is reset from its sample before each test with the network
 * marked connected. The test names tie the first four rows of the sample list to a direct channel,
 * a page with one link, a page with several links and a link index. Only the direct row is read
 * straight after the tap; the others need a server fetch and are waited for. The player tests
 * build each player from a play() intent and read VideoView fields or ShadowMediaPlayer state to
 * see the URL, headers and user agent it actually used.
 */
package com.lannerel.pro;

import static com.lannerel.pro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.*;

import com.lannerel.pro.activity.*;
import com.lannerel.pro.playertype.*;
import com.lannerel.pro.util.HttpClient;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String MEDIA = SERVER + "/media/";

    @Before
    public void setUp() throws Exception {
        startServer();
        connectNetwork(true);
    }

    private Main tap(int row) {
        // Reaches Main through ChangeServer connected to the local server, so the list shows the
        // sample data.
        Main main = openMain(SERVER);
        shadowOf(mediaList(main)).performItemClick(row);
        return main;
    }

    private Intent waitForService() {
        Intent[] started = new Intent[1];
        // getNextStartedService removes the intent it returns, so the polled value is kept in the
        // array rather than fetched a second time.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        return started[0];
    }

    @Test
    public void directChannelPlaysItsUrlInTheMainPlayer() {
        // No waiting: a direct channel starts MainPlayer during the click itself, with no page
        // fetch.
        Intent player = nextIntent(tap(0), MainPlayer.class);
        assertEquals(SERVER + "/media/news24.m3u8", player.getStringExtra("Url"));
        // PlayerControl travels as the string "true", not as a boolean.
        assertEquals("true", player.getStringExtra("PlayerControl"));
    }

    @Test
    public void patternChannelWithOneLinkPlaysItWithItsHeaders() {
        tap(1);
        Intent player = waitForService();
        assertEquals(PopupPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(MEDIA + "sports.m3u8", player.getStringExtra("Url"));
        // Headers arrive as a JSON object string and UserAgent as a plain string, both taken from
        // the channel data.
        assertEquals("{\"Referer\":\"http://127.0.0.1:8090/\"}", player.getStringExtra("Headers"));
        assertEquals("LannerelPlayer/1.0", player.getStringExtra("UserAgent"));
    }

    @Test
    public void severalLinksOpenLinksWhoseTapPlaysThatLink() throws Exception {
        Intent links = waitForStart(tap(2));
        assertEquals(Links.class.getName(), links.getComponent().getClassName());
        // LinkList is compared as the text of a JSON array, so the order of the links matters.
        assertEquals(new JSONArray().put(MEDIA + "cup-cam1.m3u8").put(MEDIA + "cup-cam2.m3u8").put(MEDIA + "cup-cam3.m3u8").toString(),
                links.getStringExtra("LinkList"));

        Links linkScreen = Robolectric.buildActivity(Links.class, links).setup().get();
        ListView list = linkScreen.findViewById(R.id.linkList);
        // Rows are labelled by position counting from 1, so index 2 reads "Link 3".
        assertEquals("Link 3", list.getAdapter().getItem(2));
        shadowOf(list).performItemClick(2);
        // Read at once: choosing a link in Links starts BackgroundPlayer during the click.
        Intent player = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(MEDIA + "cup-cam3.m3u8", player.getStringExtra("Url"));
    }

    @Test
    public void linkIndexPicksThatLinkAndMissingLinksOrPagesGiveAToast() throws Exception {
        Main main = tap(3);
        Intent player = waitForStart(main);
        assertEquals(MainPlayer.class.getName(), player.getComponent().getClassName());
        // The link index chooses the second of the page's three links.
        assertEquals(MEDIA + "cup-cam2.m3u8", player.getStringExtra("Url"));

        // The same tap on a page with no links ends in the update-failed toast, and on a deleted
        // page (null) in the server-connection toast; startServer restores the page for the next
        // test.
        serve("pages/several.html", "<html>nothing today</html>");
        shadowOf(mediaList(main)).performItemClick(3);
        waitForToast(R.string.main_update_Failed);

        serve("pages/several.html", null);
        shadowOf(mediaList(main)).performItemClick(3);
        waitForToast(R.string.main_server_connection_Error);
    }

    @Test
    public void aTapWhileThePopupPlayerRunsStopsItAndNoNetworkGivesAToast() {
        Main main = openMain(SERVER);
        ActivityManager.RunningServiceInfo popup = new ActivityManager.RunningServiceInfo();
        popup.service = new ComponentName(app, PopupPlayer.class);
        // With PopupPlayer reported as running, the tap stops it and shows a toast instead of
        // starting anything.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(popup));
        shadowOf(mediaList(main)).performItemClick(0);
        assertEquals(PopupPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.standoutplayer_Shutdown), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        connectNetwork(false);
        // Runs looper tasks due in the next 3 seconds before the offline tap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        shadowOf(mediaList(main)).performItemClick(0);
        assertEquals(app.getString(R.string.main_internet_connection_Error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static Intent play(Class<?> player, String url, String control) {
        // One intent shape for all players: the URL, a name, the control flag as a string, a JSON
        // header object and a user agent.
        return new Intent(RuntimeEnvironment.getApplication(), player).putExtra("Url", url).putExtra("MediaName", "News 24")
                .putExtra("PlayerControl", control).putExtra("Headers", "{\"Referer\":\"http://127.0.0.1:8090/\"}").putExtra("UserAgent", "UA/1");
    }

    private static void assertPlays(VideoView video, String url) {
        // VideoView keeps the URI and headers it was given in the private fields mUri and
        // mHeaders, read here by reflection; the expected map comes from HttpClient.toHeaderMap
        // with the same JSON and agent that play() sends.
        assertEquals(Uri.parse(url), ReflectionHelpers.getField(video, "mUri"));
        assertEquals(HttpClient.toHeaderMap("{\"Referer\":\"http://127.0.0.1:8090/\"}", "UA/1"), ReflectionHelpers.getField(video, "mHeaders"));
    }

    @Test
    public void mainPlayerPlaysFullScreenWithControlsAndClosesOnAnError() {
        // Committed before the build, so MainPlayer reads it during setup and asks for sensor
        // landscape.
        app.getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putBoolean("SENSOR_LANDSCAPE", true).commit();
        MainPlayer player = Robolectric.buildActivity(MainPlayer.class, play(MainPlayer.class, MEDIA + "news24.m3u8", "true")).setup().get();
        // The VideoView is the first child of the content frame.
        VideoView video = (VideoView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertPlays(video, MEDIA + "news24.m3u8");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        assertEquals("News 24", player.getTitle().toString());
        // A media controller is attached because PlayerControl is "true".
        assertNotNull(ReflectionHelpers.getField(video, "mMediaController"));

        // Calls the error listener VideoView holds, as playback would on a failure; the player
        // must then finish and show the error toast.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertTrue(player.isFinishing());
        assertEquals(app.getString(R.string.player_Error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupPlayerFloatsAWindowOnlyWhenAllowedAndRemovesItOnStop() {
        // Without overlay permission the service must stop itself with a toast rather than add a
        // window.
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<PopupPlayer> refused = Robolectric.buildService(PopupPlayer.class, play(PopupPlayer.class, MEDIA + "sports.m3u8", "true")).create().startCommand(0, 1);
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        assertEquals(app.getString(R.string.player_NoOverlay), ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<PopupPlayer> popup = Robolectric.buildService(PopupPlayer.class, play(PopupPlayer.class, MEDIA + "sports.m3u8", "true")).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        // With permission the VideoView is the first view added to the window manager.
        VideoView video = (VideoView) windows.getViews().get(0);
        assertPlays(video, MEDIA + "sports.m3u8");
        // Destroying the service must remove the window again.
        popup.destroy();
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void backgroundPlayerPlaysTheSoundWithItsHeadersAndReleasesIt() {
        Uri uri = Uri.parse(MEDIA + "radio.mp3");
        DataSource source = DataSource.toDataSource(app, uri, HttpClient.toHeaderMap("{\"Referer\":\"http://127.0.0.1:8090/\"}", "UA/1"));
        // ShadowMediaPlayer plays only sources registered here; MediaInfo(1000, 0) gives a 1000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(1000, 0));
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // The create listener captures the shadow of the player the service makes, which the test
        // cannot otherwise reach.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0] = shadow);

        ServiceController<BackgroundPlayer> background = Robolectric.buildService(BackgroundPlayer.class, play(BackgroundPlayer.class, uri.toString(), "false")).create().startCommand(0, 1);
        idle();
        assertEquals(source, created[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, created[0].getState());
        background.destroy();
        // END after destroy shows the service released its player.
        assertEquals(ShadowMediaPlayer.State.END, created[0].getState());

        // none.mp3 has no registered media info, so the player cannot prepare it and the service
        // must stop itself with the error toast.
        ServiceController<BackgroundPlayer> unplayable = Robolectric.buildService(BackgroundPlayer.class, play(BackgroundPlayer.class, MEDIA + "none.mp3", "false")).create().startCommand(0, 1);
        assertTrue(shadowOf(unplayable.get()).isStoppedBySelf());
        assertEquals(app.getString(R.string.player_Error), ShadowToast.getTextOfLatestToast());
    }
}
