/*
 * Checks on the line map that a tap on a station's point shows the balloon with that station's
 * name, that a drag pans the image and moves the balloon by the same offset, and that a tap
 * elsewhere hides the balloon again.
 */
package com.dravatia.shanghaisubway;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineMapViewTest extends AppTestBase {

    /** Lujiazui's point on the line map, from res/xml/stations.xml. */
    private static final float LUJIAZUI_X = 560;
    private static final float LUJIAZUI_Y = 520;

    @Test
    public void tapOpensBalloonDragMovesMapAndBalloonTapElsewhereHidesIt() throws Exception {
        putOnStorage("shanghai_metro.png");
        ShanghaiSubway activity = launch();
        LineMapView map = (LineMapView) mainFrame(activity).getChildAt(0);
        // Child 1 of the map view is the balloon; child 0 is not used here.
        View balloon = map.getChildAt(1);
        float[] start = translation(map);

        tap(activity, map, LUJIAZUI_X + start[0], LUJIAZUI_Y + start[1]);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertEquals("Lujiazui",
                ((Button) balloon.findViewById(R.id.balloon_button)).getText().toString());

        int left = balloon.getLeft();
        int top = balloon.getTop();
        // The drag runs from 20,380 to -20,350, a move of -40 in x and -30 in y. UP is sent at the
        // MOVE point, so it adds no further shift.
        touch(activity, map, MotionEvent.ACTION_DOWN, 20, 380);
        touch(activity, map, MotionEvent.ACTION_MOVE, -20, 350);
        touch(activity, map, MotionEvent.ACTION_UP, -20, 350);
        assertEquals(start[0] - 40, translation(map)[0], 0.01);
        assertEquals(start[1] - 30, translation(map)[1], 0.01);
        // The balloon's left and top move by the same -40 and -30, so it stays on its station.
        assertEquals(left - 40, balloon.getLeft());
        assertEquals(top - 30, balloon.getTop());

        tap(activity, map, 20, 20);
        assertEquals(View.INVISIBLE, balloon.getVisibility());
    }
}
