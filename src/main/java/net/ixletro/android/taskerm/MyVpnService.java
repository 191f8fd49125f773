/*
 * Runs a local VpnService to block named apps. A static set holds the blocked package names, each
 * start command adds or removes one, and the tunnel is rebuilt for the whole set. Only the apps in
 * the set are routed into the tunnel, while all other apps bypass the VPN. The service stops once
 * the set is empty, and stop tears the tunnel down.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's own VPN, used for per-app network access when the settings helper may not be used.
 * The traffic of a blocked app is routed into the tunnel, which nobody reads, so it goes nowhere.
 */
public class MyVpnService extends VpnService {

    // What becomes of the chosen app's network access.
    public enum Mode { Allow, Block }

    /**
     * Static, so it outlives a service instance: a later start rebuilds the tunnel from every
     * package still listed. Guarded by synchronizing on the set itself.
     */
    private static final Set<String> blocked = new HashSet<>();

    private ParcelFileDescriptor tunnel;

    public static boolean startVpn(Context context, Mode mode, String packageName) {
        Intent intent = new Intent(context, MyVpnService.class).putExtra("mode", mode.name()).putExtra("package", packageName);
        // startService returns null when no such service component exists, giving false.
        return context.startService(intent) != null;
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, MyVpnService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the system starts a VPN service again with no extras
        String packageName = intent == null ? null : intent.getStringExtra("package");
        if (packageName != null) {
            synchronized (blocked) {
                // The mode travels as the enum name written by startVpn, so valueOf turns it back
                // into the same constant.
                if (Mode.valueOf(intent.getStringExtra("mode")) == Mode.Block) {
                    blocked.add(packageName);
                } else {
                    blocked.remove(packageName);
                }
                // Called while still holding the lock, so two start commands cannot rebuild the
                // tunnel at the same time.
                update();
            }
        }
        return START_NOT_STICKY;
    }

    // Opens the tunnel anew for the blocked apps; with none left the service stops.
    private void update() {
        // The old tunnel is closed first, so only one is ever held. If the rebuild stops early, no
        // tunnel is left at all.
        close();
        Builder builder = new Builder().setSession(getString(R.string.network_access_label));
        try {
            builder.addAddress(InetAddress.getByName("10.111.0.1"), 32).addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addAddress(InetAddress.getByName("fd00:111::1"), 128).addRoute(InetAddress.getByName("::"), 0);
        } catch (UnknownHostException e) {
            // numeric addresses: never looked up
            throw new IllegalStateException(e);
        }
        int apps = 0;
        // Example: Block a, then Block b, then Allow a leaves only b's traffic routed; a further
        // Allow b empties the set and stops the service.
        for (String packageName : blocked) {
            try {
                // addAllowedApplication limits the VPN to the listed apps. An uninstalled package
                // throws, is skipped and is not counted.
                builder.addAllowedApplication(packageName);
                apps++;
            } catch (PackageManager.NameNotFoundException e) {
                TaskerLog.logWarning("VPN", "no app " + packageName);
            }
        }
        // a VPN with no allowed apps would take every app's traffic
        if (apps == 0) {
            stopSelf();
            return;
        }
        // establish returns null when the user has not granted VPN permission to this app; the log
        // line notes that case.
        tunnel = builder.establish();
        TaskerLog.logInfo("VPN", "blocked " + blocked + (tunnel == null ? ": no tunnel" : ""));
    }

    /**
     * Safe to call repeatedly, because tunnel is set to null after closing.
     */
    private void close() {
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException e) {
                TaskerLog.logWarning("VPN", "close: " + e);
            }
            tunnel = null;
        }
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }
}
