/*
 * Stores the SDK's settings (credentials, mode flags, backend environment, notification icon and
 * pause state) in one private SharedPreferences file. Each setter writes a single key and commits
 * at once, and each getter reads that key with a fixed default. A single Editor is created at
 * construction and shared by all setters.
 */
package com.rensaria.beacons.managers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private SharedPreferences sharedPreferences;
    /**
     * Shared by all setters; because each put is followed straight away by a commit, no edit is
     * left pending between calls.
     */
    private SharedPreferences.Editor editor;

    public PreferencesManager(Context context) {
        // Every instance built from the same app context uses this file name, so all instances see
        // the same values.
        this.sharedPreferences = context.getSharedPreferences("RensariaBeaconsPrefs", Context.MODE_PRIVATE);
        this.editor = sharedPreferences.edit();
    }

    public void setOrganizationId(String organizationId) {
        this.editor.putString("bb_beacons_organization_id", organizationId);
        // commit() writes to disk synchronously, so calling this on the main thread blocks until
        // the write is done; its boolean result is not checked.
        this.editor.commit();
    }

    public String getOrganizationId() {
        // An empty string means either never set or set to empty; callers cannot tell which.
        return sharedPreferences.getString("bb_beacons_organization_id", "");
    }

    public void setApiKey(String apiKey) {
        this.editor.putString("bb_beacons_api_key", apiKey);
        this.editor.commit();
    }

    public String getApiKey() {
        return sharedPreferences.getString("bb_beacons_api_key", "");
    }

    public void setUsingServerConf(boolean usingServerConf) {
        this.editor.putBoolean("bb_beacons_using_server_conf", usingServerConf);
        this.editor.commit();
    }

    public boolean isUsingServerConf() {
        return sharedPreferences.getBoolean("bb_beacons_using_server_conf", false);
    }

    public void setTestMode(boolean testMode) {
        this.editor.putBoolean("bb_beacons_test_mode", testMode);
        this.editor.commit();
    }

    public boolean isTestMode() {
        return sharedPreferences.getBoolean("bb_beacons_test_mode", false);
    }

    public void setRensariaEnvironment(int rensariaEnvironment) {
        this.editor.putInt("bb_beacons_rensaria_environment", rensariaEnvironment);
        this.editor.commit();
    }

    public int getRensariaEnvironment() {
        // Returns 1 until a value is stored.
        return sharedPreferences.getInt("bb_beacons_rensaria_environment", 1);
    }

    public void setRensariaEnvironmentUrl(String rensariaEnvironmentUrl) {
        this.editor.putString("bb_beacons_rensaria_environment_url", rensariaEnvironmentUrl);
        this.editor.commit();
    }

    public String getRensariaEnvironmentUrl() {
        // Returns this built-in backend URL until another one is stored.
        return sharedPreferences.getString("bb_beacons_rensaria_environment_url",
                "https://sdk-backend.example/engine2/api/beacons/");
    }

    public void setNotificationIconName(String rensariaNotificationIconName) {
        // Storing "" instead of null makes an explicit null read back the same as the getter's
        // empty default.
        if (rensariaNotificationIconName == null) rensariaNotificationIconName = "";
        this.editor.putString("bb_beacons_rensaria_notification_icon_name", rensariaNotificationIconName);
        this.editor.commit();
    }

    public String getNotificationIconName() {
        return sharedPreferences.getString("bb_beacons_rensaria_notification_icon_name", "");
    }

    public void setOnPause(boolean onPause) {
        this.editor.putBoolean("bb_beacons_on_pause", onPause);
        this.editor.commit();
    }

    public boolean isOnPause() {
        return sharedPreferences.getBoolean("bb_beacons_on_pause", false);
    }
}
