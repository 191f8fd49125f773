package net.ixletro.android.taskerm;

import android.app.Activity;
import android.os.Bundle;

/**
 * The proxy activity the service starts for a camera action that takes its photo without a preview.
 * The camera work is not written in this build: the proxy reports an error to the waiting
 * service and closes.
 */
public class CameraProxyDiscrete extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExecuteService.signalProxyExit(this, ExecuteService.ResultCode.Error, null);
        finish();
    }
}
