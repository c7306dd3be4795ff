/*
 * Wraps Android SharedPreferences for string storage. A single value uses its key as both the
 * preference file name and the entry key, so each key lives in its own file. Arrays go in a named
 * file as a size entry plus one entry per index. Missing values come back as the text "null"
 * rather than Java null, and writes use commit, which blocks until stored.
 */
package com.welrevio.flygo;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private Context mContext;

    public Preferences(Context context) {
        mContext = context;
    }

    public void set(String key, String value) {
        editor = mContext.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public boolean savePreferenceArray(String preference, String[] value, String name) {
        editor = mContext.getSharedPreferences(preference, Context.MODE_PRIVATE).edit();
        // An array of length 3 named "a" becomes a_size=3, a_0, a_1 and a_2. Older entries beyond
        // the new size stay in the file but are ignored, because loading stops at a_size.
        editor.putInt(name + "_size", value.length);
        for (int i = 0; i < value.length; i++) {
            editor.putString(name + "_" + i, value[i]);
        }
        return editor.commit();
    }

    public String get(String key) {
        sharedPreferences = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "null");
    }

    public String[] loadPreferencArray(String preference, String name) {
        sharedPreferences = mContext.getSharedPreferences(preference, Context.MODE_PRIVATE);
        // The size defaults to 0, so an array that was never saved loads as an empty array, not
        // null.
        int size = sharedPreferences.getInt(name + "_size", 0);
        String array[] = new String[size];
        for (int i = 0; i < size; i++) {
            array[i] = sharedPreferences.getString(name + "_" + i, "null");
        }
        return array;
    }

    public String get_default(String key) {
        sharedPreferences = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        // The fallback comes from a string resource named exactly like the key, so such a resource
        // must exist for this method to work.
        int value = mContext.getResources().getIdentifier(key, "string", mContext.getPackageName());
        return sharedPreferences.getString(key, mContext.getResources().getString(value));
    }

    public void clear(String key) {
        editor = mContext.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        // Removes only the single entry under key; arrays written by savePreferenceArray are not
        // affected.
        editor.remove(key);
        editor.commit();
    }
}
