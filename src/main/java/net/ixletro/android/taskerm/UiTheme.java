package net.ixletro.android.taskerm;

import android.os.Build;

public class UiTheme {

    public static boolean isSdkMaterial() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLollipopOrLaterSdk(int sdk) {
        return sdk >= Build.VERSION_CODES.LOLLIPOP;
    }
}
