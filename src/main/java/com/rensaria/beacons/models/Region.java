/*
 * Turns a table-shaped JSON array into Region objects: the first row lists key names and each
 * later row gives values in the same column order. Each Region then reads its uuid and major from
 * those keys.
 */
package com.rensaria.beacons.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region {

    String UUID;
    long major;

    public static ArrayList<Region> getRegionsArrayFromJson(JSONArray json) throws JSONException {
        ArrayList<Region> list = new ArrayList<Region>();

        if (json != null && json.length() > 0) {
            JSONArray keys = (JSONArray) json.get(0);
            // One object is reused for every row, but each row overwrites every key before the
            // Region reads its values. For example, [["uuid","major"],["X",5]] yields one Region
            // with major 5, and a header-only array yields an empty list.
            JSONObject obj = new JSONObject();
            for (int i = 0; i < keys.length(); i++) {
                obj.put((String) keys.get(i), 0);
            }

            for (int i = 1; i < json.length(); i++) {
                for (int j = 0; j < keys.length(); j++) {
                    obj.put((String) keys.get(j), ((JSONArray) json.get(i)).get(j));
                }

                list.add(new Region(obj));

            }
        }

        return list;

    }

    public Region(JSONObject json) {

        try {
            this.UUID = json.getString("uuid");
            this.major = json.getLong("major");
        } catch (JSONException e) {
            // If uuid is missing, major is never read, so both fields keep their defaults of null
            // and 0.
            e.printStackTrace();
        }

    }
}
