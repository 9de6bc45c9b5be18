package com.ralnelio.app.CasaAliaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.ralnelio.app.CasaAliaga.activities.MainActivity;
import com.ralnelio.app.CasaAliaga.managers.PreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import host.HostTestCase;

public class MainActivityTest extends HostTestCase {

    @Test
    public void onlineStartLoadsTheConfiguredPageAndShowsTheRensariaBanner() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        String url = "https://app-backend.example/assets/index.html";

        assertTrue(idleUntil(() -> url.equals(shadowOf(webView).getLastLoadedUrl()), 10000));
        assertEquals(url, new PreferencesManager(app).getLastURL());
        View rensaria = activity.findViewById(R.id.adView);
        assertTrue(idleUntil(() -> rensaria.getVisibility() == View.VISIBLE, 20000));
        assertTrue(idleUntil(() -> !backend.recorded("push.registerToken").isEmpty(), 20000));
        assertEquals(View.GONE, activity.findViewById(R.id.googleAdView).getVisibility());
    }
}
