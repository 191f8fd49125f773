/*
 * An Android activity with two modes, chosen from the launching intent. In edit mode it wraps the
 * EXTRA_ACTION bundle in an Action and builds one row per argument. A helper, created only for
 * Device Admin, fills the rows and hides some of them, and the activity result always holds the
 * current action bundle. In run mode it shows a picker or a form for one action, passes the action
 * to ExecuteService and closes; onDestroy then signals the waiting task whether or not anything
 * ran.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.fenvolia.taskerm.action.system.AdminActionEdit;
import com.fenvolia.taskerm.action.system.DeviceAdminAction;
import com.fenvolia.taskerm.helper.ArgsEditHelper;
import com.fenvolia.taskerm.helper.actions.ActionArgs;
import com.fenvolia.taskerm.helper.actions.ActionEditHelper;
import java.util.ArrayList;
import java.util.List;

/**
 * The action editor: started with EXTRA_ACTION it edits that action. Started with "raf" =
 * RunMode.Exe (and "actionindex", the code of the action to preselect) the user picks an action
 * and runs it; the task that opened it waits until it closes.
 */
public class ActionEdit extends Activity {

    public enum RunMode {
        Exe
    }

    @Override
    protected void onDestroy() {
        // This also runs when the user backs out without pressing Run, so the waiting task is
        // signalled in every case.
        if (RunMode.Exe.toString().equals(getIntent().getStringExtra("raf"))) {
            ExecuteService.signalProxyExitNone(this);
        }
        super.onDestroy();
    }

    public static final String EXTRA_ACTION = "action";

    private Action action;
    /**
     * Null for every action other than Device Admin; row building, refreshing and setTextArg check
     * for that.
     */
    private ActionEditHelper<?> helper = null;
    /**
     * Passed to the helper on each button press.
     */
    private final ArgsEditHelper<Action, Object, Object, Object, Object> argsHelper = new ArgsEditHelper<>(this);
    /**
     * Child i is the row of argument i, which refreshArgs relies on when it looks rows up by
     * index.
     */
    private LinearLayout rows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RunMode.Exe.toString().equals(getIntent().getStringExtra("raf"))) {
            // -1 when the extra is missing, which shows the action list instead of a form.
            showRun(getIntent().getIntExtra("actionindex", -1));
            return;
        }
        action = new Action(new ActionData(getIntent().getBundleExtra(EXTRA_ACTION)));
        if (action.getCode() == ActionSpecs.DEVICE_ADMIN) {
            helper = new AdminActionEdit(this, new DeviceAdminAction());
        }
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Rows are added in argument order, so the row index always matches the argument index.
        for (int i = 0; i < action.getArgCount(); i++) {
            rows.addView(newRow(i));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        setContentView(scroll);
        // Runs after setContentView, so every row exists before the helper is configured and fills
        // argument 0 through the last.
        if (helper != null) {
            helper.configure(action);
            helper.populateArgs(0, action.getArgCount() - 1);
        }
        // Set at once, so an editor closed without changes still returns RESULT_OK with the
        // action; setTextArg sets it again after each change.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACTION, action.toBundle()));
    }

    /**
     * Run mode: the action's name, a text field for each arg ActionSpecs names, and Run, which
     * runs it and closes; with no action (-1), the action names to pick one.
     */
    private void showRun(int code) {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // Each name in the list calls this method again with its code, which replaces the list
        // with that action's form.
        if (code == -1) {
            for (int c : ActionSpecs.getCodes()) {
                TextView name = new TextView(this);
                name.setText(ActionSpecs.getActionName(c));
                name.setOnClickListener(v -> showRun(c));
                list.addView(name);
            }
        } else {
            TextView name = new TextView(this);
            name.setText(ActionSpecs.getActionName(code));
            list.addView(name);
            List<EditText> fields = new ArrayList<>();
            // Only codes with names in ActionSpecs.getEditArgNames get fields; any other action
            // shows just its name and a Run button.
            for (String argName : ActionSpecs.getEditArgNames(code)) {
                EditText field = new EditText(this);
                field.setHint(argName);
                fields.add(field);
                list.addView(field);
            }
            Button run = new Button(this);
            run.setText("Run");
            run.setOnClickListener(v -> {
                ActionData data = new ActionData();
                // The record is built by hand under the "code" and "args" keys, with each arg a
                // record holding its field's text under "s", in field order.
                data.putInt("code", code);
                List<ActionData> args = new ArrayList<>();
                for (EditText field : fields) {
                    ActionData arg = new ActionData();
                    arg.putString("s", field.getText().toString());
                    args.add(arg);
                }
                data.putList("args", args);
                ExecuteService.startActionsDefault(this, new Action[]{new Action(data)}, false);
                // Finishing leads to onDestroy, which signals the waiting task after the action
                // has been handed to ExecuteService.
                finish();
            });
            list.addView(run);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    public Action getAction() {
        return action;
    }

    private View newRow(final int index) {
        LinearLayout row = new LinearLayout(this);
        row.addView(new TextView(this));
        // Only rows that the helper marks hidden get a pick button; the row's first child, a
        // TextView, is what refreshArgs fills.
        if (helper != null && helper.isArgHidden(index)) {
            Button pick = new Button(this);
            pick.setText("…");
            pick.setOnClickListener(v -> onArgButton(index));
            row.addView(pick);
        }
        return row;
    }

    // The button of arg index: its helper fills it.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onArgButton(int index) {
        ActionEditHelper h = helper;
        // The helper gets the argument's position in the action, the shared args helper and its
        // own input.
        h.handleResult(new ActionArgs<>(action, index), argsHelper, h.getInput());
    }

    // Shows the args' values, each row only while its arg is in use.
    public void refreshArgs(int... indexes) {
        for (int i : indexes) {
            // Indexes outside the rows are skipped, so callers can pass any index.
            if (i < 0 || i >= rows.getChildCount()) {
                continue;
            }
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            // Visibility is checked again on every refresh, so a row can reappear when its
            // argument comes back into use.
            row.setVisibility(helper != null && helper.isArgUnused(i) ? View.GONE : View.VISIBLE);
            ((TextView) row.getChildAt(0)).setText(argText(i));
        }
    }

    public void setTextArg(int index, String text) {
        // The result is reset after each change so that the caller always gets the latest action;
        // the helper repopulates only this argument before the row is redrawn.
        action.setStringArg(index, text);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACTION, action.toBundle()));
        if (helper != null) {
            helper.populateArgs(index, index);
        }
        refreshArgs(index);
    }

    private String argText(int index) {
        Object arg = action.getArg(index);
        if (arg instanceof ActionArgString) {
            return ((ActionArgString) arg).getValue();
        } else if (arg instanceof ActionArgInt) {
            return ((ActionArgInt) arg).getRawText();
        } else if (arg instanceof ActionArgBool) {
            // A boolean shows as its literal number: 0, 1, or the number its text holds, such as 2
            // for toggle.
            return String.valueOf(((ActionArgBool) arg).getLiteralValue());
        }
        // Any other argument type, null included, is shown through String.valueOf.
        return String.valueOf(arg);
    }
}
