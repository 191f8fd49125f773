/*
 * Reads, writes and expands task variables. Lowercase names go to the caller's Bundle. Other names
 * go to a static globals map that mirrors the "vars" SharedPreferences: globals(Context) loads it
 * lazily, and setGlobal and clearGlobal write through to it. An array is stored as numbered names
 * rather than a list, and elements() gathers them into a TreeMap by number for most array helpers.
 * expandVariables substitutes text through getVariableValue, which turns each REFERENCE match into
 * a plain, indexed, count or joined lookup, while BUILT_IN maps the service's numeric ids to
 * global names.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.fenvolia.taskerm.profile.ProfileVariables;
import com.fenvolia.taskerm.structuredoutput.StructuredOutputArgs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Variables are named "%name". An all-lowercase name is local: it lives in the task's Bundle.
 * Any uppercase letter makes it global: kept in the "vars" preferences and in memory. Array
 * elements are %arr1, %arr2...; in text %arr(#) is their count, %arr(n) element n and %arr()
 * all of them joined with ",".
 */
public class VariableUtil {

    private static final String TAG = "VariableUtil";
    private static final String PREFS_NAME = "vars";

    // Built-in variables the service sets by number; they are globals.
    private static final Map<Integer, String> BUILT_IN = new HashMap<>();
    static {
        BUILT_IN.put(41, "%HTTPR");
        BUILT_IN.put(42, "%HTTPD");
        BUILT_IN.put(43, "%HTTPL");
        BUILT_IN.put(76, "%SPEECH");
        BUILT_IN.put(77, "%TRUN");
        BUILT_IN.put(92, "%VOICE");
    }
    /**
     * A global that setTrackVariable sets and that the music reset helpers clear.
     */
    private static final String MEDIA_TRACK = "%MTRACK";

    /**
     * A '%', then a letter, then letters, digits or '_'. "%1" is therefore not a name, and numeric
     * keys never count as variables.
     */
    private static final String NAME = "%[A-Za-z][A-Za-z0-9_]*";
    private static final Pattern NAME_PATTERN = Pattern.compile(NAME);
    // A reference in text: a name with an optional array index.
    static final Pattern REFERENCE = Pattern.compile("(" + NAME + ")(?:\\((#|\\d{0,9})\\))?");
    // A name to write to: an optional index, possibly a variable, and an optional structure path.
    private static final Pattern TARGET = Pattern.compile("(" + NAME + ")(?:\\((\\d+|" + NAME + ")\\))?([.\\[].*)?");

    /**
     * The cached globals. It is null until the first read and again after onArrayChanged, and it
     * is guarded by the class lock.
     */
    private static Map<String, String> globals = null;
    /**
     * The preferences the cache was filled from. setGlobal and clearGlobal write through it, so
     * they call globals(context) first to make sure it is set.
     */
    private static SharedPreferences loadedFrom = null;

    public static boolean isLocal(String name) {
        // Compares the name with its ROOT-lowercased form, so digits and '_' count as lowercase
        // and the device locale has no effect. "%my_1" is local; "%My" and "%HTTPR" are global.
        return name.equals(name.toLowerCase(Locale.ROOT));
    }

    /** A variable name stands for a value known only when the task runs. */
    public static boolean isReservedName(String text) {
        // Null gives false. The whole text must be one bare name, so "%a b" and "%arr(1)" give
        // false.
        return text != null && NAME_PATTERN.matcher(text).matches();
    }

    /** The number of global variables currently set. */
    public static synchronized int getActiveCount() {
        // Counts only the cached map. Before the first globals(context) call, or after
        // onArrayChanged, it reports 0 even when the preferences hold values.
        return globals == null ? 0 : globals.size();
    }

    // Globals are read from the preferences once per preferences instance.
    private static synchronized Map<String, String> globals(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The map is rebuilt when there is no cache or when the preferences object differs from
        // the one last loaded.
        if (globals == null || loadedFrom != prefs) {
            globals = new HashMap<>();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                // String.valueOf turns any non-string preference, such as an int or a boolean,
                // into text, so every global reads back as a String.
                globals.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            loadedFrom = prefs;
        }
        return globals;
    }

    private static synchronized void setGlobal(Context context, String name, String value) {
        // globals(context) runs first so that loadedFrom is current. The map changes at once,
        // while apply writes the preferences in the background.
        globals(context).put(name, value);
        loadedFrom.edit().putString(name, value).apply();
    }

    public static synchronized void clearGlobal(Context context, String name) {
        globals(context).remove(name);
        loadedFrom.edit().remove(name).apply();
    }

    /**
     * Looks up one exact stored name without parsing an index. A local comes from the Bundle, with
     * any stored object turned into text; a global comes from the cache. A local name with no
     * Bundle counts as unset.
     */
    private static String getPlain(Context context, String name, Bundle localVars) {
        if (isLocal(name)) {
            if (localVars == null) {
                return null;
            }
            Object value = localVars.get(name);
            return value == null ? null : String.valueOf(value);
        }
        // Only the global read takes the class lock; the Bundle is read without it.
        synchronized (VariableUtil.class) {
            return globals(context).get(name);
        }
    }

    static synchronized List<String> getGlobalNames(Context context) {
        // Returns a copy, so callers can clear globals while looping over the result.
        return new ArrayList<>(globals(context).keySet());
    }

    /** The elements of array name (e.g. "%arr"), ordered by their number. */
    static List<String> getArrayElements(Context context, String name, Bundle localVars) {
        // Returns the values only, so gaps close up: %arr1 and %arr3 give a two-item list.
        return new ArrayList<>(elements(context, name, localVars).values());
    }

    /** Accepts "%name", "%arr(n)", "%arr(#)" and "%arr()". Null when unset. */
    public static String getVariableValue(Context context, String name, Bundle localVars) {
        // matches() needs the whole argument to be one reference, so "%a %b" or trailing text
        // gives null.
        Matcher m = REFERENCE.matcher(name);
        if (!m.matches()) {
            return null;
        }
        String base = m.group(1);
        String index = m.group(2);
        if (index == null) {
            return getPlain(context, base, localVars);
        }
        // A digit index reads a single element. "%arr(03)" parses to 3 and reads "%arr3";
        // "%arr(0)" reads "%arr0".
        if (index.length() > 0 && !index.equals("#")) {
            return getPlain(context, base + Integer.parseInt(index), localVars);
        }
        // Both "#" and an empty index need every element.
        List<String> elements = getArrayElements(context, base, localVars);
        if (index.equals("#")) {
            // This is the number of set elements, not the highest index: %arr1 and %arr5 give "2".
            // An array with no elements gives "0", never null.
            return String.valueOf(elements.size());
        }
        // An empty array counts as unset, so "%arr()" in text is kept or blanked like any other
        // unset reference.
        return elements.isEmpty() ? null : joinComma(elements);
    }

    public static boolean isVariableSet(Context context, String name, Bundle localVars) {
        return getVariableValue(context, name, localVars) != null;
    }

    public static String replaceVariables(Context context, String text, Bundle localVars) {
        // One pass, unset references kept as written, and no decimal conversion.
        return expandVariables(context, text, false, false, true, true, null, localVars);
    }

    /**
     * Replaces each variable reference in text by its value. For maths (numeric) the locale's
     * decimal separator in values becomes '.', unless skipNumericConversion. With recurse, values
     * that hold references are expanded again (at most 10 rounds). An unset reference stays as
     * written when keepUnset, else it becomes "", and is added to unset when that is not null.
     */
    public static String expandVariables(Context context, String text, boolean numeric, boolean recurse, boolean keepUnset, boolean skipNumericConversion, List<String> unset, Bundle localVars) {
        if (text == null) {
            return null;
        }
        // Read once per call; it is only used when numeric is set.
        String separator = ConfigUtil.getDecimalSeparator();
        // The round cap stops a value that refers to itself, such as %a set to "%a", from looping
        // forever when recurse is on.
        for (int round = 0; round < 10; round++) {
            Matcher m = REFERENCE.matcher(text);
            StringBuffer result = new StringBuffer();
            boolean replaced = false;
            while (m.find()) {
                String value = getVariableValue(context, m.group(), localVars);
                if (value == null) {
                    // Only the first round records unset references, so a reference that an
                    // expanded value brought in is not reported.
                    if (unset != null && round == 0) {
                        unset.add(m.group());
                    }
                    value = keepUnset ? m.group() : "";
                } else {
                    replaced = true;
                    // With separator "," and numeric set, the value "3,5" becomes "3.5". Only the
                    // variable values are converted, never the surrounding text.
                    if (numeric && !skipNumericConversion && !separator.equals(".")) {
                        value = value.replace(separator, ".");
                    }
                }
                // quoteReplacement keeps '$' and '\' in values literal; appendReplacement would
                // otherwise read them as group references.
                m.appendReplacement(result, Matcher.quoteReplacement(value));
            }
            m.appendTail(result);
            text = result.toString();
            // Stops after one round without recurse, or when a round found nothing set, because
            // another pass would give the same text.
            if (!recurse || !replaced) {
                break;
            }
        }
        return text;
    }

    /**
     * The name to write to, trimmed: "%name", "%arr(n)", "%arr(%i)" or a structure path (which
     * callers refuse). An empty name stays empty: the callers whose name may be left out check
     * for it. Null, logged, for anything else or an index when allowIndex is false.
     */
    public static String resolveVariableName(Context context, String name, Bundle localVars, boolean allowIndex, String actionName) {
        // A null name is treated like an empty one.
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.length() == 0) {
            return trimmed;
        }
        Matcher m = TARGET.matcher(trimmed);
        // Group 2 is the index, so "%arr(1)" fails when allowIndex is false. A name that passes is
        // returned as written, index unresolved, for expandIndexedName.
        if (!m.matches() || (!allowIndex && m.group(2) != null)) {
            Log.w(TAG, actionName + ": not a variable name: " + name);
            return null;
        }
        return trimmed;
    }

    /** "%arr(3)" becomes "%arr3"; an index given as a variable is read first. Null if bad. */
    public static String expandIndexedName(Context context, String name, Bundle localVars, String source) {
        Matcher m = TARGET.matcher(name);
        // With no match or no index, the name is returned unchanged, so a plain "%a" passes
        // through.
        if (!m.matches() || m.group(2) == null) {
            return name;
        }
        String index = m.group(2);
        // An index given as a variable is read by exact name. If it is unset, index becomes null
        // and falls into the -1 path below.
        if (index.startsWith("%")) {
            index = getPlain(context, index, localVars);
        }
        int n = -1;
        try {
            // If %i holds " 4 ", "%arr(%i)" trims it to 4 and gives "%arr4". A value such as "abc"
            // fails to parse and leaves -1.
            n = index == null ? -1 : Integer.parseInt(index.trim());
        } catch (NumberFormatException e) {
            // reported below
        }
        // Indexes start at 1: 0, negative numbers and values that do not parse are logged and give
        // null.
        if (n < 1) {
            Log.w(TAG, source + ": bad array index in " + name);
            return null;
        }
        // The structure tail is kept, so "%arr(2).x" gives "%arr2.x".
        return m.group(1) + n + (m.group(3) == null ? "" : m.group(3));
    }

    /** Stores value (null clears) in localVars or the global store, by the name's case. */
    public static void setVariable(Context context, String name, String value, boolean fromService, Bundle localVars, String caller, Integer repeatCount, Integer[] runningIndex, Integer taskId) {
        // A null value removes the variable instead of storing null.
        if (value == null) {
            clear(context, name, localVars);
        } else if (isLocal(name)) {
            // A local name with no Bundle is logged and returned early, so the debug line below is
            // skipped.
            if (localVars == null) {
                Log.w(TAG, caller + ": no local variables to set " + name + " in");
                return;
            }
            localVars.putString(name, value);
        } else {
            setGlobal(context, name, value);
        }
        // Logged only after a store or clear succeeds; the log line includes the value.
        Log.d(TAG, caller + ": " + name + " = " + value + (taskId == null ? "" : " (task " + taskId + ")"));
    }

    public static void setVariableStructured(Context context, String name, String value, boolean fromService, Bundle localVars, String caller, StructuredOutputArgs args) throws ProfileVariables.ProfileVariableException {
        // A structure path such as "%json.x" is refused with an exception instead of being
        // written.
        if (VariableUtils.isStructuredName(name)) {
            throw new ProfileVariables.ProfileVariableException("can't write to variable structure " + name);
        }
        setVariable(context, name, value, fromService, localVars, caller, null, null, null);
    }

    /** Like setVariable, for a name still to be checked and indexed. */
    public static void setShellVariable(Context context, String name, String value, boolean fromService, Bundle localVars, String caller, Integer repeatCount, Integer[] runningIndex, Integer taskId) {
        // The name is checked with the index allowed, then "%arr(%i)"-style indexes are resolved.
        // Each step logs and gives null for a bad name.
        String target = resolveVariableName(context, name, localVars, true, caller);
        if (target != null) {
            target = expandIndexedName(context, target, localVars, caller);
        }
        // A structure path survives expandIndexedName, so it is refused here, after its index has
        // been resolved.
        if (target == null || VariableUtils.isStructuredName(target)) {
            Log.w(TAG, caller + ": can't write to " + name);
            return;
        }
        setVariable(context, target, value, fromService, localVars, caller, repeatCount, runningIndex, taskId);
    }

    public static void setVariable(Context context, String name, String value, boolean fromService, Bundle localVars, String caller) {
        setVariable(context, name, value, fromService, localVars, caller, null, null, null);
    }

    // Clears every element name1, name2... of array name, before it is filled again.
    public static void clearList(Context context, String name, Bundle localVars) {
        // The keys are copied first, because clear removes entries from the same Bundle or globals
        // that the loop reads.
        List<String> keys = new ArrayList<>();
        if (isLocal(name)) {
            if (localVars != null) {
                keys.addAll(localVars.keySet());
            }
        } else {
            keys.addAll(getGlobalNames(context));
        }
        for (String key : keys) {
            // Matches only the name followed by digits. For "%arr", "%arr12" is cleared, but
            // "%arrx1" and "%arr" itself are not.
            if (key.length() > name.length() && key.startsWith(name) && key.substring(name.length()).matches("\\d+")) {
                clear(context, key, localVars);
            }
        }
    }

    // An array's elements are all written.
    public static void finishList(Context context, String name, Bundle localVars) {
        Log.d(TAG, name + ": " + getArrayElements(context, name, localVars).size() + " elements");
    }

    /**
     * The name's case picks the store, and a local name with no Bundle is ignored.
     */
    static void clear(Context context, String name, Bundle localVars) {
        if (isLocal(name)) {
            if (localVars != null) {
                localVars.remove(name);
            }
        } else {
            clearGlobal(context, name);
        }
    }

    /** %caller1 is caller, then the stack entries follow as %caller2, %caller3... */
    public static void putCallerStack(String caller, List<String> stackList, Bundle bundle) {
        // Caller "A" with stack ["B", "C"] gives %caller1=A, %caller2=B and %caller3=C. A null
        // caller makes the stack start at %caller1.
        List<String> callers = new ArrayList<>();
        if (caller != null) {
            callers.add(caller);
        }
        if (stackList != null) {
            callers.addAll(stackList);
        }
        for (int i = 0; i < callers.size(); i++) {
            bundle.putString("%caller" + (i + 1), callers.get(i));
        }
    }

    public static void setVariable(Context context, int id, String value) {
        // The id is looked up in BUILT_IN, and the value goes straight to the global store.
        setGlobal(context, BUILT_IN.get(id), value);
    }

    public static void clearVariable(Context context, int id) {
        clearGlobal(context, BUILT_IN.get(id));
    }

    /** Sets a built-in from its live source, or clears it when it has none (any more). */
    public static void refreshVariable(ExecuteService service, int id) {
        // Only id 77 has a live source here, so every other id clears its variable.
        String value = id == 77 ? ExecuteService.getRunningTasksString() : null;
        // An empty string counts as no value, so the variable is cleared instead of being set to
        // "".
        if (value == null || value.length() == 0) {
            clearVariable(service, id);
        } else {
            setVariable(service, id, value);
        }
    }

    public static void updateVariable(ExecuteService service, int id) {
        refreshVariable(service, id);
    }

    /** A wait for a built-in's value ran out: it has no value. */
    public static void notifyWaitTimeout(Context context, int id) {
        // Logs the global's name for the id, then clears that global.
        Log.i(TAG, "wait for " + BUILT_IN.get(id) + " timed out");
        clearVariable(context, id);
    }

    public static void clearMediaVariables(Context context) {
        clearGlobal(context, MEDIA_TRACK);
    }

    static String joinComma(List<String> values) {
        // Commas inside values are not escaped, so "a,b" and "c" join as "a,b,c".
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }

    // Logs a name that did not resolve (null), so that an action writing to it says why it fails.
    public static void checkVariable(Context context, String name, Bundle localVars) {
        // Only logs; the caller decides what to do with a null name.
        if (name == null) {
            Log.w(TAG, "no valid variable name");
        }
    }

    // The set elements of array name by their number.
    private static TreeMap<Integer, String> elements(Context context, String name, Bundle localVars) {
        // Reads the keys of the store the name's case selects. Global names come as a copy from
        // getGlobalNames.
        Collection<String> keys;
        if (isLocal(name)) {
            keys = localVars == null ? new ArrayList<String>() : localVars.keySet();
        } else {
            keys = getGlobalNames(context);
        }
        TreeMap<Integer, String> elements = new TreeMap<>();
        for (String key : keys) {
            // For each key that is the name plus digits, the value is read with getPlain and filed
            // under the numeric suffix. The TreeMap then orders the elements by number, so
            // "%arr10" comes after "%arr2", unlike string order.
            if (key.length() > name.length() && key.startsWith(name) && key.substring(name.length()).matches("\\d+")) {
                String value = getPlain(context, key, localVars);
                // Element names whose value reads as null are left out.
                if (value != null) {
                    elements.put(Integer.valueOf(key.substring(name.length())), value);
                }
            }
        }
        return elements;
    }

    /** The names of the set elements ("%arr1", "%arr3"...) by number; none unless wanted. */
    public static List<String> getArrayNames(Context context, String name, boolean wanted, Bundle localVars) {
        List<String> names = new ArrayList<>();
        if (wanted) {
            for (Integer index : elements(context, name, localVars).keySet()) {
                // Each name is rebuilt from the array name plus the parsed number.
                names.add(name + index);
            }
        }
        return names;
    }

    /**
     * The values of the set elements by number, so positional operations see them in order;
     * compacting leaves out the empty ones.
     */
    public static List<String> getArrayValues(Context context, String name, boolean positional, boolean compacting, Bundle localVars) {
        List<String> values = new ArrayList<>();
        for (String value : elements(context, name, localVars).values()) {
            // With compacting, elements holding "" are dropped, so [a, "", b] gives [a, b].
            if (!compacting || value.length() > 0) {
                values.add(value);
            }
        }
        return values;
    }

    /** Stores values as name1, name2...; clearFirst removes the old elements before. */
    public static void setArrayValues(Context context, String name, List<String> values, Bundle localVars, boolean clearFirst) {
        if (clearFirst) {
            clearArray(context, name, localVars);
        }
        // Elements are written from 1 in list order. Without clearFirst, old elements beyond
        // values.size() remain: three old elements and two new values leave the old %arr3 in
        // place.
        for (int i = 0; i < values.size(); i++) {
            setVariable(context, name + (i + 1), values.get(i), true, localVars, "array", null, null, null);
        }
    }

    public static void setLocalVariables(List<String> names, List<String> values, Bundle localVars) {
        for (int i = 0; i < names.size(); i++) {
            // The names are used as given, without a case check, so even a name with uppercase
            // letters goes into the Bundle.
            localVars.putString(names.get(i), values.get(i));
        }
    }

    public static void setGlobalVariables(Context context, List<String> names, List<String> values) {
        for (int i = 0; i < names.size(); i++) {
            setGlobal(context, names.get(i), values.get(i));
        }
    }

    /** Removes the elements name1, name2... of an array; the variable name itself stays. */
    public static void clearArray(Context context, String name, Bundle localVars) {
        // elements() builds a new TreeMap, so removing from the store while looping over its keys
        // does not disturb the loop.
        for (Integer index : elements(context, name, localVars).keySet()) {
            clear(context, name + index, localVars);
        }
    }

    /**
     * Sets the element at 1-based position, or after the last one for Integer.MAX_VALUE;
     * clearFirst empties the array before.
     */
    public static void setItemAt(Context context, String name, int position, String value, boolean clearFirst, Bundle localVars) {
        if (clearFirst) {
            clearArray(context, name, localVars);
        }
        if (position == Integer.MAX_VALUE) {
            TreeMap<Integer, String> elements = elements(context, name, localVars);
            // Appending goes after the highest set index, not after the count: with %arr1 and
            // %arr5 set, the value goes to %arr6.
            position = elements.isEmpty() ? 1 : elements.lastKey() + 1;
        }
        setVariable(context, name + position, value, true, localVars, "array", null, null, null);
    }

    public static void setItemAt(Context context, String name, int position, String value, Bundle localVars) {
        setItemAt(context, name, position, value, false, localVars);
    }

    /** The variable itself, if set, and its set array elements. */
    public static int countVariableItems(Context context, String name, Bundle localVars) {
        // %arr set together with %arr1 and %arr2 gives 3.
        return elements(context, name, localVars).size() + (getPlain(context, name, localVars) == null ? 0 : 1);
    }

    public static void clearVariableItems(Context context, String name, Bundle localVars) {
        // Clears the numbered elements first, then the variable itself.
        clearArray(context, name, localVars);
        clear(context, name, localVars);
    }

    /** The global store, for writing many elements at once; onArrayChanged must follow. */
    public static SharedPreferences getPrefs(Context context) {
        // Writes made through this object bypass the globals cache, which is why onArrayChanged
        // has to drop the cache afterwards.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Elements of a global array went to the preferences directly: memory reads them again. */
    public static synchronized void onArrayChanged(Context context, String name, Bundle localVars) {
        if (!isLocal(name)) {
            // Dropping the cache makes globals(context) reload from the preferences on its next
            // use. Nothing is dropped for a local name.
            globals = null;
        }
    }

    /**
     * Null for a null name. An array reference ("%arr(2)") is read only with arrayRefs; a name
     * unset in localVars is looked up in parentVars when given.
     */
    public static String getVariableValue(Context context, String name, Bundle parentVars, boolean arrayRefs, Bundle localVars) {
        // The contains("(") test rejects any name with parentheses, so without arrayRefs "%arr(#)"
        // and "%arr()" are refused as well.
        if (name == null || (!arrayRefs && name.contains("("))) {
            return null;
        }
        String value = getVariableValue(context, name, localVars);
        // parentVars is passed in as the local Bundle, so only local names can give a different
        // result. A global name is simply looked up again.
        if (value == null && parentVars != null) {
            value = getVariableValue(context, name, parentVars);
        }
        return value;
    }

    // age in ms of the latest GPS fix when it arrived
    private static volatile long gpsFixAge = 0;

    public static void setGpsFixAge(long age) {
        gpsFixAge = age;
    }

    // %LOC (lat,long), %LOCACC, %LOCALT, %LOCSPD, %LOCTMS (seconds) from the latest GPS fix
    public static void updateGpsLocationVars(Context context) {
        android.location.Location l = LocationContext.getGpsLocation();
        // With no fix nothing is written, so the previous values remain.
        if (l != null) {
            setGlobal(context, "%LOC", LocationContext.describe(l));
            setGlobal(context, "%LOCACC", String.valueOf(l.getAccuracy()));
            setGlobal(context, "%LOCALT", String.valueOf(l.getAltitude()));
            setGlobal(context, "%LOCSPD", String.valueOf(l.getSpeed()));
            // getTime is in milliseconds since the epoch, so dividing by 1000 gives whole seconds.
            setGlobal(context, "%LOCTMS", String.valueOf(l.getTime() / 1000));
        }
    }

    // %LOCN (lat,long), %LOCNACC and %LOCNTMS from the latest network fix
    public static void updateNetLocationVars(Context context) {
        android.location.Location l = LocationContext.getNetLocation();
        if (l != null) {
            setGlobal(context, "%LOCN", LocationContext.describe(l));
            setGlobal(context, "%LOCNACC", String.valueOf(l.getAccuracy()));
            // The same millisecond-to-second conversion as for the GPS fix.
            setGlobal(context, "%LOCNTMS", String.valueOf(l.getTime() / 1000));
        }
    }

    public static void setBuiltinVariable(Context context, int id, String value) {
        setVariable(context, id, value);
    }

    public static void setTrackVariable(Context context, String title) {
        setGlobal(context, MEDIA_TRACK, title);
    }

    // Before a track starts, and after one ends, no track is playing.
    public static void resetMusicVariables(Context context) {
        // Clears only %MTRACK.
        clearMediaVariables(context);
    }

    public static void updateMusicState(Context context) {
        clearMediaVariables(context);
    }

    public static String ringerModeName(int mode) {
        // Any mode other than silent or vibrate, including unknown values, reads as "normal".
        switch (mode) {
            case android.media.AudioManager.RINGER_MODE_SILENT:
                return "silent";
            case android.media.AudioManager.RINGER_MODE_VIBRATE:
                return "vibrate";
            default:
                return "normal";
        }
    }

    // A local variable as name and value, for storeVariable.
    public static String[] buildVariable(String name, String value) {
        // Adds the '%' only when it is missing, so "a" and "%a" both give "%a"; the value is kept
        // as it is.
        return new String[]{name.startsWith("%") ? name : "%" + name, value};
    }

    public static void storeVariable(String[] variable, Context context, Bundle localVars) {
        // Always stores into the Bundle, whatever the case of the name.
        localVars.putString(variable[0], variable[1]);
    }

    public static String resolveText(Context context, String text, boolean numeric, boolean recurse, boolean keepUnset, boolean skipNumericConversion, List<String> unset, Bundle localVars) {
        return expandVariables(context, text, numeric, recurse, keepUnset, skipNumericConversion, unset, localVars);
    }

    public static void setSystemVar(Context context, int id, String value) {
        setVariable(context, id, value);
    }

    public static void clearSystemVar(Context context, int id) {
        clearVariable(context, id);
    }

    /** Clears a variable the action is about to write; the name may carry an index. */
    public static void clearVariable(Context context, String name, boolean allowIndex, boolean fromService, Bundle localVars) {
        // The name is checked, then its index is resolved, then the one resulting name is cleared.
        // A bad name is only logged.
        String target = resolveVariableName(context, name, localVars, allowIndex, "clearVariable");
        if (target != null) {
            target = expandIndexedName(context, target, localVars, "clearVariable");
        }
        if (target != null) {
            clear(context, target, localVars);
        }
    }

    public static String getValue(Context context, String name, Bundle localVars) {
        return getVariableValue(context, name, localVars);
    }

    /** Empties array name (name1, name2...) so addHeaderVar fills it from 1. */
    public static void clearHeaderVars(Context context, String name, Bundle localVars) {
        // Stops at the first unset index: with %h1, %h2 and %h4 set, only %h1 and %h2 are cleared
        // and %h4 stays.
        for (int i = 1; isVariableSet(context, name + i, localVars); i++) {
            clear(context, name + i, localVars);
        }
    }

    /** Sets element index of array name; Integer.MAX_VALUE appends. */
    public static void addHeaderVar(Context context, String name, int index, String value, boolean fromService, Bundle localVars) {
        if (index == Integer.MAX_VALUE) {
            // Appends at the count of set elements plus one: with %h1 and %h2 set, the value goes
            // to %h3.
            index = getArrayElements(context, name, localVars).size() + 1;
        }
        setVariable(context, name + index, value, fromService, localVars, "addHeaderVar", null, null, null);
    }

    // Plugin actions run unless the user has turned them off.
    public static boolean canRunPlugins(Context context) {
        // Gives true when the "allowPlugins" preference has never been written.
        return Utils.getDefaultPrefs(context).getBoolean("allowPlugins", true);
    }
}
