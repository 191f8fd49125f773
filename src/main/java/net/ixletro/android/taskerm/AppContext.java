package net.ixletro.android.taskerm;

/** The app's package names: the one its components are declared in and the one of its code. */
public class AppContext {

    public static String getAppPackage() {
        return R.class.getPackage().getName();
    }

    public static String getCodePackage() {
        return AppContext.class.getPackage().getName();
    }
}
