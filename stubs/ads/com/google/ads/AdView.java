// Stand-in for the ads SDK's AdView: an ad service is not rebuilt here.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A banner the height of its ad size; once an ad is loaded it shows a plain box with the word AD.
 */
public final class AdView extends TextView {

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        setHeight((int) (adSize.height * activity.getResources().getDisplayMetrics().density));
        setGravity(Gravity.CENTER);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.rgb(255, 255, 204));
        setTextColor(Color.BLACK);
        setText("AD");
    }
}
