package com.melvovio.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the local database, or one record from the platform: column name to text value.
 */
public class DbRow {

    /**
     * Public and mutable, so callers may fill it directly. A key stored with a null value makes
     * hasKey true but getString return null.
     */
    public Map<String, String> values = new HashMap<>();

    public String getString(String key) {
        return values.get(key);
    }

    /**
     * def also replaces a value that is stored as null.
     */
    public String getString(String key, String def) {
        String value = values.get(key);
        return value != null ? value : def;
    }

    public String get(String key) {
        return getString(key);
    }

    public String getOrDefault(String key, String def) {
        return getString(key, def);
    }

    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    public boolean has(String key) {
        return hasKey(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
