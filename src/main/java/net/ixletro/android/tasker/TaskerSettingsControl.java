/*
 * Sends commands to the helper package as broadcasts that setPackage limits to that package. Each
 * public method returns a Single whose work runs only when it is subscribed. That work checks that
 * the helper is installed, builds the intent with its action and extras, sends it and returns a
 * Result. A success means only that the broadcast was sent, because sendBroadcast does not wait
 * for any receiver.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import com.fenvolia.taskerm.util.Result;
import io.reactivex.Single;
import net.ixletro.android.taskerm.AppInfo;
import net.ixletro.android.taskerm.Kid;

/**
 * Controls the settings helper app, which makes system changes on the main app's behalf.
 */
public class TaskerSettingsControl {

    private static final String PACKAGE = "net.ixletro.android.tasker.settings";
    private static final String ACTION_STOP_NETWORK_ACCESS = PACKAGE + ".STOP_NETWORK_ACCESS";

    // The helper serves the main app only, not a stand-alone (kid) app.
    public static boolean notKidAllowed() {
        return !Kid.getForeignPackage();
    }

    private static final String ACTION_TOGGLE_WIFI = PACKAGE + ".TOGGLE_WIFI";
    private static final String ACTION_TOGGLE_BLUETOOTH = PACKAGE + ".TOGGLE_BLUETOOTH";

    /**
     * Wi-Fi and Bluetooth share this path and differ only in the action; the on or off state goes
     * as the boolean "enable" extra.
     */
    private static Single<Result> send(Context context, String action, boolean enable) {
        return Single.fromCallable(() -> {
            // The check runs again on each subscription, so the same Single succeeds once the
            // helper has been installed.
            if (!AppInfo.isPackageInstalled(context.getPackageManager(), PACKAGE)) {
                return new Result(false, "settings helper " + PACKAGE + " not installed");
            }
            Intent intent = new Intent(action);
            // Without the package set, the broadcast would reach any receiver of this action.
            intent.setPackage(PACKAGE);
            intent.putExtra("enable", enable);
            context.sendBroadcast(intent);
            return new Result(true, null);
        });
    }

    public static Single<Result> controlWifi(Context context, InputToggleWifi input) {
        return send(context, ACTION_TOGGLE_WIFI, input.isEnable());
    }

    public static Single<Result> controlBluetooth(Context context, boolean enable) {
        return send(context, ACTION_TOGGLE_BLUETOOTH, enable);
    }

    private static final String ACTION_NETWORK_ACCESS = PACKAGE + ".NETWORK_ACCESS";

    // Allows or blocks one app's network access.
    public static Single<Result> controlNetworkAccess(Context context, InputNetworkAccess input) {
        return Single.fromCallable(() -> {
            if (!AppInfo.isPackageInstalled(context.getPackageManager(), PACKAGE)) {
                return new Result(false, "settings helper " + PACKAGE + " not installed");
            }
            Intent intent = new Intent(ACTION_NETWORK_ACCESS);
            intent.setPackage(PACKAGE);
            intent.putExtra("package", input.getPackageName());
            // The mode is sent as the enum constant's name, so the helper must know the same names
            // to read it back.
            intent.putExtra("mode", input.getMode().name());
            intent.putExtra("wifi_only", input.isWifiOnly());
            intent.putExtra("mobile_only", input.isMobileOnly());
            context.sendBroadcast(intent);
            return new Result(true, null);
        });
    }

    public static Single<Result> stopNetworkAccess(Context context) {
        return Single.fromCallable(() -> {
            if (!AppInfo.isPackageInstalled(context.getPackageManager(), PACKAGE)) {
                return new Result(false, "settings helper " + PACKAGE + " not installed");
            }
            // Carries no extras: the action alone tells the helper to stop.
            Intent intent = new Intent(ACTION_STOP_NETWORK_ACCESS);
            intent.setPackage(PACKAGE);
            context.sendBroadcast(intent);
            return new Result(true, null);
        });
    }
}
