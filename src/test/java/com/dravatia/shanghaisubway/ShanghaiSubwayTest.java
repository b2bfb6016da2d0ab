/*
 * Drives the main activity from launch. It checks the stored line map with the ad view pinned to
 * the bottom, the download of a missing or wrong-length map behind a progress dialog, and the
 * retry-or-cancel alert after a failed download. It also covers the update check, which goes over
 * TLS through the proxy to metro/latest_version.xml, and the About dialog. Each test shapes the
 * server's answers by editing or deleting files under served before it launches.
 */
package com.dravatia.shanghaisubway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.admob.android.ads.AdView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShanghaiSubwayTest extends AppTestBase {

    private static final String MAP = "shanghai_metro.png";

    @Test
    public void startWithMapOnStorageShowsLineMapAndAdAtBottom() throws Exception {
        putOnStorage(MAP);

        ShanghaiSubway activity = launch();

        FrameLayout frame = (FrameLayout) mainFrame(activity);
        assertTrue(frame.getChildAt(0) instanceof LineMapView);
        assertTrue(frame.getChildAt(1) instanceof AdView);
        assertEquals(Gravity.BOTTOM,
                ((FrameLayout.LayoutParams) frame.getChildAt(1).getLayoutParams()).gravity);
    }

    @Test
    public void startWithoutMapDownloadsItThenShowsLineMap() throws Exception {
        ShanghaiSubway activity = launch();

        // The progress dialog is already the latest dialog when launch returns, so the download
        // starts during setup.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The frame gets its two children, map and ad, only after the download ends, so the child
        // count marks completion.
        waitFor(() -> mainFrame(activity).getChildCount() == 2);
        assertTrue(mainFrame(activity).getChildAt(0) instanceof LineMapView);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(5239, new File(mapDir, MAP).length());
    }

    @Test
    public void mapOfWrongSizeIsDeletedAndFetchedAgain() throws Exception {
        mapDir.mkdirs();
        // A three-byte file stands in the map's place; the app has to replace it with a full
        // download of the served length.
        Files.write(new File(mapDir, MAP).toPath(), new byte[] {1, 2, 3});

        ShanghaiSubway activity = launch();

        waitFor(() -> mainFrame(activity).getChildCount() == 2);
        assertEquals(5239, new File(mapDir, MAP).length());
    }

    @Test
    public void failedDownloadOffersRetryWhichFetchesAgain() throws Exception {
        // The bytes are kept so the file can be put back before the retry; deleting it makes the
        // first download fail.
        byte[] map = Files.readAllBytes(served.resolve(MAP));
        Files.delete(served.resolve(MAP));
        ShanghaiSubway activity = launch();

        assertEquals(activity.getString(R.string.dialog_retry_message), awaitAlert());
        // The failed download leaves no file behind on storage.
        assertFalse(new File(mapDir, MAP).exists());

        Files.write(served.resolve(MAP), map);
        // The positive button starts a new download, which now succeeds.
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> mainFrame(activity).getChildCount() == 2);
        assertTrue(mainFrame(activity).getChildAt(0) instanceof LineMapView);
    }

    @Test
    public void cancelOnFailedDownloadFinishesActivity() throws Exception {
        Files.delete(served.resolve(MAP));
        ShanghaiSubway activity = launch();
        awaitAlert();

        clickAlertButton(DialogInterface.BUTTON_NEGATIVE);
        // The negative button finishes the main activity; the station screen's own retry alert
        // keeps its activity open instead.
        waitFor(activity::isFinishing);
    }

    @Test
    public void updateWithNewerVersionOffersUpdateUrl() throws Exception {
        // With the served version file unchanged, the check finds a newer version; the positive
        // button then sends an ACTION_VIEW intent for the update URL.
        ShanghaiSubway activity = checkForUpdate();

        assertEquals(activity.getString(R.string.dialog_update_message), awaitAlert());
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://updates.example/metro/ShanghaiSubway.apk", view.getDataString());
    }

    @Test
    public void updateWithoutNewerVersionSaysNoUpdate() throws Exception {
        // A version code of 1 counts as not newer than the installed app.
        Files.write(served.resolve("metro/latest_version.xml"),
                "<application><version_code>1</version_code></application>".getBytes());
        ShanghaiSubway activity = checkForUpdate();

        assertEquals(activity.getString(R.string.dialog_update_no_need_message), awaitAlert());
    }

    @Test
    public void updateFailsWhenVersionUnreadableOrServerUnreachable() throws Exception {
        // A version file with no version_code element reads as a failed check, not as no update.
        Files.write(served.resolve("metro/latest_version.xml"),
                "<application><update_url>http://x/</update_url></application>".getBytes());
        ShanghaiSubway activity = checkForUpdate();
        String failed = activity.getString(R.string.dialog_update_failed_message);
        assertEquals(failed, awaitAlert());

        // With every server stopped, the second Update cannot connect and shows the same failure
        // message.
        stopServer();
        chooseOption(activity, R.string.option_menu_update);
        assertEquals(failed, awaitAlert());
    }

    /** Starts the app with its map on storage and chooses Update from the options menu. */
    private ShanghaiSubway checkForUpdate() throws Exception {
        // The map is put on storage so no download progress dialog competes with the update alert.
        putOnStorage(MAP);
        ShanghaiSubway activity = launch();
        chooseOption(activity, R.string.option_menu_update);
        return activity;
    }

    @Test
    public void aboutOpensAboutDialog() throws Exception {
        putOnStorage(MAP);
        ShanghaiSubway activity = launch();

        chooseOption(activity, R.string.option_menu_about);

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AlertDialog && about.isShowing());
        assertEquals(activity.getString(R.string.option_menu_about), shadowOf(about).getTitle());
        // Both ids have to be found in the dialog, which shows that the about layout was set as
        // its content view.
        assertNotNull(about.findViewById(R.id.about_layout));
        assertNotNull(about.findViewById(R.id.about_text_view6));
    }
}
