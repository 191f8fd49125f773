package net.ixletro.android.taskerm;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenericTypes {

    // What a text value is parsed as; Obj takes the type from the text.
    public enum ValueType {
        Obj
    }

    /**
     * A parsed value: objectValue for a typed one (Integer, Long, Float, Double, Boolean),
     * stringValue for its text, typeName its class (null for plain text). isRaw: the value came
     * from text, not from a stored object.
     */
    public static class ParsedValue {
        public Object objectValue;
        public String stringValue;
        public String typeName;
        public boolean isRaw = true;
    }

    private static final Pattern CAST = Pattern.compile("\\(([\\w.$]+)\\)\\s*(.*)", Pattern.DOTALL);
    private static final Pattern INT = Pattern.compile("-?\\d+");
    private static final Pattern DECIMAL = Pattern.compile("-?\\d*\\.\\d+");

    private static ClassLoader classLoader = GenericTypes.class.getClassLoader();

    /**
     * Conditions read variables through the context (globals live in its preferences), so they
     * can be evaluated whenever there is one.
     */
    public static boolean canEvaluate(Context context) {
        return context != null;
    }

    // Cast type names are looked up with the app's class loader.
    public static void init(Context context) {
        classLoader = context.getClassLoader();
    }

    /**
     * Parses text as a typed value: "(type) value" casts to a boxed primitive type, String or
     * Uri (short or full class name); otherwise true/false are Boolean, whole numbers Integer
     * (Long when too big), decimals Double, the rest plain text. A type that is not a known class
     * leaves the text plain. Only text is parsed here (the object arguments are unused).
     */
    public static ParsedValue parseValue(Object owner, String text, ValueType type, VariableUtil vs, Bundle userVars,
                                         Object typeHint, Object extra, String logTag) {
        ParsedValue pv = new ParsedValue();
        pv.stringValue = text;
        Matcher m = CAST.matcher(text);
        if (m.matches()) {
            String cls = fullName(m.group(1));
            pv.stringValue = m.group(2);
            try {
                Class.forName(cls, false, classLoader);
                pv.typeName = cls;
                pv.objectValue = convert(cls, pv.stringValue);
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
            if (l != null) {
                boolean small = l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE;
                pv.objectValue = small ? (Object) l.intValue() : l;
                pv.typeName = pv.objectValue.getClass().getName();
            }
        } else if (DECIMAL.matcher(text).matches()) {
            pv.typeName = Double.class.getName();
            pv.objectValue = Double.valueOf(text);
        }
        return pv;
    }

    private static String fullName(String name) {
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
    private static Object convert(String cls, String value) {
        if (cls.equals(Integer.class.getName())) return Integer.valueOf(value.trim());
        if (cls.equals(Long.class.getName())) return Long.valueOf(value.trim());
        if (cls.equals(Float.class.getName())) return Float.valueOf(value.trim());
        if (cls.equals(Double.class.getName())) return Double.valueOf(value.trim());
        if (cls.equals(Boolean.class.getName())) return Boolean.valueOf(value.trim());
        return null;
    }
}
