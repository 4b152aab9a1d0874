// Stand-in for the mobile ads SDK (an ad service, not rebuilt): a banner that shows a plain
// placeholder, one solid colour with a word, once loaded, and keeps the request it loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdRequest adRequest;

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(AdRequest adRequest) {
        this.adRequest = adRequest;
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 193, 7));
        setTextColor(Color.BLACK);
        setText("Ad");
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }
}
