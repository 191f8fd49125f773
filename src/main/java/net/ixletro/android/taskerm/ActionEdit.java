package net.ixletro.android.taskerm;

import android.app.Activity;

/**
 * The action editor. Started with "raf" = RunMode.Exe (and "actionindex", the code of the action
 * to preselect) the user picks an action and runs it; the task that opened it waits until it
 * closes.
 */
public class ActionEdit extends Activity {

    public enum RunMode {
        Exe
    }

    @Override
    protected void onDestroy() {
        if (RunMode.Exe.toString().equals(getIntent().getStringExtra("raf"))) {
            ExecuteService.signalProxyExitNone(this);
        }
        super.onDestroy();
    }
}
