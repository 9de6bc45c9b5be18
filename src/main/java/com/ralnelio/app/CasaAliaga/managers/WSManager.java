/*
 * Fetches the app configuration from the backend on a new background thread and hands the page URL
 * and ad server number to a callback on the main thread. The organization key goes into the URL
 * path, and together with the API secret it also forms a Basic Authorization header. Only an HTTP
 * 200 reply that carries both JSON fields reaches the callback. Any other status, a timeout or a
 * parse error is printed, and the callback is then never called.
 */
package com.ralnelio.app.CasaAliaga.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * WebServices messenger of the app backend
 */
public class WSManager {

    private static final String URL_CONFIGURATION = "https://app-backend.example/engine2/api/apps/[%ORGANIZATION_KEY%]/configuration";

    Context context;

    public WSManager(Context context) {
        this.context = context;
    }

    // Callback with the page URL and the ad server to show
    public interface OnConfigurationReceived {
        void onConfigurationReceived(String url, int adServer);
    }

    public void getConfiguration(final String organizationKey, final String apiSecret, final OnConfigurationReceived onConfigurationReceived) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(URL_CONFIGURATION.replace("[%ORGANIZATION_KEY%]", organizationKey));
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    // NO_WRAP keeps the encoded value on one line for the header; key "abc" and
                    // secret "xyz" give "abc:xyz", sent as "Basic YWJjOnh5eg==".
                    byte[] authorization = Base64.encode((organizationKey + ":" + apiSecret).getBytes("UTF-8"), Base64.NO_WRAP);
                    con.setRequestProperty("Authorization", "Basic " + new String(authorization));
                    // Connecting and reading each give up after 15 seconds, and the resulting
                    // exception lands in the catch below.
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(15000);

                    if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                        StringBuilder body = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Lines are joined without separators, which leaves the JSON tokens
                            // intact.
                            body.append(line);
                        }
                        br.close();

                        JSONObject json = new JSONObject(body.toString());
                        final String pageUrl = json.getString("url");
                        // getString and getInt throw when their key is missing, so a reply that
                        // lacks either field never reaches the callback.
                        final int adServer = json.getInt("adServer");
                        // The callback is posted to the main looper, so it may update the UI
                        // directly.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onConfigurationReceived.onConfigurationReceived(pageUrl, adServer);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
