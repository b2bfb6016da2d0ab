/*
 * Opens Longyang Road from the line map through openStation and checks the station screen. The
 * checks cover the intent extras the balloon sends and the screen's two rows, station map and
 * timetable. They also cover fetching, showing, zooming and panning the station map dialog,
 * cancelling the retry alert after a failed fetch, the timetable dialog, and names in several
 * locales. Longyang Road lies on three lines, so its extras are three-entry lists and its
 * timetable has three rows.
 */
package com.dravatia.shanghaisubway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StationActivityTest extends AppTestBase {

    /** Longyang Road's point on the line map; it is on the maglev and lines 2 and 7. */
    private static final float LONGYANG_X = 630;
    private static final float LONGYANG_Y = 700;

    @Test
    public void balloonStartsStationScreenWithStationExtras() throws Exception {
        StationActivity station = openStation(LONGYANG_X, LONGYANG_Y);

        assertEquals(StationActivity.class.getName(), stationIntent.getComponent().getClassName());
        // The map name follows the station index (4 gives station_04.png).
        assertEquals("station_04.png", stationIntent.getStringExtra(StationIntent.MAP_NAME));
        assertEquals(2493, stationIntent.getIntExtra(StationIntent.MAP_SIZE, -1));
        assertEquals("0,2,7", stationIntent.getStringExtra(StationIntent.TIME_TABLE_COUNT));
        assertEquals("6:45,5:30,5:30", stationIntent.getStringExtra(StationIntent.FIRST_TRAIN));
        assertEquals("21:40,22:30,22:20", stationIntent.getStringExtra(StationIntent.LAST_TRAIN));
        // The name text is the localized name, a space, the romanized name, a newline, then the
        // comma-joined line names.
        assertEquals("Longyang Road Longyang Lu\nMaglev, Line 2, Line 7", nameText(station));
        assertEquals("Station map", rowText(station, 0, R.id.text_1));
        // station_04.png is not on storage yet, so the row reports the map as not downloaded.
        assertEquals("Not downloaded", rowText(station, 0, R.id.text_2));
        assertEquals("Timetable", rowText(station, 1, R.id.text_1));
    }

    @Test
    public void stationMapIsFetchedThenShownAndZooms() throws Exception {
        StationActivity station = openStation(LONGYANG_X, LONGYANG_Y);

        // The dialog opens only after the fetch finishes, so the test waits for it.
        clickRow(station, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof StationMapDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Longyang Road Longyang Lu", shadowOf(dialog).getTitle());
        assertEquals("Downloaded", rowText(station, 0, R.id.text_2));
        assertEquals(2493, new File(mapDir, "station_04.png").length());

        ZoomControls zoom = find(dialog.getWindow().getDecorView(), ZoomControls.class);
        ScrollMapView map = ((StationMapDialog) dialog).mStationMapView;
        // Child 1 of the zoom controls zooms in from 1 to 1.25; child 0 zooms back out to 1.
        zoom.getChildAt(1).performClick();
        assertEquals(1.25f, scale(map), 0.001);
        zoom.getChildAt(0).performClick();
        assertEquals(1f, scale(map), 0.001);
    }

    @Test
    public void stationMapOnStorageIsShownWithoutFetch() throws Exception {
        putOnStorage("station_04.png");
        // The map is already on storage, so the dialog shows as soon as the row is clicked, with
        // no wait.
        StationActivity station = openStation(LONGYANG_X, LONGYANG_Y);
        assertEquals("Downloaded", rowText(station, 0, R.id.text_2));

        clickRow(station, 0);

        assertTrue(ShadowDialog.getLatestDialog() instanceof StationMapDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Dragged, closed and opened again, the map reads a tap from its new position.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ScrollMapView map = ((StationMapDialog) dialog).mStationMapView;
        // The drag runs from 100,100 to 60,70, a pan of -40 and -30.
        touch(dialog, map, MotionEvent.ACTION_DOWN, 100, 100);
        touch(dialog, map, MotionEvent.ACTION_MOVE, 60, 70);
        touch(dialog, map, MotionEvent.ACTION_UP, 60, 70);
        dialog.dismiss();
        clickRow(station, 0);
        // The tap's point on the map is the view point minus the translation; after a pan to
        // -40,-30, a tap at 50,50 gives 90,80.
        tap(dialog, map, 50, 50);
        assertEquals(50 + Math.abs(translation(map)[0]), map.mGlobalX, 0.01);
        assertEquals(50 + Math.abs(translation(map)[1]), map.mGlobalY, 0.01);
    }

    @Test
    public void stationMapMissingOnServerOffersRetryAndCancelStays() throws Exception {
        // With the map gone from the server, the fetch fails and the retry alert shows.
        Files.delete(served.resolve("station_04.png"));
        StationActivity station = openStation(LONGYANG_X, LONGYANG_Y);

        clickRow(station, 0);
        assertEquals(station.getString(R.string.dialog_retry_message), awaitAlert());
        clickAlertButton(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling keeps the station screen open and leaves the map undownloaded.
        assertFalse(station.isFinishing());
        assertEquals("Not downloaded", rowText(station, 0, R.id.text_2));
    }

    @Test
    public void timetableShowsOneRowPerLine() throws Exception {
        StationActivity station = openStation(LONGYANG_X, LONGYANG_Y);

        clickRow(station, 1);

        ListView table = timetable();
        // One row per line, in the order of the extras.
        assertEquals(3, table.getChildCount());
        assertEquals("Maglev", rowText(table, 0, R.id.text_line));
        assertEquals("Pudong International Airport", rowText(table, 0, R.id.text_direction));
        assertEquals("First train 6:45", rowText(table, 0, R.id.text_first_train));
        assertEquals("Last train 21:40", rowText(table, 0, R.id.text_last_train));
        assertEquals("Line 7", rowText(table, 2, R.id.text_line));
        assertEquals("Meilan Lake", rowText(table, 2, R.id.text_direction));
        assertEquals("Last train 22:20", rowText(table, 2, R.id.text_last_train));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseShowsChineseNamesAndUnits() throws Exception {
        assertStationShown("龙阳路", "龙阳路 Longyang Lu\n磁悬浮, 2号线, 7号线", "浦东国际机场");
    }

    @Test
    @Config(qualifiers = "ja")
    public void japaneseShowsChineseNamesWithJapaneseDirections() throws Exception {
        assertStationShown("龙阳路", "龙阳路 Longyang Lu\nリニア, 2号線, 7号線", "浦東国際空港");
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreanShowsKoreanNamesAndEnglishComesBackAfterIt() throws Exception {
        assertStationShown("룽양루", "룽양루 Longyang Lu\n자기부상열차, 2호선, 7호선", "푸둥국제공항");

        // The qualifiers are switched inside the same test, so the second station screen has to
        // show English after a Korean one.
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertStationShown("Longyang Road", "Longyang Road Longyang Lu\nMaglev, Line 2, Line 7",
                "Pudong International Airport");
    }

    /** Opens Longyang Road from the line map and checks its balloon, screen and timetable. */
    private void assertStationShown(String balloon, String nameAndLines, String direction)
            throws Exception {
        StationActivity station = openStation(LONGYANG_X, LONGYANG_Y);
        // balloonButton was set by the openStation call just above.
        assertEquals(balloon, balloonButton.getText().toString());
        assertEquals(nameAndLines, nameText(station));
        clickRow(station, 1);
        assertEquals(direction, rowText(timetable(), 0, R.id.text_direction));
    }

    private static String nameText(StationActivity station) {
        return ((TextView) station.findViewById(R.id.name)).getText().toString();
    }

    private static void clickRow(StationActivity station, int position) {
        ListView list = station.findViewById(R.id.list);
        // The position is also passed as the id; getChildAt gives null for a row that is not laid
        // out.
        list.performItemClick(list.getChildAt(position), position, position);
        waitForIdle();
    }

    private static String rowText(StationActivity station, int position, int id) {
        return rowText((ListView) station.findViewById(R.id.list), position, id);
    }

    private static String rowText(ListView list, int position, int id) {
        // getChildAt counts visible rows, so it equals the adapter position only while the list is
        // not scrolled.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static ListView timetable() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Besides returning the list, this checks that the latest dialog is a showing timetable
        // dialog titled Timetable.
        assertTrue(dialog instanceof StationTimeTableDialog && dialog.isShowing());
        assertEquals("Timetable", shadowOf(dialog).getTitle());
        return find(dialog.getWindow().getDecorView(), ListView.class);
    }

    private static float scale(ScrollMapView map) {
        float[] values = new float[9];
        map.getImageMatrix().getValues(values);
        // Only the horizontal scale is read.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Depth-first, checking a view before its children; returns the first match, or null when the
     * tree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
