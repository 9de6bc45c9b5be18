// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID (Google's messaging service is not
// rebuilt): a token is made once per install and kept in the app's preferences until deleted.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("gms_instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            return getOrMakeToken(authorizedEntity + "|" + scope);
        }
    }

    private String getOrMakeToken(String key) {
        String token = preferences.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(key, token).commit();
        }
        return token;
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        preferences.edit().remove(authorizedEntity + "|" + scope).commit();
    }
}
