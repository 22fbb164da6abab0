// Stand-in for the ads SDK's InterstitialAd (an ad service, not rebuilt): no ad is fetched or
// drawn; a load makes it loaded at once, and showing it uses it up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }

    public void setAdListener(AdListener listener) {
    }
}
