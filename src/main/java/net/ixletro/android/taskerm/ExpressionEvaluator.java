/*
 * Resolves a structure access in three steps. The ACCESS pattern splits the text into a variable
 * name and a path, the variable is read from the local bundle and then the parent bundle, and
 * follow parses the value with JSONTokener and walks the path one STEP at a time. Text that does
 * not match, a missing value, or a value that is not JSON all end in the default value, and only a
 * non-null result is wrapped in ParsedValue. init has to run before any call that passes no
 * context.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads structure accesses: "%json.a.b", "%json[a]", "%json.list[2]". The variable's value is
 * parsed as JSON and followed key by key; array positions count from 1.
 */
public class ExpressionEvaluator {

    private static final String TAG = "ExpressionEvaluator";
    /**
     * Group 1 is the variable name and group 2 the whole path, e.g. "%json.list[2]" gives "%json"
     * and ".list[2]". The name must start with a letter, and at least one step must follow it.
     */
    private static final Pattern ACCESS = Pattern.compile("(%[A-Za-z][A-Za-z0-9_]*)((?:\\.[^.\\[\\]]+|\\[[^\\[\\]]+\\])+)");
    /**
     * Each match is one step: group 1 holds a dotted key and group 2 a bracketed one.
     */
    private static final Pattern STEP = Pattern.compile("\\.([^.\\[\\]]+)|\\[([^\\[\\]]+)\\]");

    public enum ValueType { Obj }

    public static class ParsedValue {
        public final Object value;

        ParsedValue(Object value) {
            this.value = value;
        }
    }

    /**
     * init keeps the first context it is given and ignores later calls; storing the application
     * context holds on to no activity.
     */
    private static Context appContext = null;

    public static synchronized void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Null when the expression is no structure access or leads nowhere; else the value found: a
     * List for a JSON array, text for an object, the plain value otherwise. A null context means
     * the one given to init.
     */
    public static ParsedValue evaluate(Context context, String expression, ValueType type, TaskRunContext runContext, Bundle localVars, Bundle parentVars, Object defaultValue, String errorPrefix) {
        Matcher m = ACCESS.matcher(expression.trim());
        Object found = null;
        if (m.matches()) {
            Context ctx = context != null ? context : appContext;
            // The parent bundle is asked only when the local lookup gives null.
            String text = VariableUtil.getVariableValue(ctx, m.group(1), localVars);
            if (text == null && parentVars != null) {
                text = VariableUtil.getVariableValue(ctx, m.group(1), parentVars);
            }
            try {
                // Text that parses to a plain value such as 42 has no keys, so any step ends in
                // null and the default is used.
                found = text == null ? null : follow(new JSONTokener(text).nextValue(), m.group(2));
            } catch (JSONException e) {
                Log.d(TAG, errorPrefix + m.group(1) + " is not JSON: " + e.getMessage());
            }
        }
        if (found == null) {
            found = defaultValue;
        }
        // When nothing is found and the default is null, the result is null rather than an empty
        // ParsedValue.
        return found == null ? null : new ParsedValue(found);
    }

    private static Object follow(Object value, String path) {
        Matcher step = STEP.matcher(path);
        // The walk stops as soon as a step gives null.
        while (step.find() && value != null) {
            String key = step.group(1) != null ? step.group(1) : step.group(2);
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).opt(key);
            } else if (value instanceof JSONArray && key.matches("\\d+")) {
                // Positions count from 1, so [2] reads index 1. [0] or a position past the end
                // reads null through opt.
                value = ((JSONArray) value).opt(Integer.parseInt(key) - 1);
            } else {
                // A non-numeric key on an array, or any key on a plain value, ends the walk with
                // null.
                value = null;
            }
        }
        // A JSON null counts as not found, so the default applies.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Object element = array.opt(i);
                // JSON nulls inside an array become Java nulls in the list.
                list.add(element == JSONObject.NULL ? null : element);
            }
            return list;
        }
        // A nested object is returned as its JSON text, e.g. {"b":1}.
        return value instanceof JSONObject ? value.toString() : value;
    }

    /** The elements of a List or array as text (null stays null), or null for anything else. */
    public static String[] toStringArray(Object value) {
        Object[] items;
        if (value instanceof List) {
            items = ((List<?>) value).toArray();
        } else if (value instanceof Object[]) {
            items = (Object[]) value;
        } else {
            return null;
        }
        String[] result = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            // Each element becomes text through toString, e.g. a number 3 becomes "3".
            result[i] = items[i] == null ? null : items[i].toString();
        }
        return result;
    }
}
