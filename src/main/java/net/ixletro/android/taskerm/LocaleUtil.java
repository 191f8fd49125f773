/*
 * Picks the primary locale out of a Configuration.
 */
package net.ixletro.android.taskerm;

import android.content.res.Configuration;
import java.util.Locale;

public class LocaleUtil {

    // The configuration's first locale, or null.
    public static Locale getLocale(Configuration configuration) {
        // getLocales returns a LocaleList, whose entry 0 is the highest-priority locale.
        return configuration.getLocales().isEmpty() ? null : configuration.getLocales().get(0);
    }
}
