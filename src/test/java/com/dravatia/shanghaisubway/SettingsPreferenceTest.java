/*
 * Opens the settings screen from the main activity's options menu and checks its check boxes, one
 * per station map in station order. The checks cover the title and lines summary in the test's
 * locale, checked and enabled state from the maps on storage, a download started by checking a
 * box, the refusal of a second check while that download runs, and deletion from a row's context
 * menu. openSettings puts the line map on storage first, so launch shows the map and its menu
 * without a download.
 */
package com.dravatia.shanghaisubway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsPreferenceTest extends AppTestBase {

    private SettingsPreference settings;

    @Test
    public void settingsShowsEachStationMapWithItsState() throws Exception {
        putOnStorage("station_00.png");
        // A three-byte file counts as a map still being fetched: its box below is checked but
        // enabled, with a downloading summary, while the complete station_00 is checked and
        // disabled.
        Files.write(new File(mapDir, "station_01.png").toPath(), new byte[] {1, 2, 3});

        openSettings();

        assertEquals("Shanghai Railway Station", box(0).getTitle());
        assertTrue(box(0).isChecked());
        assertFalse(box(0).isEnabled());
        assertEquals("Line 1, Line 3, Line 4", box(0).getSummary());
        assertTrue(box(1).isChecked());
        assertTrue(box(1).isEnabled());
        assertEquals("Downloading…", box(1).getSummary());
        assertEquals("Maglev, Line 2, Line 7", box(4).getSummary());
        assertFalse(box(4).isChecked());
    }

    @Test
    public void checkingDownloadsMapAndRefusesASecondCheckMeanwhile() throws Exception {
        openSettings();

        // Box 3 is clicked while box 2's download is still running, so it stays unchecked and a
        // toast says a download is running.
        clickBox(2);
        clickBox(3);
        assertFalse(box(3).isChecked());
        assertEquals("A download is running.", ShadowToast.getTextOfLatestToast());

        // The download runs off the main thread, so the test polls the summary. String.valueOf
        // turns a null summary into a non-matching string instead of throwing.
        waitFor(() -> "Downloaded".equals(String.valueOf(box(2).getSummary())));
        assertTrue(box(2).isChecked());
        assertFalse(box(2).isEnabled());
        assertEquals(2493, new File(mapDir, "station_02.png").length());

        // With the file gone from the server, the download fails, and the box is enabled again so
        // it can be retried.
        Files.delete(served.resolve("station_03.png"));
        clickBox(3);
        waitFor(() -> "Download failed".equals(String.valueOf(box(3).getSummary())));
        assertTrue(box(3).isEnabled());
    }

    @Test
    public void deleteFromContextMenuRemovesMapAndUnchecksBox() throws Exception {
        File map = putOnStorage("station_00.png");
        openSettings();

        // Row 0 is the category header, so choosing delete on it leaves the map in place.
        list().getChildAt(0).showContextMenu();
        shadowOf((ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(0);
        assertTrue(map.exists());

        // Row 1 is box 0, so this delete removes station_00.png, unchecks the box and enables it
        // again.
        list().getChildAt(1).showContextMenu();
        shadowOf((ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(0);

        assertFalse(map.exists());
        assertEquals("The map was deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(box(0).isChecked());
        assertTrue(box(0).isEnabled());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseBoxesCarryChineseNames() throws Exception {
        openSettings();

        assertEquals("上海火车站", box(0).getTitle());
        assertEquals("磁悬浮, 2号线, 7号线", box(4).getSummary());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreanBoxesCarryKoreanNames() throws Exception {
        openSettings();

        assertEquals("상하이역", box(0).getTitle());
        assertEquals("1호선, 3호선, 4호선", box(0).getSummary());
    }

    private void openSettings() throws Exception {
        putOnStorage(context.getString(R.string.map_file_name));
        ShanghaiSubway activity = launch();
        chooseOption(activity, R.string.option_menu_settings);
        // The menu only records the intent, so SettingsPreference is built from that recorded
        // intent.
        settings = Robolectric.buildActivity(SettingsPreference.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Lets work that the screen posted while setting up run before the boxes are read.
        waitForIdle();
    }

    private CheckBoxPreference box(int i) {
        // The screen's first preference is the category group; its children are the boxes, indexed
        // like the stations.
        return (CheckBoxPreference) ((PreferenceGroup) settings.getPreferenceScreen()
                .getPreference(0)).getPreference(i);
    }

    private ListView list() {
        return settings.getListView();
    }

    /** Box i is list row i + 1, below the category. */
    private void clickBox(int i) {
        // The same number is passed as position and id; e.g. box 2 is clicked as row 3.
        list().performItemClick(list().getChildAt(i + 1), i + 1, i + 1);
    }
}
