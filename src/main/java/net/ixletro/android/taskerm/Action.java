/*
 * Holds one task step loaded from packed ActionData: its code, typed args, If conditions and
 * buttons, plus the state a running task changes, such as the condition flag, loop counter, wait
 * time and status. The constructor unpacks each arg by trying the ARG_KEYS in order,
 * toPackedObject writes the same keys back, and the getters read args by index with empty
 * defaults. conditionsMatch expands variables and compares each condition, using glob matching for
 * ~. clearState resets only the run state; the loaded code, flags and conditions are final fields.
 */
package net.ixletro.android.taskerm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import com.fenvolia.taskerm.util.IntentHolder;

/**
 * One step of a task: a code, its arguments, conditions, and the run state of the step (If
 * state, For counter, wait bookkeeping, status). The packed form is described in TaskerData.
 */
public class Action {

    /**
     * Each run records one of these through setStatus, and clearState returns it to OK.
     */
    public enum ActionStatus {
        OK,
        Err,
        ErrIgnore,
        Exception
    }

    private static final String TAG = "Action";

    // argument types, as getArgType returns them: 0 int, 1 string, 2 bool, 3 bundle, 4 icon
    private static final int ARG_INT = 0;
    private static final int ARG_STRING = 1;
    private static final int ARG_BOOL = 2;

    /**
     * Indexed by arg type: the key at position n marks an arg of type n, so "b" means type 2, a
     * bool.
     */
    private static final String[] ARG_KEYS = {"i", "s", "b", "bundle", "icon"};

    private final int code;
    private final String label;
    private final boolean enabled;
    private final boolean continueOnError;
    private final String pluginPackage;
    private final boolean orConditions;
    /**
     * Parallel to args: argTypes.get(i) is the type of args.get(i), and every method that adds or
     * sets an arg keeps both lists the same length.
     */
    private final List<Integer> argTypes = new ArrayList<>();
    // ActionArgInt, ActionArgString, ActionArgBool, Bundle or icon name, by type
    private final List<Object> args = new ArrayList<>();
    // lhs, operator, rhs
    private final List<String[]> conditions = new ArrayList<>();

    /**
     * Run state that changes while a task executes and is reset by clearState; it is not part of
     * the packed form.
     */
    private boolean conditionMet = false;
    private long counter = 0;
    /**
     * 0 means no wait has started yet, which markWaitStarted and resetElapsed rely on.
     */
    private long waitStartTime = 0;
    private long elapsed = 0;
    private ActionStatus status = ActionStatus.OK;

    // An action made in code; its args are set with setNumberArg.
    public Action(int code) {
        // An ActionData holding only the code goes through the one unpacking constructor, so both
        // constructors fill the fields the same way.
        this(codeData(code));
    }

    private static ActionData codeData(int code) {
        ActionData data = new ActionData();
        data.putInt("code", code);
        return data;
    }

    public Action(ActionData data) {
        // -1 when the data has no code.
        code = data.getInt("code", -1);
        label = data.getString("label");
        // Enabled unless the data says otherwise; the "or" default of false joins conditions with
        // AND.
        enabled = data.getBoolean("on", true);
        continueOnError = data.getBoolean("cont", false);
        pluginPackage = data.getString("plugin");
        orConditions = data.getBoolean("or", false);
        // For each packed arg, the first ARG_KEYS key it holds decides its type, so an arg holding
        // both "i" and "s" reads as an int. An arg with none of the keys is skipped, and the args
        // after it move down one index.
        for (ActionData arg : data.getList("args")) {
            for (int type = 0; type < ARG_KEYS.length; type++) {
                if (arg.has(ARG_KEYS[type])) {
                    argTypes.add(type);
                    args.add(unpackArg(type, arg.get(ARG_KEYS[type])));
                    break;
                }
            }
        }
        buttons = data.getList("buttons");
        for (ActionData c : data.getList("if")) {
            conditions.add(new String[]{c.getString("lhs"), c.getString("op"), c.getString("rhs")});
        }
        // argOptions is initialised at its declaration, which runs before this constructor body,
        // so it is already an empty list here even though it is declared further down.
        argOptions.addAll(data.getIntList("opts"));
    }

    private static Object unpackArg(int type, Object value) {
        switch (type) {
            case ARG_INT:
                // An Integer is a literal value; anything else, such as text, goes to
                // ActionArgInt's text constructor in its string form.
                return (value instanceof Integer) ? new ActionArgInt((Integer) value, true) : new ActionArgInt(String.valueOf(value));
            case ARG_STRING:
                return new ActionArgString(String.valueOf(value));
            case ARG_BOOL:
                // Likewise, a Boolean is a literal, and any other value reaches ActionArgBool as
                // text.
                return (value instanceof Boolean) ? new ActionArgBool((Boolean) value) : new ActionArgBool(String.valueOf(value));
            default:
                // Bundles and icon names are kept as they were unpacked.
                return value;
        }
    }

    // An arg as the data file holds it: the literal or variable text, or the value.
    private static Object storedValue(Object arg) {
        if (arg instanceof ActionArgInt) {
            return ((ActionArgInt) arg).getStored();
        } else if (arg instanceof ActionArgBool) {
            return ((ActionArgBool) arg).getStored();
        } else if (arg instanceof ActionArgString) {
            return ((ActionArgString) arg).getValue();
        }
        return arg;
    }

    /**
     * Writes the same keys the constructor reads: each arg gets the key of its type from ARG_KEYS,
     * holding its stored value.
     */
    ActionData toPackedObject() {
        ActionData data = new ActionData();
        data.putInt("code", code);
        if (label != null) {
            data.putString("label", label);
        }
        data.putBoolean("on", enabled);
        data.putBoolean("cont", continueOnError);
        if (pluginPackage != null) {
            data.putString("plugin", pluginPackage);
        }
        data.putBoolean("or", orConditions);
        List<ActionData> packedArgs = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            Bundle b = new Bundle();
            String key = ARG_KEYS[argTypes.get(i)];
            Object arg = storedValue(args.get(i));
            // The Java type of the stored value, not argTypes, picks the Bundle setter, so icon
            // names and text both fall to the string branch.
            if (arg instanceof Integer) {
                b.putInt(key, (Integer) arg);
            } else if (arg instanceof Boolean) {
                b.putBoolean(key, (Boolean) arg);
            } else if (arg instanceof Bundle) {
                b.putBundle(key, (Bundle) arg);
            } else {
                b.putString(key, (String) arg);
            }
            packedArgs.add(new ActionData(b));
        }
        data.putList("args", packedArgs);
        List<ActionData> packedConditions = new ArrayList<>();
        for (String[] c : conditions) {
            ActionData cd = new ActionData();
            cd.putString("lhs", c[0]);
            cd.putString("op", c[1]);
            cd.putString("rhs", c[2]);
            packedConditions.add(cd);
        }
        data.putList("if", packedConditions);
        // Buttons are written only when there are any, while "args" and "if" are always written,
        // even when empty.
        if (!buttons.isEmpty()) {
            data.putList("buttons", buttons);
        }
        data.toBundle().putIntegerArrayList("opts", argOptions);
        return data;
    }

    public int getCode() {
        return code;
    }

    public int getEventCode() {
        return code;
    }

    /**
     * Looked up by code, so a stored label does not change the name.
     */
    public String getName() {
        return ActionSpecs.getActionName(code);
    }

    String getPluginPackage() {
        return pluginPackage;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Off unless the data sets "cont": an error then ends the task.
    public boolean abortsOnError() {
        return !continueOnError;
    }

    public boolean hasSideEffects() {
        return abortsOnError();
    }

    public int getArgCount() {
        return args.size();
    }

    public int getArgType(int index) {
        return argTypes.get(index);
    }

    // Arguments the data leaves out read as empty: "", false, or an unset 0.
    public ActionArgString getStringArg(int index) {
        // The arg at index must be a string arg or the cast throws; only an index past the end
        // gives the default.
        return (index < args.size()) ? (ActionArgString) args.get(index) : new ActionArgString("");
    }

    public ActionArgInt getIntArg(int index) {
        return (index < args.size()) ? (ActionArgInt) args.get(index) : new ActionArgInt(0, false);
    }

    public ActionArgBool getBoolArg(int index) {
        return (index < args.size()) ? (ActionArgBool) args.get(index) : new ActionArgBool(false);
    }

    public ActionArgBool getBooleanArg(int index) {
        return getBoolArg(index);
    }

    /**
     * The app named by the string arg at index: "package:class", a package, or the label of an
     * app's launcher entry (any case). Not valid when nothing installed matches.
     */
    public AppTarget resolveAppArgs(Context context, int index, Bundle vars) {
        // Variables in the arg are expanded first, and then surrounding blanks are trimmed.
        String app = ProfileLauncher.replaceVariables(context, getStringArg(index).getValue(), vars).trim();
        PackageManager pm = context.getPackageManager();
        int colon = app.indexOf(':');
        // "com.app:com.app.Main" splits into a package and a class, while a leading colon (at
        // position 0) does not count as a split. The class is kept even when the package is not
        // installed, in which case the package comes back null.
        if (colon > 0) {
            String pkg = app.substring(0, colon);
            return new AppTarget(AppInfo.isPackageInstalled(pm, pkg) ? pkg : null, app.substring(colon + 1));
        }
        // Next, the text is tried as a package name by way of its launch intent.
        Intent launch = app.isEmpty() ? null : pm.getLaunchIntentForPackage(app);
        if (launch != null && launch.getComponent() != null) {
            return new AppTarget(app, launch.getComponent().getClassName());
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Last, the label of each launcher activity is compared, ignoring case, and the first
        // match wins, so "camera" matches an app labelled "Camera".
        for (ResolveInfo ri : pm.queryIntentActivities(main, 0)) {
            if (app.equalsIgnoreCase(String.valueOf(ri.loadLabel(pm)))) {
                return new AppTarget(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }
        Log.w(TAG, "no app " + app);
        return new AppTarget(null, null);
    }

    /**
     * The runtime permissions this action needs, each with its code, added to into (a new map when
     * null). The list is the same with forEdit, which the editor passes.
     */
    public HashMap<String, Integer> collectPermissionsFor(Context context, HashMap<String, Integer> into, boolean forEdit) {
        // put overwrites, so a permission already in the map ends up with this action's code.
        HashMap<String, Integer> perms = into == null ? new HashMap<String, Integer>() : into;
        String[] needed;
        switch (code) {
            case ActionSpecs.TAKE_PHOTO: needed = new String[]{Manifest.permission.CAMERA}; break;
            case ActionSpecs.RECORD_AUDIO: needed = new String[]{Manifest.permission.RECORD_AUDIO}; break;
            case ActionSpecs.SEND_SMS:
            case ActionSpecs.SEND_DATA_SMS: needed = new String[]{Manifest.permission.SEND_SMS}; break;
            case ActionSpecs.CALL: needed = new String[]{Manifest.permission.CALL_PHONE}; break;
            case ActionSpecs.CALL_LOG: needed = new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}; break;
            // Take Call needs none: without it, it presses the headset button
            case ActionSpecs.ANSWER_CALL: needed = new String[]{Manifest.permission.ANSWER_PHONE_CALLS}; break;
            case ActionSpecs.GET_LOCATION: needed = new String[]{Manifest.permission.ACCESS_FINE_LOCATION}; break;
            case ActionSpecs.SHOW_OVERLAY_CODE: needed = new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW}; break;
            case ActionSpecs.DISPLAY_TIMEOUT: needed = new String[]{Manifest.permission.WRITE_SETTINGS}; break;
            case ActionSpecs.READ_FILE:
            case ActionSpecs.READ_LINE:
            case ActionSpecs.READ_PARAGRAPH:
            case ActionSpecs.LIST_FILES: needed = new String[]{PermissionHelper.readStorageFallbackPermission}; break;
            default: needed = new String[0];
        }
        // Codes outside the switch add nothing, and the map is returned as given.
        for (String perm : needed) {
            perms.put(perm, code);
        }
        return perms;
    }

    public ActionStatus getStatus() {
        return status;
    }

    public void setStatus(ActionStatus status) {
        this.status = status;
    }

    public boolean isConditionMet() {
        return conditionMet;
    }

    public void setConditionMet(boolean met) {
        conditionMet = met;
    }

    public long getCounter() {
        return counter;
    }

    /**
     * Counts loop passes; resetCounter and clearState set it back to 0.
     */
    public void incrementCounter() {
        counter++;
    }

    public void resetCounter() {
        counter = 0;
    }

    // Keeps the first start while the action is run again and again.
    public void markWaitStarted() {
        // The first call, at time T, records T, and later calls keep T until resetElapsed sets it
        // back to 0.
        if (waitStartTime == 0) {
            waitStartTime = System.currentTimeMillis();
        }
    }

    public long getWaitStartTime() {
        return waitStartTime;
    }

    public long getElapsed() {
        return elapsed;
    }

    /**
     * Accumulates across runs until resetElapsed or clearState returns it to 0.
     */
    public void addElapsed(long millis) {
        elapsed += millis;
    }

    // The wait is over: the next run starts from zero.
    public void resetElapsed() {
        elapsed = 0;
        waitStartTime = 0;
    }

    // The plugin's result came in: the action no longer waits for it.
    public void releaseListener() {
        resetElapsed();
    }

    /**
     * Resets only the run state and leaves code, args and conditions as loaded, so the same Action
     * can run again.
     */
    public void clearState() {
        conditionMet = false;
        counter = 0;
        resetElapsed();
        status = ActionStatus.OK;
    }

    // The name and, with withArgs, each argument as stored, for the log.
    public String describeAll(Resources res, boolean withArgs) {
        StringBuilder sb = new StringBuilder(getName());
        // With withArgs false only the name is written; otherwise each arg follows in its stored
        // form, as in "name [5] [%var]".
        for (int i = 0; withArgs && i < args.size(); i++) {
            Object arg = storedValue(args.get(i));
            sb.append(" [").append(arg).append(']');
        }
        return sb.toString();
    }

    public boolean hasCondition() {
        return !conditions.isEmpty();
    }

    public Condition getCondition() {
        // A new view on each call over this action's own conditions; it keeps no list of its own.
        return new Condition();
    }

    public class Condition {
        public String describe(Resources res) {
            StringBuilder sb = new StringBuilder();
            for (String[] c : conditions) {
                if (sb.length() > 0) {
                    // For example, the conditions %a = 1 and %b ~ x* give "%a = 1 AND %b ~ x*", or
                    // the same joined with OR.
                    sb.append(orConditions ? " OR " : " AND ");
                }
                sb.append(c[0]).append(' ').append(c[1]).append(' ').append(c[2]);
            }
            return sb.toString();
        }
    }

    /**
     * Conditions are joined by AND, or by OR when the data says so; no conditions match. Both
     * sides are expanded with the local variables, then with the parent's. A failure is logged,
     * with source, when logFailure is set.
     */
    public boolean conditionsMatch(Context context, boolean logFailure, Bundle localVars, Bundle parentVars, String source) {
        if (conditions.isEmpty()) {
            return true;
        }
        // Stops early: with OR the first true condition returns true, and with AND the first false
        // one returns false. With AND, results true, false, true stop at the second condition.
        for (String[] c : conditions) {
            boolean match = conditionMatches(context, c[0], c[1], c[2], localVars, parentVars);
            if (orConditions && match) {
                return true;
            }
            if (!orConditions && !match) {
                if (logFailure) {
                    Log.d(TAG, source + ": failed: " + c[0] + " " + c[1] + " " + c[2]);
                }
                return false;
            }
        }
        if (orConditions && logFailure) {
            Log.d(TAG, source + ": no condition matched");
        }
        // Reaching here means either every AND condition held, giving true, or no OR condition
        // held, giving false.
        return !orConditions;
    }

    private static boolean conditionMatches(Context context, String lhs, String op, String rhs, Bundle localVars, Bundle parentVars) {
        // "set" and "!set" test only whether lhs is a set variable, in the local vars or else in
        // the parent's, and ignore rhs.
        if (op.equals("set") || op.equals("!set")) {
            boolean set = VariableUtil.isVariableSet(context, lhs, localVars) ||
                    (parentVars != null && VariableUtil.isVariableSet(context, lhs, parentVars));
            return set == op.equals("set");
        }
        String left = expand(context, lhs, localVars, parentVars);
        String right = expand(context, rhs, localVars, parentVars);
        switch (op) {
            // = and != compare exactly, including case, unlike ~, which ignores case.
            case "=":
                return left.equals(right);
            case "!=":
                return !left.equals(right);
            case "~":
                return globMatches(left, right);
            case "!~":
                return !globMatches(left, right);
            case "<":
            case ">":
                try {
                    // Both sides must parse as numbers after trimming. "3" < "10" is true, since
                    // 3.0 < 10.0, while "abc" < "5" is false, and so is "abc" > "5".
                    double l = Double.parseDouble(left.trim());
                    double r = Double.parseDouble(right.trim());
                    return op.equals("<") ? l < r : l > r;
                } catch (NumberFormatException e) {
                    return false;
                }
            default:
                // An unknown operator counts as not matching, which under AND fails the action's
                // conditions.
                Log.w(TAG, "unknown condition operator " + op);
                return false;
        }
    }

    private static String expand(Context context, String text, Bundle localVars, Bundle parentVars) {
        // A null text expands as empty. The local pass runs before the parent pass, and the parent
        // pass is skipped when there are no parent vars.
        String s = ProfileLauncher.replaceVariables(context, (text == null) ? "" : text, localVars);
        return (parentVars == null) ? s : ProfileLauncher.replaceVariables(context, s, parentVars);
    }

    // Whole-text match ignoring case; * matches any run of characters, / separates alternatives.
    static boolean globMatches(String text, String glob) {
        // Limit -1 keeps empty alternatives, so "a/" means "a" or the empty text.
        for (String alternative : glob.split("/", -1)) {
            StringBuilder regex = new StringBuilder();
            String[] parts = alternative.split("\\*", -1);
            for (int i = 0; i < parts.length; i++) {
                // Each literal piece is quoted so that characters like "." match themselves; "a*b"
                // becomes a quoted "a", then ".*", then a quoted "b".
                regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
            }
            // matches() needs the whole text: "Apple" matches "a*" but "pineapple" does not, and
            // DOTALL lets * span line breaks.
            if (Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches()) {
                return true;
            }
        }
        return false;
    }
    // buttons (a notification's), packed as given
    private final List<ActionData> buttons;

    public String getLabel() {
        return label;
    }

    public ActionArgInt getInt(int index) {
        return getIntArg(index);
    }

    // An icon arg, unset when the data leaves it out.
    public ActionArgIcon getIconArg(int index) {
        // An icon arg is stored as its name, so the arg at index must be a String or the cast
        // throws.
        return (index < args.size()) ? new ActionArgIcon((String) args.get(index)) : new ActionArgIcon();
    }

    public ActionArgIcon getGenericArg(int index) {
        return getIconArg(index);
    }

    // Sets int arg index to value; missing args before it read as unset ints.
    public void setNumberArg(int index, int value) {
        // Pads with unset ints: index 2 on an action with no args adds two unset ints and then
        // sets index 2, keeping argTypes and args the same length.
        while (args.size() <= index) {
            argTypes.add(ARG_INT);
            args.add(new ActionArgInt(0, false));
        }
        argTypes.set(index, ARG_INT);
        // true marks this value as set, unlike the padding.
        args.set(index, new ActionArgInt(value, true));
    }

    // The arg as stored; an index the action has not throws.
    public Object getArg(int index) {
        return args.get(index);
    }

    // Errors of an action that ends its task on error are shown.
    public boolean showErrors() {
        return abortsOnError();
    }

    public boolean hasSubActions() {
        return !buttons.isEmpty();
    }

    public List<SubAction> getSubActions() {
        List<SubAction> subActions = new ArrayList<>();
        // Builds new SubActions from the packed buttons on every call.
        for (ActionData b : buttons) {
            subActions.add(new SubAction(b));
        }
        return subActions;
    }

    public Bundle toBundle() {
        // Packs the action again on each call, so the result reflects the current args.
        return toPackedObject().toBundle();
    }

    public ActionArgBool getBool(int index) {
        return getBoolArg(index);
    }
    // indexes of the args whose option is on (data key "opts"), e.g. a position in percent
    private final ArrayList<Integer> argOptions = new ArrayList<>();
    // 1 once the action has started what it shows (a scene's task)
    private int state = 0;

    public boolean getArgOption(int index) {
        // True when index is among the "opts" indexes read at load.
        return argOptions.contains(index);
    }

    public void setState(int state) {
        this.state = state;
    }
    // what is done to a service plugin's intent once the plugin has it
    private IntentHolder finishedCallback = null;

    public ActionArgBundle getBundleArg(int index) {
        // A missing arg, or one that is not a Bundle, gives an empty Bundle.
        return new ActionArgBundle((index < args.size() && args.get(index) instanceof Bundle) ? (Bundle) args.get(index) : new Bundle());
    }

    public void setFinishedCallback(IntentHolder callback) {
        finishedCallback = callback;
    }

    // Arg index (one the action has) becomes the text.
    public void setStringArg(int index, String value) {
        // args.set throws for an index past the end, unlike setNumberArg, which pads.
        args.set(index, new ActionArgString(value));
        argTypes.set(index, ARG_STRING);
    }
}
