/*
 * Holds a boolean action argument either as a fixed value or as a text that
 * ProfileLauncher.replaceVariables expands when the action runs. resolve does the work, and
 * isTrue, evaluate, getValue, evaluateBool and evaluateBoolean all return what it gives, so a
 * change there reaches every caller.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;

/**
 * A boolean argument: a fixed value, or a variable text read when the action runs. The text
 * counts as true when it expands to "true" (any case) or "1".
 */
public class ActionArgBool {

    /**
     * Means something only while varText is null; the text constructor leaves it false.
     */
    private final boolean value;
    /**
     * Null marks a fixed value; any non-null text, even an empty one, is expanded at run time.
     */
    private final String varText;

    public ActionArgBool(boolean value) {
        this.value = value;
        this.varText = null;
    }

    public ActionArgBool(String varText) {
        this.value = false;
        this.varText = varText;
    }

    // The stored form: Boolean for a fixed value, String for a variable text.
    Object getStored() {
        return (varText == null) ? value : varText;
    }

    public boolean resolve(Context context, Bundle vars) {
        if (varText == null) {
            return value;
        }
        // The text is trimmed after expansion, so " TRUE " counts as true, while "yes" and "2"
        // count as false.
        String text = ProfileLauncher.replaceVariables(context, varText, vars).trim();
        return text.equalsIgnoreCase("true") || text.equals("1");
    }

    public boolean isTrue(Context context, Bundle vars) {
        return resolve(context, vars);
    }

    public boolean evaluate(Context context, Bundle vars) {
        return resolve(context, vars);
    }

    public boolean getValue(Context context, Bundle vars) {
        return resolve(context, vars);
    }

    public boolean evaluateBool(Context context, Bundle vars) {
        return resolve(context, vars);
    }

    /**
     * The value as written, read without variables: 0 false, 1 true, or the number a text holds
     * (2 = toggle for on/off/toggle args), 0 for other texts.
     */
    public int getLiteralValue() {
        if (varText == null) {
            return value ? 1 : 0;
        }
        try {
            // Example: "2" gives 2 and " 1 " gives 1, but "%on" gives 0, since the text is parsed
            // without being expanded.
            return Integer.parseInt(varText.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean evaluateBoolean(Context context, Bundle vars) {
        return resolve(context, vars);
    }

    // The fixed value; a variable text reads as false.
    public boolean isChecked() {
        return value;
    }
}
