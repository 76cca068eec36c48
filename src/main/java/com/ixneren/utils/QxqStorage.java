/*
 * Reads and writes strings in the private "qxq_storage" shared preferences, where a missing key
 * reads as an empty string.
 */
package com.ixneren.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class QxqStorage {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("qxq_storage", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk asynchronously, but the in-memory value is visible to getString at
        // once.
        preferences(context).edit().putString(key, value).apply();
    }
}
