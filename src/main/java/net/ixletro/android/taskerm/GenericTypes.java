package net.ixletro.android.taskerm;

import android.content.Context;

public class GenericTypes {

    /**
     * Conditions read variables through the context (globals live in its preferences), so they
     * can be evaluated whenever there is one.
     */
    public static boolean canEvaluate(Context context) {
        return context != null;
    }
}
