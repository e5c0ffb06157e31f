/*
 * Backs ListCache with the private "list_cache" SharedPreferences file. entries builds a new map
 * of every stored string. put, remove and clear use apply, so each change is in memory at once and
 * written to disk later.
 */
package com.elnetia.codexmobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * ListCache's Store, kept in its own private SharedPreferences file.
 */
final class PreferenceStore implements ListCache.Store {
    private final SharedPreferences prefs;

    PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("list_cache", Context.MODE_PRIVATE);
    }

    @Override
    public Map<String, String> entries() {
        Map<String, String> result = new HashMap<>();
        // Non-string values are skipped; only strings are written through this store.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) result.put(entry.getKey(), (String) entry.getValue());
        }
        return result;
    }

    @Override
    public String get(String key) { return prefs.getString(key, null); }

    /**
     * apply updates the in-memory values right away, so a get straight after sees the new value.
     */
    @Override
    public void put(String key, String value) { prefs.edit().putString(key, value).apply(); }

    @Override
    public void remove(String key) { prefs.edit().remove(key).apply(); }

    @Override
    public void clear() { prefs.edit().clear().apply(); }
}
