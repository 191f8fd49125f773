/*
 * Keeps objects under names in a map behind the store's lock. Every method is synchronized, so
 * put, get, has, clear and removeMatching from different threads never see the map half-changed.
 * removeMatching compiles its regex on every call and tests whole keys only.
 */
package net.ixletro.android.taskerm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/** Java objects kept by name: a task's own (local names) or the app's (GenericTypes). */
public class VariableStore {

    /**
     * HashMap allows null values, so has can be true for a name while get returns null.
     */
    private final Map<String, Object> objects = new HashMap<>();

    public synchronized boolean has(String name) {
        return objects.containsKey(name);
    }

    public synchronized Object get(String name) {
        return objects.get(name);
    }

    public synchronized void put(String name, Object value) {
        objects.put(name, value);
    }

    public synchronized void clear() {
        objects.clear();
    }

    /** Removes every object whose whole name matches regex. */
    public synchronized void removeMatching(String regex) {
        Pattern pattern = Pattern.compile(regex);
        // Keys are removed through the key-set iterator, because removing from the map directly
        // inside this loop would throw ConcurrentModificationException.
        for (Iterator<String> it = objects.keySet().iterator(); it.hasNext(); ) {
            if (pattern.matcher(it.next()).matches()) {
                it.remove();
            }
        }
    }
}
