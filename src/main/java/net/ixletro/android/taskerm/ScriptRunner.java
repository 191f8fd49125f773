/*
 * Runs one JavaScript action with Rhino on a thread of its own. runPureScript starts run, which
 * copies the task's local variables into the script's scope, adds exit() and console.log,
 * evaluates the text and, unless stopped, copies qualifying top-level variables back. Results go
 * to the caller's handler as messages. stop sets a volatile flag that both the instruction
 * observer and waitForStop watch, so a stopped run ends quietly, with no message and no variables.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;
import java.util.regex.Pattern;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A running JavaScript action, on Rhino in its own thread. The task's local variables (%name) are
 * the script's variables (name); when it ends, its top-level variables with local names and plain
 * values are the task's. It reports to the handler with the script id under "id": what 1 end,
 * 2 error ("e" message, "ln" line), 4 console.log ("m"); "l" is the label.
 */
public class ScriptRunner {

    /**
     * A text test only. A word boundary must come before the name, so window.alert( matches and
     * myalert( does not; a match inside a string or comment counts too.
     */
    private static final Pattern DIALOGS = Pattern.compile("\\b(alert|confirm|prompt)\\s*\\(");
    /**
     * Only lowercase names starting with a letter come back: count and my_var2 do, Count and _x
     * don't.
     */
    private static final Pattern LOCAL_NAME = Pattern.compile("[a-z][a-z0-9_]*");

    /**
     * Volatile, so the script thread sees a stop set from another thread.
     */
    private volatile boolean stopped = false;

    private final int id;
    private final String label;
    private final boolean messagesExpected;
    private final String script;
    private final Bundle vars;
    private final Context context;
    private final Handler handler;

    // Thrown into the script to end its run: by exit(), or when stopped.
    private static class Ended extends Error {
    }

    // Interpreted (no classes made at run time), and it looks at the stop flag as it goes.
    private final ContextFactory factory = new ContextFactory() {
        @Override
        protected org.mozilla.javascript.Context makeContext() {
            org.mozilla.javascript.Context cx = super.makeContext();
            cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            // Level -1 is Rhino's interpreted mode, which the instruction observer needs.
            cx.setOptimizationLevel(-1);
            // observeInstructionCount runs about every 10000 instructions, so a stop takes effect
            // at the next check rather than at once. A script blocked inside one Java call is not
            // checked until that call returns.
            cx.setInstructionObserverThreshold(10000);
            return cx;
        }

        @Override
        protected void observeInstructionCount(org.mozilla.javascript.Context cx, int instructionCount) {
            if (stopped) {
                throw new Ended();
            }
        }
    };

    // exit() and console.log(...) as the script sees them
    private class Builtin extends BaseFunction {
        private final boolean exit;

        Builtin(boolean exit) {
            this.exit = exit;
        }

        @Override
        public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // exit throws rather than returning, which unwinds the script up to the catch in run.
            if (exit) {
                throw new Ended();
            }
            StringBuilder text = new StringBuilder();
            for (Object arg : args) {
                // Arguments are joined with single spaces: console.log("a", 1) sends "a 1".
                text.append(text.length() == 0 ? "" : " ").append(org.mozilla.javascript.Context.toString(arg));
            }
            Bundle data = report();
            data.putString("m", text.toString());
            // Posted at once from the script thread, so log messages arrive before the end
            // message.
            post(4, data);
            return Undefined.instance;
        }
    }

    private ScriptRunner(Context context, int id, boolean messagesExpected, String script, String label, Bundle vars, Handler handler) {
        this.context = context;
        this.id = id;
        this.messagesExpected = messagesExpected;
        this.script = script;
        this.label = label;
        this.vars = vars;
        this.handler = handler;
    }

    // The script text is the action's first arg as written: % there is JavaScript's, not a variable.
    public static String getScriptFromAction(Context context, Action action, Bundle vars) {
        String script = action.getStringArg(0).getValue();
        // A blank script is treated as no script.
        return script == null || script.trim().isEmpty() ? null : script;
    }

    // Browser dialogs need an activity to show them.
    public static boolean scriptHasDialogs(String script) {
        return DIALOGS.matcher(script).find();
    }

    /**
     * Starts the script on its own thread. src (the task) and actionId are for the log only. A
     * script whose messages are expected doesn't end at its last line but with exit() or its
     * timeout.
     */
    public static ScriptRunner runPureScript(Context context, int id, String src, int actionId, boolean messagesExpected,
                                             String script, String label, Bundle vars, Handler handler) {
        TaskerLog.logInfo("E", "jsi " + id + ": " + src + " action " + actionId + " " + label);
        ScriptRunner runner = new ScriptRunner(context, id, messagesExpected, script, label, vars, handler);
        // The runner is returned before the script starts, so the caller can stop it at any time.
        new Thread(runner::run, "jsi" + id).start();
        return runner;
    }

    private void run() {
        Bundle data = report();
        int what = 1;
        try {
            // factory.call enters a Context made by makeContext above and leaves it when the
            // lambda returns.
            factory.call(cx -> {
                Scriptable scope = cx.initStandardObjects();
                for (String key : vars.keySet()) {
                    // Only %-prefixed local names go in, without their %. Each value becomes a
                    // string, so %count of 3 becomes count = "3", not 3.
                    if (key.startsWith("%") && VariableUtil.isLocal(key)) {
                        ScriptableObject.putProperty(scope, key.substring(1), String.valueOf(vars.get(key)));
                    }
                }
                ScriptableObject.putProperty(scope, "exit", new Builtin(true));
                Scriptable console = cx.newObject(scope);
                ScriptableObject.putProperty(console, "log", new Builtin(false));
                ScriptableObject.putProperty(scope, "console", console);
                try {
                    // The label names the source in errors; an empty or null label reads as
                    // script.
                    cx.evaluateString(scope, script, label == null || label.isEmpty() ? "script" : label, 1, null);
                    if (messagesExpected) {
                        // The thread blocks here until stop() or an interrupt.
                        waitForStop();
                    }
                } catch (Ended e) {
                    // exit() or a stop
                }
                // A stopped run keeps none of its variables; exit() alone still stores them.
                if (!stopped) {
                    storeVariables(scope);
                }
                return null;
            });
        } catch (RhinoException e) {
            what = 2;
            data.putString("e", e.details());
            data.putInt("ln", e.lineNumber());
        }
        // A stopped run posts nothing, not even an error.
        if (!stopped) {
            post(what, data);
        }
    }

    private void storeVariables(Scriptable scope) {
        for (Object name : scope.getIds()) {
            if (!(name instanceof String) || !LOCAL_NAME.matcher((String) name).matches()) {
                continue;
            }
            Object value = scope.get((String) name, scope);
            // Objects, arrays and functions are Scriptable and are skipped. Numbers and booleans
            // become text, so 2 comes back as "2".
            if (value != null && value != Undefined.instance && !(value instanceof Scriptable)) {
                VariableUtil.setVariable(context, "%" + name, org.mozilla.javascript.Context.toString(value), true, vars, "jsi" + id);
            }
        }
    }

    private synchronized void waitForStop() {
        while (!stopped) {
            try {
                // wait releases the monitor, so stop can take it to notify; the loop rechecks the
                // flag after every wake-up.
                wait();
            } catch (InterruptedException e) {
                // An interrupt ends the wait, but stopped stays false, so variables are still
                // stored and the end message is posted.
                return;
            }
        }
    }

    private Bundle report() {
        Bundle data = new Bundle();
        data.putInt("id", id);
        data.putString("l", label);
        return data;
    }

    private void post(int what, Bundle data) {
        Message msg = handler.obtainMessage(what);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    public void stop() {
        // Set before notifying, so a waiter that wakes sees the flag, and a run that hasn't
        // reached waitForStop yet sees it in the loop test.
        stopped = true;
        synchronized (this) {
            notifyAll();
        }
    }

    public static void flashErrorBundle(ExecuteService es, Bundle b) {
        String text = b.getString("l") + ": line " + b.getInt("ln") + ": " + b.getString("e");
        TaskerLog.logError("E", "jsi: " + text);
        Toast.makeText(es, text, Toast.LENGTH_LONG).show();
    }

    public static String formatConsoleMessageForLog(ExecuteService es, Bundle b) {
        return b.getString("l") + ": " + b.getString("m");
    }

    /**
     * Posts message what to handler with the script id in its data under "id".
     */
    public static void sendMessageWithID(Handler handler, int what, int id) {
        // Carries only the id, without the label that the runner's own messages hold.
        Message msg = handler.obtainMessage(what);
        Bundle data = new Bundle();
        data.putInt("id", id);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
