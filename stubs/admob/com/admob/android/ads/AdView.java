/*
 * Stand-in for the ad service's AdView (the real ad SDK is not available here). It requests no
 * ads: it is a plain banner with a fixed label, so the layout that holds it can be shown and tested.
 */
package com.admob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setPadding(0, 12, 0, 12);
    }

    /** No ad is ever requested, so the interval has nothing to schedule. */
    public void setRequestInterval(int seconds) {
    }
}
