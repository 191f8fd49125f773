package net.ixletro.android.taskerm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ViewUtil {

    public static boolean isEmpty(Object[] array) {
        return Utils.isEmptyArray(array);
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
