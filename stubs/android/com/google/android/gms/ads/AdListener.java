// Stand-in for Google Play services' com.google.android.gms.ads.AdListener (Google's ad service is not rebuilt).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
