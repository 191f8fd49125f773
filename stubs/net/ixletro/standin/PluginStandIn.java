package net.ixletro.standin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for a plugin app's fire receiver. It takes the settings bundle the app sends under
 * the Locale key, and answers the ordered broadcast at once: success, and the variable %echo
 * holding the "text" setting in upper case. "fail" set to "true" answers with failure (code 2).
 */
public class PluginStandIn extends BroadcastReceiver {

    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle settings = intent.getBundleExtra(EXTRA_BUNDLE);
        String text = settings == null ? "" : settings.getString("text", "");
        if (!isOrderedBroadcast()) {
            return;
        }
        if (settings != null && "true".equals(settings.getString("fail"))) {
            setResultCode(2);
            return;
        }
        Bundle variables = new Bundle();
        variables.putString("%echo", text.toUpperCase());
        Bundle extras = new Bundle();
        extras.putBundle("net.ixletro.android.tasker.extras.VARIABLES", variables);
        setResult(Activity.RESULT_OK, null, extras);
    }
}
