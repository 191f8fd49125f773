/*
 * onCreate chooses which request to make from the packed action. onActivityResult takes the
 * outcome, runs the action again when access was granted, tells a waiting service the result and
 * finishes the activity. Both methods read the same launch intent, so its extras must stay in
 * place until the activity finishes.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * The see-through activity the service starts for an action that needs the foreground. For the
 * file actions that is document access: the user picks the storage volume's folder tree, the
 * grant is kept, and the action (extra "aci", local variables "lvars") runs again. For Network
 * Access it is the user's consent to the app's VPN. The service, when it waits ("wait"), is told
 * the outcome.
 */
public class ProxyTransparent extends Activity {

    private static final int REQUEST_TREE = 1;
    private static final int REQUEST_VPN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the request is already out, so it isn't made twice; its result still
        // reaches onActivityResult.
        if (savedInstanceState == null) {
            Bundle packed = getIntent().getBundleExtra("aci");
            // Anything but Network Access asks for the folder tree, and so does a missing action.
            if (packed == null || new Action(new ActionData(packed)).getCode() != ActionSpecs.NETWORK_ACCESS) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE);
            } else {
                Intent consent = VpnService.prepare(this);
                // prepare returns null when consent was already given, so the result is handled at
                // once, as if the user had agreed.
                if (consent == null) {
                    onActivityResult(REQUEST_VPN, RESULT_OK, null);
                } else {
                    startActivityForResult(consent, REQUEST_VPN);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The VPN case needs only RESULT_OK. The tree case also needs a returned Uri, so the data
        // used below is never null.
        boolean granted = resultCode == RESULT_OK && (requestCode == REQUEST_VPN || (data != null && data.getData() != null));
        if (granted && requestCode == REQUEST_TREE) {
            // A persistable grant lasts past this activity, so later runs of the action can use
            // the tree without asking again.
            getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (granted) {
            Bundle packed = getIntent().getBundleExtra("aci");
            if (packed != null) {
                Action action = new Action(new ActionData(packed));
                // The action runs again as a one-action list with this intent's local variables.
                // When access is refused, nothing runs.
                ExecuteService.startActionList(this, new Action[]{action}, 5, false, null, null, getIntent().getBundleExtra("lvars"), null);
            }
        }
        if (getIntent().getBooleanExtra("wait", false)) {
            // A grant is reported as None and a refusal as Cancelled.
            ExecuteService.signalProxyExit(this, granted ? ExecuteService.ResultCode.None : ExecuteService.ResultCode.Cancelled, null);
        }
        // The activity finishes on every path, granted or not.
        finish();
    }
}
