/*
 * Shared helpers for the Robolectric tests: a local HTTP server process on port 8090 serving a
 * temporary folder, single files written into or removed from that folder, simulated network and
 * permission state, polling of the main looper, and shortcuts that reach Main through
 * ChangeServer. The server process is started once per JVM and ended by a shutdown hook, while
 * each startServer call copies the sample folder again so every test begins from the same files;
 * serve then changes single files for one test. Because some results need real time as well as
 * looper turns, waitFor alternates idling the main looper with short sleeps until a condition
 * holds or 10 seconds pass.
 */
package com.lannerel.pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.lannerel.pro.activity.*;

import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** The server stand-in on 127.0.0.1:8090 over a copy of its sample folder, and device set-up. */
public final class TestSupport {
    public static final String SERVER = "http://127.0.0.1:8090";
    /**
     * Resolved against the working directory, so tests must run from the directory that contains
     * stubs/.
     */
    private static final Path SAMPLE = Paths.get("stubs/server/sample").toAbsolutePath();
    /**
     * Null until the first startServer; every later call and serve() use this folder.
     */
    private static Path root;

    /** Starts the server once; every call puts the sample files back. */
    public static synchronized void startServer() throws Exception {
        // The method is synchronized, so concurrent first calls still start only one process.
        if (root == null) {
            root = Files.createTempDirectory("media-server");
            // Launches MediaServer.java as a single-file source program, with the port and folder
            // as arguments, and discards its output.
            Process server = new ProcessBuilder("java", "stubs/server/MediaServer.java", "8090", root.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Copied before polling, so the first request already finds the files.
            copySample();
            // At most about 200 tries at 50 ms, about 10 seconds, and it fails early if the
            // process has exited.
            for (int i = 0; !answers(); i++) {
                if (i > 200 || !server.isAlive()) throw new IllegalStateException("server stand-in did not start");
                Thread.sleep(50);
            }
        }
        // REPLACE_EXISTING restores changed and deleted sample files, but a file that serve added
        // outside the sample stays.
        copySample();
    }

    private static void copySample() throws IOException {
        try (Stream<Path> files = Files.walk(SAMPLE)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk lists a directory before its contents, so the parent exists before a
                // file is copied into it.
                Path target = root.resolve(SAMPLE.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static boolean answers() {
        // A successful connection means the server is listening; the socket is closed at once.
        try (Socket ignored = new Socket("127.0.0.1", 8090)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes a file that the server then serves; null text removes it. */
    public static void serve(String path, String text) throws IOException {
        // root is set only by startServer, so startServer must run before this.
        Path file = root.resolve(path);
        if (text == null) {
            // Files.delete throws if the file does not exist, so a file cannot be removed twice.
            Files.delete(file);
            return;
        }
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void connectNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; otherwise it reports a connected
        // Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    public static void grantPermissions() {
        // Grants only these two permissions, the ones that PermissionSettings asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds, giving worker threads time. */
    public static void waitFor(BooleanSupplier condition) {
        // Fixed 10000 ms deadline measured from the call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, so posted callbacks have run when the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that the given one started, created and shown as Android would. */
    public static void idle() {
        // Runs the tasks now queued on the main looper once; unlike waitFor it neither sleeps nor
        // repeats.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForToast(int text) {
        waitFor(() -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the next activity that from starts. */
    public static Intent waitForStart(Activity from) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes what it returns, so the result is kept from the same
        // poll.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** v1/ads.txt text: no update; AdsCount and both ad kinds as given, publisher "pub-1". */
    public static String adsTxt(int adsCount, boolean ads) {
        // updateStatus is false with an empty updateServer; SplashScreenTest replaces that exact
        // text to turn an update on.
        return "{\"updateStatus\":false,\"updateServer\":\"\",\"updateMessage\":\"\",\"AdsCount\":" + adsCount + ",\"AdMobPublisherId\":\"pub-1\","
                + "\"AdMobBannerAds\":" + ads + ",\"AdMobBannerAdUnitId\":\"banner-1\",\"AdMobInterstitialAds\":" + ads + ",\"AdMobInterstitialAdUnitId\":\"inter-1\"}";
    }

    /** Taps a button of the latest support AlertDialog. */
    public static void clickDialogButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles so the button's handlers have run before the caller checks their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, nextIntent(from, type)).setup().get();
    }

    public static Intent nextIntent(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with what was started, or null, when the next start is missing or of another
        // class; the intent is removed either way.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return intent;
    }

    /** ChangeServer with url typed in and Next pressed. */
    public static ChangeServer connect(String url) {
        ChangeServer changeServer = Robolectric.buildActivity(ChangeServer.class).setup().get();
        ((EditText) changeServer.findViewById(R.id.ServerUrl)).setText(url);
        // Next is called directly as the button handler, with no view.
        changeServer.Next(null);
        return changeServer;
    }

    /** Main as ChangeServer opens it after connecting to url. */
    public static Main openMain(String url) {
        ChangeServer changeServer = connect(url);
        // ChangeServer finishes after a successful connection; the Main it started is then built.
        waitFor(changeServer::isFinishing);
        Main main = next(changeServer, Main.class);
        idle();
        return main;
    }

    public static ListView mediaList(Main main) {
        return main.findViewById(R.id.MediaList);
    }

    public static List<String> names(Main main) {
        idle();
        ListView list = mediaList(main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter instead of being read from the list's children,
            // which exist only after layout.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.MediaName)).getText().toString());
        }
        return names;
    }

    public static void waitForNames(Main main, String... expected) {
        // Passes only when the names match exactly and in order.
        waitFor(() -> names(main).equals(Arrays.asList(expected)));
    }
}
