/*
 * Caches the decimal separator of the configured locale as text, so that it can be read without a
 * context; load sets it and getDecimalSeparator reads it.
 */
package net.ixletro.android.taskerm;

import android.content.Context;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ConfigUtil {

    /**
     * volatile so a value written by load on one thread is seen by readers on another. It stays
     * null until load runs.
     */
    private static volatile String decimalSeparator = null;

    /** Takes the number format from the locale of the context's configuration. */
    public static void load(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        decimalSeparator = String.valueOf(DecimalFormatSymbols.getInstance(locale).getDecimalSeparator());
    }

    /** The separator of the loaded locale, or of the default locale before load. */
    public static String getDecimalSeparator() {
        String separator = decimalSeparator;
        if (separator == null) {
            separator = String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
        }
        return separator;
    }
}
