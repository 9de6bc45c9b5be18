/*
 * Persists the push library's settings and registration state in one private SharedPreferences
 * file, so every instance built from a Context shares the same data and it survives restarts. Each
 * setter writes one key and commits at once. Each getter reads that key back with a fallback, so
 * an unset key and a stored empty string look the same to callers. The device context is stored as
 * JSON text and rebuilt on read.
 */
package com.rensaria.pushnotifications.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.rensaria.pushnotifications.models.DeviceContext;

public class PreferencesManager {
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public PreferencesManager(Context context) {
        this.sharedPreferences = context.getSharedPreferences("RensariaPushNotificationsPrefs", Context.MODE_PRIVATE);
        // One editor is created here and reused by every setter; commit writes synchronously on
        // the calling thread, and its boolean result is ignored throughout.
        this.editor = sharedPreferences.edit();
    }

    public void setAuthEntity(String authEntity) {
        this.editor.putString("bb_push_auth_entity", authEntity);
        // Passing null to putString removes the key, so the getter then returns its default again;
        // the same holds for every string setter.
        this.editor.commit();
    }

    public String getAuthEntity() {
        return sharedPreferences.getString("bb_push_auth_entity", "");
    }

    public void setOrganizationId(String organizationId) {
        this.editor.putString("bb_push_organization_id", organizationId);
        this.editor.commit();
    }

    public String getOrganizationId() {
        return sharedPreferences.getString("bb_push_organization_id", "");
    }

    public void setApiKey(String apiKey) {
        this.editor.putString("bb_push_api_key", apiKey);
        this.editor.commit();
    }

    public String getApiKey() {
        return sharedPreferences.getString("bb_push_api_key", "");
    }

    public void setServerEnvironment(String serverEnvironment) {
        this.editor.putString("bb_push_server_environment", serverEnvironment);
        this.editor.commit();
    }

    public String getServerEnvironment() {
        // Unlike the other string getters, this one falls back to a fixed server address rather
        // than "" when nothing was stored.
        return sharedPreferences.getString("bb_push_server_environment", "https://www.pushservice-global.example");
    }

    public void setNotificationIconName(String notificationIconName) {
        this.editor.putString("bb_push_notification_icon_name", notificationIconName);
        this.editor.commit();
    }

    public String getNotificationIconName() {
        return sharedPreferences.getString("bb_push_notification_icon_name", "");
    }

    public void setRensariaAuthToken(String rensariaAuthToken) {
        this.editor.putString("bb_push_auth_token", rensariaAuthToken);
        this.editor.commit();
    }

    public String getRensariaAuthToken() {
        return sharedPreferences.getString("bb_push_auth_token", "");
    }

    public void setPushToken(String pushToken) {
        this.editor.putString("bb_push_token", pushToken);
        this.editor.commit();
    }

    public String getPushToken() {
        return sharedPreferences.getString("bb_push_token", "");
    }

    public void setTokenSent(boolean tokenSent) {
        this.editor.putBoolean("bb_push_token_sent", tokenSent);
        this.editor.commit();
    }

    public boolean isTokenSent() {
        return sharedPreferences.getBoolean("bb_push_token_sent", false);
    }

    public void setDeviceContext(DeviceContext deviceContext) {
        // A null deviceContext throws NullPointerException here before anything is written.
        this.editor.putString("bb_push_device_context", deviceContext.toJson().toString());
        this.editor.commit();
    }

    public DeviceContext getDeviceContext(Context context) {
        String deviceContext = sharedPreferences.getString("bb_push_device_context", "");
        // With nothing stored, a fresh DeviceContext is built from the Context but not saved, so
        // each call builds a new one until setDeviceContext runs; otherwise the String constructor
        // parses the stored JSON back.
        return "".equals(deviceContext) ? new DeviceContext(context) : new DeviceContext(deviceContext);
    }
}
