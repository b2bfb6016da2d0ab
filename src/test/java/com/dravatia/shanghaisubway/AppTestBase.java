/*
 * Gives each test a fresh copy of the served web root in a temporary folder, serves it over plain
 * HTTP on the map download URL's port and over TLS through a local proxy named by the https.proxy
 * system properties, and closes all three servers after the test. The TLS context is built once
 * per JVM and installed as the default HTTPS socket factory, so the app's own HttpsURLConnection
 * calls accept its certificate. Subclasses then edit files under served, put maps into mapDir, and
 * call launch or openStation. The remaining helpers drive the main looper and deliver menu
 * choices, dialog clicks and touches the way the framework would.
 */
package com.dravatia.shanghaisubway;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import mapserver.MapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the server stand-in on a copy of stubs/server/www (so a test may change what it serves):
 * on the map URL's port, and over TLS behind the JVM's HTTPS proxy, trusted through a certificate
 * of its own. Starts the app as a launcher does.
 */
public abstract class AppTestBase {

    /**
     * The rule makes a new folder before each test and deletes it afterwards, so files a test
     * deletes or rewrites under served never reach the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected final Context context = RuntimeEnvironment.getApplication();
    protected Path served;
    /**
     * The directory on emulated external storage where the app keeps its maps; putOnStorage fills
     * it and tests check file lengths in it.
     */
    protected File mapDir;
    /**
     * Set only by openStation, and null in tests that don't call it.
     */
    protected Button balloonButton;
    protected Intent stationIntent;
    /**
     * Static, so the certificate is made once per JVM and shared by every test's TLS server,
     * although the servers themselves restart for each test.
     */
    private static SSLContext tls;
    private HttpServer server;
    private HttpsServer updateServer;
    /**
     * The socket that the https.proxyHost and https.proxyPort properties point HTTPS traffic to;
     * it forwards to updateServer's port.
     */
    private ServerSocket proxy;

    @Before
    public void startServer() throws Exception {
        served = tmp.newFolder("www").toPath();
        Path source = Paths.get("stubs/server/www");
        // Files.walk visits a directory before its contents, so createDirectories always runs
        // before the copies that need it. The root itself relativizes to an empty path and
        // resolves to served.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = served.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Reading the port from the app's own map URL lets that URL reach this server unchanged.
        URI url = URI.create(context.getString(R.string.map_download_url_ja));
        server = MapServer.start(served, url.getPort());
        // Later tests reuse the context stored by the first one.
        if (tls == null) {
            tls = MapServer.selfSigned(Files.createTempDirectory("tls"), "updates.example");
        }
        // This is a JVM-wide default, so it covers every HTTPS connection opened afterwards,
        // including the app's.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        updateServer = MapServer.startTls(served, tls);
        proxy = MapServer.startProxy(updateServer.getAddress().getPort());
        // These properties are JVM-wide; each startServer overwrites them with the new proxy's
        // port.
        System.setProperty("https.proxyHost", url.getHost());
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        // The path resource is appended by string concatenation, so it has to begin with a
        // separator to name a subdirectory.
        mapDir = new File(Environment.getExternalStorageDirectory()
                + context.getString(R.string.map_file_path));
    }

    @After
    public void stopServer() throws IOException {
        // A delay of 0 stops the server without waiting for exchanges that are still running.
        server.stop(0);
        updateServer.stop(0);
        proxy.close();
    }

    /** Starts the activity that the manifest gives as MAIN/LAUNCHER. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch() throws ClassNotFoundException {
        // Restricting the intent to this package means only the app's own launcher activity can
        // resolve.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // If no activity matches, info is null and the next line throws.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The unchecked cast is never checked here; a caller who expects the wrong type gets a
        // ClassCastException at its own assignment.
        Class<T> activityClass = (Class<T>) Class.forName(info.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so views and
        // dialogs from onCreate exist on return.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Copies a served file onto external storage, as a finished download would leave it. */
    protected File putOnStorage(String name) throws IOException {
        mapDir.mkdirs();
        File file = new File(mapDir, name);
        // Throws if served has no file of that name.
        Files.copy(served.resolve(name), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    protected static void waitForIdle() {
        // Runs what is already queued on the main looper. Work on other threads is not waited for,
        // which is why waitFor polls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A ten-second limit; after it the final assertion fails the test instead of letting it
        // hang.
        long deadline = System.currentTimeMillis() + 10000;
        // Idling once before the first check lets results that are already posted count.
        waitForIdle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            waitForIdle();
        }
        // The condition is tested once more, so a condition met right at the deadline still
        // passes.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Builds the activity's options menu and selects the item with the given title. */
    protected static void chooseOption(Activity activity, int titleId) {
        // A fresh menu each time; the item is found by its localized title, so findMenuItem gets
        // null when no title matches.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findMenuItem(activity.getString(titleId)));
    }

    /** The message of the newest dialog, once one other than a progress dialog is showing. */
    protected static String awaitAlert() throws InterruptedException {
        // Downloads show a progress dialog before the result alert, so the wait passes over that
        // dialog and waits for the one after it.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Clicks a button of the newest alert dialog and lets its listener run. */
    protected static void clickAlertButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling lets the work posted by the button's listener run before the caller asserts.
        waitForIdle();
    }

    /**
     * Starts the app with the line map on storage, taps the station's point on the map, then its
     * balloon, and starts the station screen with the intent that the balloon sends.
     */
    protected StationActivity openStation(float stationX, float stationY) throws Exception {
        // With the line map already on storage, launch shows the map straight away instead of
        // starting a download.
        putOnStorage(context.getString(R.string.map_file_name));
        ShanghaiSubway activity = launch();
        LineMapView map = (LineMapView) mainFrame(activity).getChildAt(0);
        // Station points are image coordinates; adding the matrix translation turns them into view
        // coordinates, e.g. 560,520 with translation -100,-50 becomes 460,470.
        float[] start = translation(map);
        tap(activity, map, stationX + start[0], stationY + start[1]);
        // The balloon is found after the tap that shows it.
        balloonButton = map.findViewById(R.id.balloon_button);
        tap(activity, balloonButton, balloonButton.getWidth() / 2f, balloonButton.getHeight() / 2f);
        // Robolectric records the intent without starting the activity, so it is built from the
        // recorded intent on the next line.
        stationIntent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(StationActivity.class, stationIntent).setup().get();
    }

    protected static float[] translation(ScrollMapView map) {
        float[] values = new float[9];
        map.getImageMatrix().getValues(values);
        // The translation entries are where the image's origin lies in view coordinates; both are
        // 0 while the map is not panned.
        return new float[] {values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }

    /**
     * A touch at x, y of the view, sent through its window (an activity's or a dialog's) as the
     * screen sends it.
     */
    protected static void touch(Window.Callback window, View view, int action, float x, float y) {
        int[] location = new int[2];
        // x and y are relative to the view; adding its on-screen position gives the coordinates
        // the window hit-tests with.
        view.getLocationOnScreen(location);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, location[0] + x, location[1] + y, 0);
        window.dispatchTouchEvent(event);
        // The event goes back to the pool and must not be used again.
        event.recycle();
        waitForIdle();
    }

    protected static void tap(Window.Callback window, View view, float x, float y) {
        // DOWN and UP at the same point with no MOVE in between, so a view sees a tap and not a
        // drag.
        touch(window, view, MotionEvent.ACTION_DOWN, x, y);
        touch(window, view, MotionEvent.ACTION_UP, x, y);
    }

    /** The FrameLayout that ShanghaiSubway sets as its content. */
    protected static ViewGroup mainFrame(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 of the content frame is the view passed to setContentView.
        return (ViewGroup) content.getChildAt(0);
    }
}
