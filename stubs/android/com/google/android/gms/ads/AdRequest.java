// Stand-in for Google Play services' com.google.android.gms.ads.AdRequest (Google's ad service is not rebuilt).
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
