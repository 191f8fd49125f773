/*
 * Turns action text into Java values and classes for reflective calls, and stores what those calls
 * return. parseValue is the entry point. It tries a stored object first, in the task's or the
 * app's store as storeFor picks. Then it tries a class through classForName, then "null", a
 * structured name, a variable or a literal. Text is converted to an expected class, or typed by
 * its form in parseTyped. splitSpec, resolveClassName and parseParamClasses take a function spec
 * apart, and storeResult writes a return value back; init gives parseValue a fallback context.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Java values named in action text. A name is a stored object (all lower-case names are the
 * task's own, others the app's), a class ("java.lang.Math", "Math", "int[]"), "null", a variable
 * or a literal. A function spec is "name{ReturnClass}(ParamClass, ...)".
 */
public class GenericTypes {

    /**
     * Obj takes only values and Cls only classes; Both tries a stored object, then a class, then a
     * value.
     */
    public enum ValueType { Obj, Cls, Both }

    /** What the Java Object action does with the objects it names. */
    public enum ObjectAction { Delete }

    // the app's stored objects
    public static final VariableStore variableStore = new VariableStore();

    /**
     * Group 1 is the leading identifier and group 2 the rest, so " getX{int}(long)" gives "getX"
     * and "{int}(long)"; DOTALL lets a spec span lines.
     */
    private static final Pattern SPEC = Pattern.compile("\\s*([A-Za-z_$][A-Za-z0-9_$]*)\\s*(.*)", Pattern.DOTALL);
    /**
     * find starts at the first "(" and the greedy group runs to the last ")", which must end the
     * text apart from spaces.
     */
    private static final Pattern PARAMS = Pattern.compile("\\((.*)\\)\\s*$", Pattern.DOTALL);
    /**
     * Only braces at the very start (after spaces) name the return class.
     */
    private static final Pattern RETURN = Pattern.compile("^\\s*\\{([^}]*)\\}");
    /**
     * Matched by getName(), because Class.forName cannot load primitive names such as "int".
     */
    private static final Class[] PRIMITIVES = {int.class, long.class, boolean.class, double.class,
            float.class, short.class, byte.class, char.class};

    /**
     * A cast prefix: "(long) 5" gives "long" and "5".
     */
    private static final Pattern CAST = Pattern.compile("\\(([\\w.$]+)\\)\\s*(.*)", Pattern.DOTALL);
    /**
     * Used with matches(), so the whole text must be an optional minus and digits, with no plus
     * sign or spaces.
     */
    private static final Pattern INT = Pattern.compile("-?\\d+");
    /**
     * A dot needs at least one digit after it: "-.5" and "3.25" match, "3." and "1e5" do not.
     */
    private static final Pattern DECIMAL = Pattern.compile("-?\\d*\\.\\d+");

    /**
     * Set once by init; parseValue uses it when the caller passes no context.
     */
    private static Context appContext = null;

    /**
     * A stored object fills value and objectValue with isRaw false; a class spec fills rawClass
     * and elementClass; text fills value and, with no expected class, the typed fields.
     */
    public static class ParsedValue {
        public Object value = null;
        // value holds what was meant, even when null (a class target, "null")
        public boolean hasValue = false;
        public String targetName;
        // the class a class spec names
        public Class rawClass = null;
        /**
         * Component type of rawClass, null when rawClass is not an array.
         */
        public Class elementClass = null;
        // a value typed by its text: objectValue (boxed), stringValue (the text), typeName (its
        // class, null for plain text); isRaw false for a stored object
        public Object objectValue = null;
        public String stringValue = null;
        public String typeName = null;
        public boolean isRaw = true;

        ParsedValue(String targetName) {
            this.targetName = targetName;
        }

        public boolean isArray() {
            return rawClass != null && rawClass.isArray();
        }

        /** The named class, else the value's class; null (logged) when there is neither. */
        public Class resolveClass(String role) {
            // rawClass wins, so a class spec resolves to itself; with neither, as after "null",
            // the result is null and a warning is logged.
            Class cls = rawClass != null ? rawClass : value != null ? value.getClass() : null;
            if (cls == null) {
                TaskerLog.logWarning("E", role + ": no class for " + targetName);
            }
            return cls;
        }
    }

    /**
     * Conditions read variables through the context (globals live in its preferences), so they
     * can be evaluated whenever there is one.
     */
    public static boolean canEvaluate(Context context) {
        return context != null;
    }

    public static synchronized void init(Context context) {
        // Only the first call counts and keeps the application context, not the caller's;
        // synchronized so racing first calls set it once.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    public static ObjectAction typeFor(int type) {
        // type is an ordinal; anything but 0 throws ArrayIndexOutOfBoundsException.
        return ObjectAction.values()[type];
    }

    // The store an object name belongs to.
    private static VariableStore storeFor(String name, TaskRunContext runContext) {
        // Names VariableUtil.isLocal accepts go to the running task's store; without a run context
        // they fall back to the app store.
        return VariableUtil.isLocal(name) && runContext != null ? runContext.task.getVariableStore() : variableStore;
    }

    /**
     * Reads spec as the type asks: Cls a class, Obj a value (converted to expected when given),
     * Both a stored object, else a class, else a value. Null for a Cls spec naming no class.
     */
    public static ParsedValue parseValue(Context context, String spec, ValueType type, TaskRunContext runContext, Bundle localVars, Class expected, Bundle parentVars, String argName) {
        String name = spec.trim();
        ParsedValue parsed = new ParsedValue(name);
        // Stored objects come before classes and literals, so an object stored as "Math" hides
        // java.lang.Math.
        if (type != ValueType.Cls && storeFor(name, runContext).has(name)) {
            parsed.value = storeFor(name, runContext).get(name);
            parsed.objectValue = parsed.value;
            parsed.isRaw = false;
            parsed.hasValue = true;
            return parsed;
        }
        if (type != ValueType.Obj) {
            parsed.rawClass = classForName(name);
            if (parsed.rawClass != null) {
                parsed.elementClass = parsed.rawClass.getComponentType();
                parsed.hasValue = true;
                return parsed;
            }
            // A Cls spec naming no class returns with hasValue false, so callers can tell it
            // failed; Both falls through to reading a value.
            if (type == ValueType.Cls) {
                TaskerLog.logWarning("E", argName + ": unknown class " + name);
                return parsed;
            }
        }
        // From here every spec yields a value; "null" returns with value null.
        parsed.hasValue = true;
        if (name.equals("null")) {
            return parsed;
        }
        // Still null if init never ran and the caller passed none.
        Context ctx = context != null ? context : appContext;
        String text = spec;
        // A missing result gives empty text; otherwise String.valueOf of the found value, so a
        // null value becomes the text "null".
        if (VariableUtils.isStructuredName(name)) {
            ExpressionEvaluator.ParsedValue found = ExpressionEvaluator.evaluate(ctx, name, ExpressionEvaluator.ValueType.Obj, runContext, localVars, parentVars, null, argName + ": ");
            text = found == null ? "" : String.valueOf(found.value);
        } else if (name.startsWith("%")) {
            // Replacement runs on the untrimmed spec; other text passes on as given.
            text = VariableUtil.replaceVariables(ctx, spec, localVars);
        }
        // With a numeric expected class, unparseable text throws NumberFormatException out of
        // parseValue.
        parsed.value = convert(text, expected);
        // Only reads with no expected class get typeName and objectValue.
        if (expected == null) {
            parseTyped(parsed, text, argName);
        }
        return parsed;
    }

    /**
     * Types text by its form: "(type) value" casts to a boxed primitive type, String or Uri
     * (short or full class name); otherwise true/false are Boolean, whole numbers Integer (Long
     * when too big), decimals Double, the rest plain text.
     */
    private static void parseTyped(ParsedValue pv, String text, String logTag) {
        pv.stringValue = text;
        Matcher m = CAST.matcher(text);
        if (m.matches()) {
            String cls = fullName(m.group(1));
            pv.stringValue = m.group(2);
            try {
                // The class is only checked, not initialised. fullName maps the short names, so
                // "(int) 7" gives Integer 7, while "(short) 7" fails because no class "short"
                // loads. "(String) abc" gets typeName String, objectValue null and stringValue
                // "abc".
                Class.forName(cls, false, GenericTypes.class.getClassLoader());
                pv.typeName = cls;
                pv.objectValue = boxed(cls, pv.stringValue);
            } catch (ClassNotFoundException | NumberFormatException e) {
                TaskerLog.logWarning("E", logTag + ": can't make " + m.group(1) + " of " + pv.stringValue);
                pv.typeName = null;
                pv.stringValue = text;
            }
        } else if (text.equals("true") || text.equals("false")) {
            pv.typeName = Boolean.class.getName();
            pv.objectValue = Boolean.valueOf(text);
        } else if (INT.matcher(text).matches()) {
            Long l = Utils.parseLong(text);
            // When Utils.parseLong gives null, the text stays untyped.
            if (l != null) {
                // 2147483647 becomes an Integer, 2147483648 a Long.
                boolean small = l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE;
                // The cast to Object stops the conditional from promoting both branches to long.
                pv.objectValue = small ? (Object) l.intValue() : l;
                pv.typeName = pv.objectValue.getClass().getName();
            }
        } else if (DECIMAL.matcher(text).matches()) {
            pv.typeName = Double.class.getName();
            pv.objectValue = Double.valueOf(text);
        }
    }

    private static String fullName(String name) {
        // Short and primitive names of the castable types become boxed class names; anything else
        // passes through for Class.forName.
        switch (name) {
            case "int": case "Integer": return Integer.class.getName();
            case "long": case "Long": return Long.class.getName();
            case "float": case "Float": return Float.class.getName();
            case "double": case "Double": return Double.class.getName();
            case "boolean": case "Boolean": return Boolean.class.getName();
            case "String": return String.class.getName();
            case "Uri": return Uri.class.getName();
            default: return name;
        }
    }

    // The boxed value of a primitive type; null for other types, which keep the text.
    private static Object boxed(String cls, String value) {
        // Parse errors reach parseTyped's catch; Boolean.valueOf gives false for anything but
        // "true", ignoring case.
        if (cls.equals(Integer.class.getName())) return Integer.valueOf(value.trim());
        if (cls.equals(Long.class.getName())) return Long.valueOf(value.trim());
        if (cls.equals(Float.class.getName())) return Float.valueOf(value.trim());
        if (cls.equals(Double.class.getName())) return Double.valueOf(value.trim());
        if (cls.equals(Boolean.class.getName())) return Boolean.valueOf(value.trim());
        return null;
    }

    // Text as an instance of cls: numbers and booleans parsed, anything else stays text.
    private static Object convert(String text, Class cls) {
        // With no expected class the text comes back untrimmed; otherwise cls passes through
        // AlarmReflection.wrap and is compared with the boxed classes.
        Class boxed = cls == null ? String.class : AlarmReflection.wrap(cls);
        String t = text.trim();
        if (boxed == Integer.class) return Integer.valueOf(t);
        if (boxed == Long.class) return Long.valueOf(t);
        if (boxed == Double.class) return Double.valueOf(t);
        if (boxed == Float.class) return Float.valueOf(t);
        if (boxed == Short.class) return Short.valueOf(t);
        if (boxed == Byte.class) return Byte.valueOf(t);
        if (boxed == Boolean.class) return Boolean.valueOf(t);
        // Takes the first char of the untrimmed text; empty text throws
        // StringIndexOutOfBoundsException.
        if (boxed == Character.class) return text.charAt(0);
        return text;
    }

    /** A class by its name: primitives, "[]" arrays, full names or java.lang's short ones. */
    static Class classForName(String name) {
        if (name.endsWith("[]")) {
            // Recursion peels each "[]": "int[][]" resolves int, then builds int[] and int[][]
            // from zero-length instances.
            Class element = classForName(name.substring(0, name.length() - 2).trim());
            return element == null ? null : Array.newInstance(element, 0).getClass();
        }
        for (Class primitive : PRIMITIVES) {
            if (primitive.getName().equals(name)) {
                return primitive;
            }
        }
        // The name as given, then java.lang-prefixed, so "Math" finds java.lang.Math. Loading
        // initialises the class, and a LinkageError counts as unknown.
        for (String candidate : new String[]{name, "java.lang." + name}) {
            try {
                return Class.forName(candidate, true, GenericTypes.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                // try the next form
            }
        }
        return null;
    }

    /** "name{Ret}(A, B)" gives {"name", "{Ret}(A, B)"}; null when it starts with no name. */
    public static String[] splitSpec(String spec) {
        Matcher m = SPEC.matcher(spec);
        // matches() needs the whole spec, so one starting with a digit gives null.
        return m.matches() ? new String[]{m.group(1), m.group(2).trim()} : null;
    }

    /** The return class named in "{...}"; without one, Object when defaultObject, else null. */
    public static String resolveClassName(String types, boolean defaultObject) {
        Matcher m = RETURN.matcher(types);
        // An empty "{}" counts as no return class.
        if (m.find() && m.group(1).trim().length() > 0) {
            return m.group(1).trim();
        }
        return defaultObject ? Object.class.getName() : null;
    }

    /** The classes listed in "(...)", none when there is no list; null if one is unknown. */
    public static Class[] parseParamClasses(String types) {
        Matcher m = PARAMS.matcher(types);
        // No list and "()" both give an empty array, unlike the null an unknown class gives.
        if (!m.find() || m.group(1).trim().length() == 0) {
            return new Class[0];
        }
        // "(int, String[])" gives int.class and String[].class.
        String[] names = m.group(1).split(",");
        Class[] classes = new Class[names.length];
        for (int i = 0; i < names.length; i++) {
            classes[i] = classForName(names[i].trim());
            if (classes[i] == null) {
                TaskerLog.logWarning("E", "unknown parameter class " + names[i].trim());
                // One unknown name fails the whole list.
                return null;
            }
        }
        return classes;
    }

    /** The array class whose elements are elementClass. */
    public static Class componentClassFor(Class expected, Class elementClass) {
        return Array.newInstance(elementClass, 0).getClass();
    }

    /** The class named name when it is cls or a subclass of it, else null. */
    public static Class findSubclass(Class cls, String name) {
        Class named = classForName(name);
        // With cls Number, "Integer" gives Integer.class and "String" gives null.
        return named != null && cls.isAssignableFrom(named) ? named : null;
    }

    /**
     * Keeps a returned value under dest: a "%variable" gets its text (an array or collection its
     * elements, dest1, dest2...), any other name the object itself, an empty name nothing. False
     * when the value is not of retClass.
     */
    public static boolean storeResult(Context context, String dest, Class retClass, Object value, TaskRunContext runContext, Bundle localVars, Task task) {
        // retClass passes through AlarmReflection.wrap before the check; a null value always
        // passes.
        if (value != null && !AlarmReflection.wrap(retClass).isInstance(value)) {
            TaskerLog.logWarning("E", dest + ": " + value.getClass().getName() + " is not a " + retClass.getName());
            return false;
        }
        // An empty dest drops the value after the type check.
        if (dest.length() == 0) {
            return true;
        }
        if (!dest.startsWith("%")) {
            // Non-variable names keep the object itself, in the task's or the app's store.
            storeFor(dest, runContext).put(dest, value);
            return true;
        }
        List<Object> items = null;
        // Collections are copied; arrays are read through java.lang.reflect.Array, so primitive
        // arrays work too.
        if (value instanceof Collection) {
            items = new ArrayList<Object>((Collection) value);
        } else if (value != null && value.getClass().isArray()) {
            items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        }
        if (items == null) {
            // A scalar is stored as its text; null stays null.
            VariableUtil.setShellVariable(context, dest, value == null ? null : String.valueOf(value), true, localVars, "java", task.getRepeatCount(), null, task.getId());
        } else {
            // Old elements are cleared first so a shorter result leaves none behind; [a, b] under
            // %res gives %res1=a and %res2=b.
            VariableUtil.clearArray(context, dest, localVars);
            for (int i = 0; i < items.size(); i++) {
                VariableUtil.setShellVariable(context, dest + (i + 1), String.valueOf(items.get(i)), true, localVars, "java", task.getRepeatCount(), null, task.getId());
            }
        }
        return true;
    }
}
