/*
 * Gives the execution service its variable calls. Most pass straight to VariableUtil. Two methods
 * do more work here: clearing by wildcard pattern, and replacing references with values formatted
 * by a TextReplacer.ReplaceFormat. Local variables travel in a Bundle keyed by names that start
 * with "%". getLocalVariables and setBundleType rely on that prefix to tell variables from other
 * keys. Lists from getLocalVariables are meant for copyVariables.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;

import com.fenvolia.taskerm.structuredoutput.StructureType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The variable calls as the service's loop actions make them; the work is VariableUtil's. */
public class ProfileLauncher {

    /**
     * Wraps the list it is given without copying it. getArrayValues passes it an immutable list
     * when the reference has one value or none.
     */
    public static class ArrayValues {
        private final List<String> list;

        ArrayValues(List<String> list) {
            this.list = list;
        }

        public List<String> getList() {
            return list;
        }
    }

    /** "%name", or an array reference such as "%arr()", "%arr(2)" or "%arr(#)". */
    public static boolean isVariableName(String text) {
        // A null text gives false instead of reaching the matcher.
        return text != null && VariableUtil.REFERENCE.matcher(text).matches();
    }

    /** "%arr()" (or "%arr") gives all elements; any other reference its one value, if set. */
    public static ArrayValues getArrayValues(Context context, String name, Bundle localVars) {
        Matcher m = VariableUtil.REFERENCE.matcher(name);
        // When group 2 is missing or empty, all elements are fetched under group 1's name. A name
        // that doesn't match the pattern at all falls through to a single lookup.
        if (m.matches() && (m.group(2) == null || m.group(2).length() == 0)) {
            return new ArrayValues(VariableUtil.getArrayElements(context, m.group(1), localVars));
        }
        String value = VariableUtil.getVariableValue(context, name, localVars);
        // An unset variable gives an empty list, never null. Both lists here are immutable.
        return new ArrayValues(value == null ? Collections.<String>emptyList() : Collections.singletonList(value));
    }

    public static String replaceVariables(Context context, String text, Bundle localVars) {
        return VariableUtil.replaceVariables(context, text, localVars);
    }

    /** The text with its references expanded; an unset one stays as written when keepUnset. */
    public static String resolveVariable(Context context, String text, boolean keepUnset, Bundle localVars) {
        // Only keepUnset changes between callers; the other flags are fixed here, and no extra
        // argument is passed.
        return VariableUtil.expandVariables(context, text, false, false, keepUnset, true, null, localVars);
    }

    public static void setVariable(Context context, String name, String value, boolean allowSplit, Bundle localVars, String caller, Integer repeatCount, Integer[] runningIndex, Integer taskId, StructureType structureType) {
        VariableUtil.setShellVariable(context, name, value, allowSplit, localVars, caller, repeatCount, runningIndex, taskId);
    }

    /**
     * With patternMatching, '*' in name matches any run of characters and every matching
     * variable is cleared.
     */
    public static void clearVariable(Context context, String name, boolean patternMatching, boolean fromService, Bundle localVars) {
        // Globals are always included, and clearAll is false, so only the name or pattern decides.
        clearVariables(context, name, patternMatching, true, localVars, false);
    }

    /**
     * As clearVariable; globals only when includeGlobals. clearAll clears every variable in reach,
     * whatever the name.
     */
    public static void clearVariables(Context context, String name, boolean patternMatching, boolean includeGlobals, Bundle localVars, boolean clearAll) {
        // A plain name needs no listing: it is cleared with one call.
        if (!patternMatching && !clearAll) {
            VariableUtil.clear(context, name, localVars);
            return;
        }
        // The whole name is quoted, so regex characters match literally. Each '*' closes the
        // quote, inserts ".*" and reopens it. For example, "%tmp*" becomes "\Q%tmp\E.*\Q\E", which
        // matches "%tmp", "%tmp1" and "%tmpx".
        Pattern pattern = clearAll ? null : Pattern.compile(("\\Q" + name + "\\E").replace("*", "\\E.*\\Q"));
        // The names are copied into a list first, so the loop walks a fixed list even while clear
        // calls change localVars.
        List<String> names = new ArrayList<>();
        if (localVars != null) {
            names.addAll(localVars.keySet());
        }
        if (includeGlobals) {
            // A name found both locally and globally appears twice, and clear is called for it
            // twice.
            names.addAll(VariableUtil.getGlobalNames(context));
        }
        for (String candidate : names) {
            // clearAll takes only names that start with "%". Other keys in the bundle, such as
            // "vtype" from setBundleType, are left alone.
            if (pattern == null ? candidate.startsWith("%") : pattern.matcher(candidate).matches()) {
                VariableUtil.clear(context, candidate, localVars);
            }
        }
    }

    // As replaceVariables, each value written through format; an unset reference stays as written.
    public static String replaceVariablesFormatted(Context context, String text, Bundle localVars, TextReplacer.ReplaceFormat format) {
        // Null in gives null out.
        if (text == null) {
            return null;
        }
        Matcher m = VariableUtil.REFERENCE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            // Each match is looked up as a whole, so an array reference such as "%arr(2)" is
            // resolved by VariableUtil as written.
            String value = VariableUtil.getVariableValue(context, m.group(), localVars);
            // quoteReplacement keeps a '$' or '\' in a value from being read as a group reference,
            // so a value "$5" is written literally.
            m.appendReplacement(result, Matcher.quoteReplacement(value == null ? m.group() : format.format(m.group(), value)));
        }
        m.appendTail(result);
        return result.toString();
    }

    public static void clearVariableForTask(Context context, String name, boolean patternMatching, boolean fromService, Bundle localVars, Task task) {
        clearVariable(context, name, patternMatching, fromService, localVars);
    }

    // The local variables in vars, as name and value pairs.
    public static List<String[]> getLocalVariables(Bundle vars) {
        // vars must not be null.
        List<String[]> locals = new ArrayList<>();
        for (String name : vars.keySet()) {
            Object value = vars.get(name);
            // A key must pass all three tests. Non-String values, such as the int under "vtype",
            // are skipped.
            if (name.startsWith("%") && VariableUtil.isLocal(name) && value instanceof String) {
                locals.add(new String[]{name, (String) value});
            }
        }
        return locals;
    }

    // Marks what a variable set belongs to (1: a scene), under a key that is no variable name.
    public static void setBundleType(Bundle vars, int type) {
        // The key doesn't start with "%", so getLocalVariables and clearAll both skip it.
        vars.putInt("vtype", type);
    }

    public static void copyVariables(String source, List<String[]> vars, Bundle dest) {
        for (String[] nameValue : vars) {
            // Each pair is written as a string, and a name already in dest is overwritten. The
            // pairs are expected in getLocalVariables' shape: name first, value second.
            dest.putString(nameValue[0], nameValue[1]);
        }
        TaskerLog.logDebug("V", "copied " + vars.size() + " variables from " + source);
    }
}
