/*
 * A stateless helper for actions that need text in Base64. The charset is fixed, so the output
 * does not depend on the device default.
 */
package net.ixletro.android.taskerm;

import android.util.Base64;
import java.nio.charset.StandardCharsets;

public class Base64Codec {

    // the text's UTF-8 bytes, in Base64 on one line
    public static String encodeString(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
