package com.google.ads;

import android.app.Activity;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner view: the ad service is not rebuilt here. It shows a
 * plain "Ad" label where the banner would be and loads nothing.
 */
public class AdView extends TextView {
    public AdView(Activity activity, AdSize size, String publisherId) {
        super(activity);
        setText("Ad");
    }

    public void loadAd(AdRequest request) {
    }
}
