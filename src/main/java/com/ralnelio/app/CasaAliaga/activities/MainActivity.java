/*
 * Hosts a full-screen WebView whose start URL comes from a remote configuration call when online,
 * or from the last URL saved in preferences when offline. The same configuration chooses the
 * banner: server 0 selects the custom AdView, any other value selects the Google AdView, and the
 * choice is saved for offline starts and onResume. A connectivity receiver switches the WebView
 * cache between normal and cache-only. Page callbacks and onError toggle the loading bar, the
 * no-connection panel and the swipe-refresh spinner. Beacon support in the application starts once
 * fine location is granted, either here at creation or in the permission callback.
 */
package com.ralnelio.app.CasaAliaga.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rensaria.adserver.beablooads.views.AdView;
import com.rensaria.pushnotifications.RensariaPushNotificationsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.ralnelio.app.CasaAliaga.R;
import com.ralnelio.app.CasaAliaga.application.CasaAliagaApplication;
import com.ralnelio.app.CasaAliaga.managers.PreferencesManager;
import com.ralnelio.app.CasaAliaga.managers.WSManager;
import com.ralnelio.app.CasaAliaga.utils.Utils;

public class MainActivity extends AppCompatActivity {

    // ---------------------------------- VARS ------------------------------------

    PreferencesManager prefManager;
    WebView webView;
    SwipeRefreshLayout swipeRefresh;

    LinearLayout llNoConnection;
    ProgressBar pbLoading;

    RelativeLayout rlAdContainer;
    AdView rensariaAdView;
    com.google.android.gms.ads.AdView googleAdView;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so both
     * places must see the same value.
     */
    private final int REQUEST_ACCESS_FINE_LOCATION = 145;
    /**
     * Set by onError and cleared on each page start, so onPageFinished leaves the no-connection
     * panel visible after a failed load.
     */
    boolean hasError;

    /**
     * URL the WebView is on or about to load, refreshed on every page start and so following
     * in-page navigation. An empty string means no URL is known yet, which makes the retry button
     * fetch the configuration again instead of reloading.
     */
    String currentUrl = "";

    // ---------------------------------- LIFECYCLE ------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        prefManager = new PreferencesManager(this);

        // WEBVIEW
        webView = (WebView) findViewById(R.id.webview);
        if (Build.VERSION.SDK_INT >= 19) {
            // chromium, enable hardware acceleration
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new CustomWebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // Each connectivity change re-evaluates the cache mode through connectionRcv; the matching
        // unregister is in onDestroy.
        registerReceiver(connectionRcv, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // NO CONNECTION
        llNoConnection = (LinearLayout)findViewById(R.id.ll_no_connection);

        // LOADING
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);

        // BUTTON RETRY
        findViewById(R.id.btn_retry).setOnClickListener(onRetryClick);

        // BANNER
        rlAdContainer = (RelativeLayout) findViewById(R.id.rl_ad_container);
        // Listeners are attached before getUrlToShow, because setAdBanner can start a banner load
        // whose result must reach the listeners that show or hide rlAdContainer.
        rensariaAdView = (AdView) findViewById(R.id.adView);
        rensariaAdView.setOnAdLoadListeners(onRensariaAdLoad);
        googleAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.googleAdView);

        googleAdView.setAdListener(onGoogleAdLoad);

        // Runs after every view it touches has been looked up, because the offline branch shows
        // the panel, loads the URL and sets the banner directly.
        getUrlToShow();

        // NOTIFICATIONS
        RensariaPushNotificationsManager bbPushManager = new RensariaPushNotificationsManager(this, "YOUR_GCM_SENDER_ID", "YOUR_ORGANIZATION_KEY", "YOUR_API_SECRET");
        bbPushManager.setRensariaEnvironment(RensariaPushNotificationsManager.ENV_WORLDWIDE);
        bbPushManager.setNotificationIcon("ic_stat");
        bbPushManager.init(this);

        // PUSH TO REFRESH
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(onRefreshListener);
        // Posted so it runs after layout. The spinner is shown unless the no-connection panel is
        // visible at that point, as after an offline start with no saved URL.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(llNoConnection.getVisibility() != View.VISIBLE);
            }
        });

        // If the permission is missing, checkFineLocationAccess requests it and returns false.
        // Beacon init then happens in onRequestPermissionsResult once the user grants it.
        if (checkFineLocationAccess()) {
            ((CasaAliagaApplication)getApplication()).initBeaconsSDK();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hide the no connection view if we are online
        if (Utils.isOnline(this)) {
            // Only hides the panel here; showing it is left to getUrlToShow and onError.
            llNoConnection.setVisibility(View.GONE);
        }

        // Restarts the custom ads that onPause stopped, but only when the stored server is 0 and
        // setAdBanner has already given the view a non-empty organization key.
        if (prefManager.getAdServer() == 0 && !"".equals(rensariaAdView.getAdOrganizationKey())) {
            rensariaAdView.startAds();
        }

        if (!Utils.isBluetoothEnabled()) {
            Toast.makeText(this, R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAdBanner();
    }

    @Override
    protected void onDestroy() {
        // Unregister broadcast receiver
        unregisterReceiver(connectionRcv);

        super.onDestroy();
    }

    // ---------------------------------- UTILITY METHODS ------------------------------------

    private void setCacheMode(boolean isOnline) {
        // LOAD_DEFAULT fetches from the network as usual, while LOAD_CACHE_ONLY serves only stored
        // responses, so pages visited earlier can still render offline.
        if (isOnline) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }
    }

    /**
     * When online, the result arrives asynchronously in onUrlReceived. When offline, it falls back
     * to the saved URL and saved ad server. An empty saved URL, as on a first run without network,
     * shows the no-connection panel and loads nothing.
     */
    private void getUrlToShow() {
        // Check if it works online
        if (Utils.isOnline(this)) {
            // Get url and ad server from WebService
            WSManager wsManager = new WSManager(this);
            wsManager.getConfiguration("YOUR_ORGANIZATION_KEY", "YOUR_API_SECRET", onUrlReceived);
        }
        else {
            currentUrl = prefManager.getLastURL();

            if("".equals(currentUrl)) {
                llNoConnection.setVisibility(View.VISIBLE);
            }
            else {
                llNoConnection.setVisibility(View.GONE);
                loadUrl();
                setAdBanner(prefManager.getAdServer());
            }
        }
    }

    /**
     * Does nothing unless both ad views exist. For 0 it configures the custom view with 60-second
     * rotation and refresh and a targeting parameter, starts it and hides the Google view. For any
     * other value it loads a Google request, stops the custom view and swaps visibility. The
     * container's own visibility is left to the load listeners.
     */
    private void setAdBanner(int adBanner) {
        if (rensariaAdView != null && googleAdView != null) {
            if(adBanner == 0) {
                rensariaAdView.setAdOrganizationKey("YOUR_ORGANIZATION_KEY"); // Rensaria
                rensariaAdView.setAdZoneKey("YOUR_AD_ZONE_KEY"); // Rensaria
                rensariaAdView.setAdMode(AdView.AdMode.MODE_ONLINE); // Rensaria

                rensariaAdView.setAdRotationDuration(60); // Rensaria
                rensariaAdView.setAdRefreshTime(60); // Rensaria

                // Context for targeting
                rensariaAdView.getAdContext().addParam("gender", "MEN"); // Rensaria

                if (rensariaAdView != null) {
                    rensariaAdView.startAds(); // Start showing ads, in normal layout
                }

                googleAdView.setVisibility(View.GONE);
                rensariaAdView.setVisibility(View.VISIBLE);
            }
            else {
                AdRequest adRequest = new AdRequest.Builder().build();

                googleAdView.loadAd(adRequest);

                rensariaAdView.stopAds();
                rensariaAdView.setVisibility(View.GONE);
                googleAdView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopAdBanner() {
        if (rensariaAdView != null) {
            rensariaAdView.stopAds(); // Stop showing ads, in normal layout
        }
    }

    private void loadUrl() {
        // Guards against null and empty values, so a call made before any URL is known does
        // nothing.
        if (webView != null && currentUrl != null && !"".equals(currentUrl)) {
            webView.loadUrl(currentUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; the activity closes only when there is no page to
        // go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Records each started URL in currentUrl and clears hasError, then uses hasError at finish
     * time to decide whether to clear the loading state.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            hasError = false;
            currentUrl = url;
            super.onPageStarted(view, currentUrl, favicon);
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            if(!hasError) {
                // After a 1000 ms delay it hides the panel and the loading bar, stops the spinner
                // and resets the cache mode from the current connectivity. That last step also
                // undoes the LOAD_NO_CACHE set by pull-to-refresh.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (llNoConnection != null) {
                            llNoConnection.setVisibility(View.GONE);
                        }
                        pbLoading.setVisibility(View.GONE);
                        setCacheMode(Utils.isOnline(view.getContext()));
                        swipeRefresh.setRefreshing(false);
                    }
                }, 1000);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Only delegates, so an HTTP error status does not set hasError, and that page
            // finishes like a successful one.
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            // The default handling cancels the load, and onError then shows the no-connection
            // panel.
            onError(view);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The default implementation forwards main-frame errors to the four-argument overload
            // below, which is where onError is reached.
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            onError(view);
        }
    }

    // Appears if we received a error while loading the website
    private void onError(WebView view) {
        // Marks the failure so that a later onPageFinished for the same page keeps the panel up.
        hasError = true;
        pbLoading.setVisibility(View.GONE);
        llNoConnection.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Below API 23 the permission is granted at install, so the method returns true. On 23 and
     * above a missing permission is requested and false is returned, and the answer arrives later
     * in onRequestPermissionsResult.
     */
    private boolean checkFineLocationAccess() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
            }
        }
        return hasPermission;
    }

    // ---------------------------------- BROADCAST RECEIVERS ------------------------------------

    // Detect internet status
    BroadcastReceiver connectionRcv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache mode
            setCacheMode(Utils.isOnline(context));
        }
    };

    // ---------------------------------- LISTENERS/CALLBACKS ------------------------------------

    AdView.OnAdLoadListeners onRensariaAdLoad = new AdView.OnAdLoadListeners() {
        @Override
        public void onNewAdLoaded(AdView adView) {
            // Shows both the container and the banner when an ad arrives. The check skips
            // visibility calls when both are already visible.
            if (adView.getVisibility() != View.VISIBLE || rlAdContainer.getVisibility() != View.VISIBLE) {
                rlAdContainer.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAdLoadError(AdView adView, int i, String s) {
            // Hides both on failure so no empty banner strip remains.
            if (adView.getVisibility() != View.GONE || rlAdContainer.getVisibility() != View.GONE) {
                rlAdContainer.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);
            }
        }
    };

    AdListener onGoogleAdLoad = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

            // Same show logic as the custom banner, applied to the Google view.
            if (googleAdView.getVisibility() != View.VISIBLE || rlAdContainer.getVisibility() != View.VISIBLE) {
                googleAdView.setVisibility(View.VISIBLE);
                rlAdContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);

            // Same hide logic as the custom banner's error case.
            if (googleAdView.getVisibility() != View.GONE || rlAdContainer.getVisibility() != View.GONE) {
                googleAdView.setVisibility(View.GONE);
                rlAdContainer.setVisibility(View.GONE);
            }
        }

    };

    View.OnClickListener onRetryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps made offline are ignored and the panel stays. When online, an empty currentUrl
            // means no configuration has arrived yet, so it is fetched again; otherwise the known
            // URL is reloaded.
            if(Utils.isOnline(v.getContext())) {
                pbLoading.setVisibility(View.VISIBLE);
                if ("".equals(currentUrl)) {
                    getUrlToShow();
                }
                else {
                    loadUrl();
                }
            }
        }
    };

    // Callback called after getConfiguration has achieved result
    WSManager.OnConfigurationReceived onUrlReceived = new WSManager.OnConfigurationReceived() {
        @Override
        public void onConfigurationReceived(String url, int adServer) {
            // Check if URL has changed
            if(!url.equals(currentUrl)) {
                currentUrl = url;

                // Save last used URL in prefs
                prefManager.setLastURL(currentUrl);

                // Load application
                loadUrl();
            }
            else if (llNoConnection != null){
                llNoConnection.setVisibility(View.GONE);
            }

            // Saved on every response so offline starts and onResume use the same banner choice.
            prefManager.setAdServer(adServer);
            setAdBanner(adServer);
        }
    };

    // To perform a push to refresh
    SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (webView != null) {
                if (Utils.isOnline(MainActivity.this)) {
                    // Bypasses the cache for this reload; the delayed runnable in onPageFinished
                    // restores normal mode. When offline, onError stops the spinner and shows the
                    // panel instead.
                    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webView.reload();
                } else {
                    onError(webView);
                }
            }
            else {
                // With no WebView there is nothing to reload, so the spinner is stopped after the
                // current frame.
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_FINE_LOCATION:
                // An empty grantResults means the request was interrupted. A denial leaves beacons
                // off until the next onCreate asks again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((CasaAliagaApplication)getApplication()).initBeaconsSDK();
                }
                break;
        }
    }
}
