/*
 * Wraps one SharedPreferences file as a lazily created singleton with one shared editor, and every
 * write commits at once. Besides plain string get, put and remove, it stores a token with its
 * status as a JSON object and keeps a growing JSON array of push-unregister records under a single
 * key. getInstance must run before any other method, since the static prefs and editor are set
 * only there.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceStore {
    public static PreferenceStore instance;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    public static Object lock = new Object();

    public static PreferenceStore getInstance(Context context) {
        PreferenceStore preferenceHelper;
        // The lock makes the null check and the setup of prefs and editor run once even when
        // threads race; a Context passed on later calls is ignored.
        synchronized (lock) {
            if (instance == null) {
                instance = new PreferenceStore();
                // Mode 0 is Context.MODE_PRIVATE.
                prefs = context.getSharedPreferences("com.milatro.android.sdk", 0);
                editor = prefs.edit();
            }
            preferenceHelper = instance;
        }
        return preferenceHelper;
    }

    public String getString(String key) {
        // Gives null when the key is absent.
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously and returns only once the value is stored.
        editor.commit();
    }

    public void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    /**
     * Stores, for example, {"token":"t","status":"s"} under tokenKey; if building the JSON throws,
     * json stays null and null is passed to putString.
     */
    public void putTokenStatus(String tokenKey, String token, String status) {
        String json = null;
        JSONObject obj = new JSONObject();
        try {
            obj.put("token", token);
            obj.put("status", status);
            json = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString(tokenKey, json);
        editor.commit();
    }

    /**
     * Reads the stored array, appends one object holding the token, user id, project id and user
     * name, and writes the whole array back; with nothing stored it starts a new one-element
     * array.
     */
    public void addPushUnregisterEntry(String userName, String token, String userId, int projectId) {
        JSONArray array = null;
        String json = prefs.getString("push_unregister", null);
        if (json != null) {
            // a stored list that cannot be parsed leaves nothing to save
            try {
                array = new JSONArray(json);
                JSONObject object = new JSONObject();
                object.put("token", token);
                object.put("user_id", userId);
                object.put("project_id", projectId);
                object.put("user_name", userName);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            array = new JSONArray();
            JSONObject object = new JSONObject();
            try {
                object.put("token", token);
                object.put("user_id", userId);
                object.put("project_id", projectId);
                object.put("user_name", userName);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // If the stored list parsed but adding the new object threw, the array is still written
        // back without the new entry.
        if (array != null) {
            editor.putString("push_unregister", array.toString());
            editor.commit();
        }
    }
}
