package net.ixletro.android.taskerm;

public class ViewUtil {

    public static boolean isEmpty(Object[] array) {
        return Utils.isEmptyArray(array);
    }
}
