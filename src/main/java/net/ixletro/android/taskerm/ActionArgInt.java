/*
 * Holds an int action argument as a literal or as a variable text, along with whether the user set
 * it. getValue, getIntValue() and getLiteralValue return only the literal field, which is 0 for a
 * text. The Context overloads expand the text at run time.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;

/**
 * An int argument: a literal, or a variable/expression text that is expanded when the action
 * runs. An argument the data leaves out is a literal 0 that is not user set.
 */
public class ActionArgInt {

    private final int value;
    private final String varText;
    /**
     * Always true for a text argument; only the literal constructor can make it false.
     */
    private final boolean userSet;

    public ActionArgInt(int value, boolean userSet) {
        this.value = value;
        this.varText = null;
        this.userSet = userSet;
    }

    public ActionArgInt(String varText) {
        this.value = 0;
        this.varText = varText;
        this.userSet = true;
    }

    // The stored form: Integer for a literal, String for a variable text.
    Object getStored() {
        return (varText == null) ? value : varText;
    }

    public int getValue() {
        return value;
    }

    public int getIntValue() {
        return value;
    }

    public int getLiteralValue() {
        return value;
    }

    public boolean isVariable() {
        return varText != null;
    }

    public String getVarName() {
        return varText;
    }

    public boolean isUserSet() {
        return userSet;
    }

    // The variable text, or the literal as text.
    public String getRawText() {
        // Used for display, so the text is shown as written and not as its value.
        return (varText == null) ? String.valueOf(value) : varText;
    }

    public String getStringValue(Context context, Bundle vars) {
        return (varText == null) ? String.valueOf(value) : ProfileLauncher.replaceVariables(context, varText, vars);
    }

    // Integer.MAX_VALUE when the text does not expand to an int.
    public int getIntValue(Context context, Bundle vars) {
        if (varText == null) {
            return value;
        }
        try {
            // Example: "%count" expanding to " 12 " gives 12, while "abc" or an empty expansion
            // gives Integer.MAX_VALUE, which callers must tell apart from a real value.
            return Integer.parseInt(getStringValue(context, vars).trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public boolean hasVariable() {
        return isVariable();
    }

    // Left out by the data: a literal 0 not set by the user.
    public boolean isUnset() {
        return !userSet;
    }
}
