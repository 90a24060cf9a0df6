/*
 * Thin wrapper over one private SharedPreferences file: the constructor opens it once, and each
 * put method writes through a shared editor and commits at once, so the value is on disk when the
 * call returns.
 */
package com.lorrinex.autothink.data;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Constructor for initialization of SharedPreferences.
     *
     * @param prefName Preference file name
     */
    public PrefsStore(Context context, String prefName) {
        init(context, prefName);
    }

    public SharedPreferences init(Context context, String prefName) {
        // Only the first call opens a file; a later call with another name keeps and returns the
        // preferences already open.
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
        return prefs;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public String getString(String key){
        // A missing key reads as null.
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }
    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }
    public boolean getBoolean(String key){
        // A missing key reads as false.
        return prefs.getBoolean(key, false);
    }

    /**
     * Clear preference values stored in SharedPreferences object.
     */
    public void clear() {
        // Removes every key in this preferences file, not only keys written through this class.
        editor.clear();
        editor.commit();
    }
}
