/*
 * Starts the launcher activity with nothing on storage, waits until no dialog is showing, such as
 * the download's progress dialog, and prints the resulting view tree with each view's class, text
 * and laid-out size.
 */
package com.dravatia.shanghaisubway;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here, as a launcher does: the server stand-in serves
 * stubs/server/www, the manifest's MAIN/LAUNCHER activity is started, and once no dialog is left
 * showing, the views it shows are printed. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        // The null case covers a start that never showed a dialog; otherwise the wait lasts until
        // the latest dialog is closed.
        waitFor(() -> ShadowDialog.getLatestDialog() == null
                || !ShadowDialog.getLatestDialog().isShowing());
        System.out.println("Started " + activity.getClass().getName() + " showing:");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Buttons and every other TextView subclass also print their text in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            // Each level of the tree is indented two more spaces than its parent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
