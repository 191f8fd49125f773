package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

/**
 * The app's own VPN, used for per-app network access when the settings helper may not be used.
 */
public class MyVpnService extends VpnService {

    public static void stop(Context context) {
        context.stopService(new Intent(context, MyVpnService.class));
    }
}
