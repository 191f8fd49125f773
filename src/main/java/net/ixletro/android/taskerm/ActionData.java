/*
 * Stores a record as a Bundle and gives typed access to its ints, strings, booleans, nested
 * records (Bundles) and record lists (parcelable Bundle lists). fromJson builds the same layout
 * from a JSONObject, recursing into objects and object arrays, so records read from the data file
 * and records built in code are read by the same getters. Nothing is copied: every put writes into
 * the Bundle that toBundle returns, and nested records share their Bundles with the parent.
 */
package net.ixletro.android.taskerm;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's packed record: typed key/values and nested record lists, held in a Bundle so it can
 * travel in an intent as is. The data file is made of the same records, read from JSON.
 */
public class ActionData {

    /**
     * Shared with whoever passed it in and whoever receives it from toBundle, so a change shows on
     * both sides.
     */
    private final Bundle bundle;

    public ActionData() {
        this(new Bundle());
    }

    public ActionData(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle toBundle() {
        return bundle;
    }

    /**
     * JSON objects become nested records, arrays of objects record lists, other arrays lists of
     * ints (when the first element is an int) or of strings.
     */
    public static ActionData fromJson(JSONObject json) throws JSONException {
        ActionData data = new ActionData();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                data.bundle.putBundle(key, fromJson((JSONObject) value).bundle);
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                // The type of the first element picks the list type for the whole array; an empty
                // array has no first element and becomes an empty string list.
                Object first = array.length() > 0 ? array.get(0) : null;
                if (first instanceof JSONObject) {
                    List<ActionData> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // getJSONObject throws JSONException when a later element is not an
                        // object, so a mixed array fails the whole read.
                        list.add(fromJson(array.getJSONObject(i)));
                    }
                    data.putList(key, list);
                } else if (first instanceof Integer) {
                    ArrayList<Integer> ints = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // getInt coerces the later elements: 2.7 becomes 2 and "5" becomes 5,
                        // while a non-numeric text throws.
                        ints.add(array.getInt(i));
                    }
                    data.bundle.putIntegerArrayList(key, ints);
                } else {
                    ArrayList<String> strings = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // getString turns numbers and booleans into their text, so 3 becomes "3".
                        strings.add(array.getString(i));
                    }
                    data.bundle.putStringArrayList(key, strings);
                }
            } else if (value instanceof Boolean) {
                data.bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                data.bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                // Integer is tested first, so only values held as Long land here; doubles and
                // other Number types go on to putDouble.
                data.bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                data.bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value != JSONObject.NULL) {
                data.bundle.putString(key, value.toString());
            }
        }
        return data;
    }

    public boolean has(String key) {
        return bundle.containsKey(key);
    }

    // The raw value: String, Integer, Boolean, Bundle, lists...; null when absent.
    public Object get(String key) {
        return bundle.get(key);
    }

    public int getInt(String key, int defaultValue) {
        // The default comes back both when the key is absent and when the key holds another type.
        return bundle.getInt(key, defaultValue);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return bundle.getBoolean(key, defaultValue);
    }

    public ActionData getRecord(String key) {
        Bundle b = bundle.getBundle(key);
        // Null when absent, unlike getList, so callers must check for it.
        return (b == null) ? null : new ActionData(b);
    }

    // Empty when absent.
    public List<ActionData> getList(String key) {
        List<ActionData> list = new ArrayList<>();
        // Each call makes fresh wrappers, but they share the stored Bundles, so an edit to a
        // returned record changes this record.
        ArrayList<Bundle> bundles = bundle.getParcelableArrayList(key);
        if (bundles != null) {
            for (Bundle b : bundles) {
                list.add(new ActionData(b));
            }
        }
        return list;
    }

    // Empty when absent.
    public List<Integer> getIntList(String key) {
        ArrayList<Integer> list = bundle.getIntegerArrayList(key);
        // When present, the stored list itself is returned, so adding to it changes the record;
        // the empty list for an absent key is new and is not stored.
        return (list == null) ? new ArrayList<Integer>() : list;
    }

    // Empty when absent.
    public List<String> getStringList(String key) {
        ArrayList<String> list = bundle.getStringArrayList(key);
        return (list == null) ? new ArrayList<String>() : list;
    }

    public void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public void putList(String key, List<ActionData> list) {
        // Only the records' Bundles are stored, so later changes to those records show in this
        // one.
        ArrayList<Bundle> bundles = new ArrayList<>();
        for (ActionData d : list) {
            bundles.add(d.bundle);
        }
        bundle.putParcelableArrayList(key, bundles);
    }
}
