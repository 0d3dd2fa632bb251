/*
 * Every getter and setter opens the "checadorts" preferences file in private mode. Setters write
 * with apply, so later reads in this process see the value at once while the disk write happens
 * afterwards.
 */
package com.zallalio.checadorts.application;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preferences of the app, read and written by key. Missing keys give "", 0 or false.
 * Activities create it before their context is attached, so the preferences are opened on use.
 */
public class SPClass {

    private final Context context;

    public SPClass(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("checadorts", Context.MODE_PRIVATE);
    }

    public String strGetSP(String key) {
        return preferences().getString(key, "");
    }

    public void strSetSP(String key, String value) {
        // A null value removes the key, so it later reads back as "".
        preferences().edit().putString(key, value).apply();
    }

    public int intGetSP(String key) {
        return preferences().getInt(key, 0);
    }

    public void intSetSP(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public boolean boolGetSP(String key) {
        return preferences().getBoolean(key, false);
    }

    public void boolSetSP(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
