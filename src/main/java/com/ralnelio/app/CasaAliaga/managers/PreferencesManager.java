/*
 * Keeps two app values, the last page URL and the ad server number, in the private
 * "CasaAliagaPrefs" preferences file, and writes each one at once with commit.
 */
package com.ralnelio.app.CasaAliaga.managers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public PreferencesManager(Context context) {
        this.sharedPreferences = context.getSharedPreferences("CasaAliagaPrefs", Context.MODE_PRIVATE);
        // One editor is made here and reused by both setters.
        this.editor = sharedPreferences.edit();
    }

    public void setLastURL(String lastURL) {
        this.editor.putString("casa_aliaga_last_url", lastURL);
        this.editor.commit();
    }

    public String getLastURL() {
        // Returns an empty string until a URL has been saved.
        return sharedPreferences.getString("casa_aliaga_last_url", "");
    }

    public void setAdServer(int adServer) {
        this.editor.putInt("casa_aliaga_ad_server", adServer);
        this.editor.commit();
    }

    public int getAdServer() {
        // Returns 0 until an ad server has been saved.
        return sharedPreferences.getInt("casa_aliaga_ad_server", 0);
    }
}
