/*
 * Holds a task's definition, read from and written back to an ActionData record, with the run
 * state the executor changes while stepping through it: the current action index, one Bundle of
 * local variables, a flag word, the exe ids of children it waits for, an output buffer and a wait
 * key. The block helpers scan action codes for If, Else, For and their ends to check nesting and
 * find jump targets. Many accessors are aliases: several names return the same localVars Bundle,
 * and exeId and profileId each back several getters. Only the definition and three data flags are
 * packed; run state lives in the object alone.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of actions and, once queued, its run state: current action, local variables, exe id,
 * group, flags. The packed form is described in TaskerData.
 */
public class Task {

    /**
     * Each status keeps a fixed English description, which getDescription returns whatever context
     * is passed.
     */
    public enum RunStatus {
        Running("running"),
        RejOff("rejected, monitor disabled"),
        RejCopy("rejected, a copy is already queued"),
        RejBad("rejected, bad task"),
        RejMaxQ("rejected, queue full"),
        ExitOK("finished"),
        ExitErr("finished with error"),
        ExitKill("killed"),
        ExitRep("replaced");

        private final String description;

        RunStatus(String description) {
            this.description = description;
        }

        public String getDescription(Context context) {
            return description;
        }
    }

    // Writes into the task's output.
    public class OutputSink {
        /**
         * Sinks are inner objects of the task, so every sink handed out writes to the same output
         * buffer; each char is appended as a one-character string.
         */
        public void appendChar(char c) {
            appendOutput(String.valueOf(c));
        }

        public void appendString(String s) {
            appendOutput(s);
        }

        public int length() {
            // 0 before anything is written, since appendOutput creates the buffer only on first
            // write.
            return (output == null) ? 0 : output.length();
        }
    }

    private static final String TAG = "Task";

    // flag bits, as getFlags gives them; the first three come from the data
    private static final int FLAG_STAY_AWAKE = 0x1;
    private static final int FLAG_FAILED = 0x2;
    private static final int FLAG_REPORTED = 0x4;
    private static final int FLAG_COLLECT_OUTPUT = 0x8;
    private static final int FLAG_PAUSED = 0x20;
    private static final int FLAG_SHOWN = 0x40;
    private static final int FLAG_FINISHED = 0x80;
    /**
     * This and the next two bits are set by the mark methods and never cleared in this class;
     * callers read them through getFlags or hasFlag.
     */
    private static final int FLAG_RESET_ALARMS = 0x100;
    private static final int FLAG_CLEAR_ALARMS = 0x200;
    private static final int FLAG_OVERRIDE_LOCK = 0x400;
    private static final int FLAG_OVERRIDE_ARGS = 0x800;

    private static final int STATE_PAUSED = 1;

    /**
     * Local copies of the ActionSpecs codes, compared directly against getCode() in the block
     * scans.
     */
    private static final int IF = ActionSpecs.IF, END_IF = ActionSpecs.END_IF, FOR = ActionSpecs.FOR, END_FOR = ActionSpecs.END_FOR, ELSE = ActionSpecs.ELSE;

    private final int id;
    private final String name;
    private int priority = 5;
    private final int collision;
    private final List<Action> actions = new ArrayList<>();
    private int flags = 0;

    /**
     * 0-based; advance and stepBack move it without bounds checks, so it may pass either end,
     * where getAction returns null.
     */
    private int actionIndex = 0;
    private Bundle localVars = new Bundle();
    /**
     * -1 until setLastResultCode sets it; getRepeatCount, getSourceId and getLastResultCode all
     * read it.
     */
    private int exeId = -1;
    private int groupId = -1;
    private int profileId = -1;
    /**
     * Exe ids of children this task waits for; a set, so adding an id twice keeps one entry.
     */
    private final Set<Integer> pendingIds = new HashSet<>();
    private long endTime = 0;
    /**
     * Starts at construction and is reset only by setState; getElapsedSinceChange measures from
     * it.
     */
    private long stateTime = System.currentTimeMillis();
    /**
     * Created on first write, so null means nothing was written, as opposed to empty text.
     */
    private StringBuilder output = null;
    private String resultText = null;
    private String returnTag = null;
    private String outputName = null;
    /**
     * Boxed so null can mean not set, apart from true and false.
     */
    private Boolean allowChildOverwrite = null;
    private Boolean structureReturnVar = null;

    // "locked" in the data; implicitLock when its project is locked (TaskerData.updateLocks)
    private boolean locked = false;
    /**
     * Package-private so it can be set from outside; isLocked ORs it with locked, and
     * toPackedObject does not save it.
     */
    boolean implicitLock = false;

    /**
     * A bare task with no name, collision 0 and no actions, so getDisplayName gives "anon" plus
     * the id, e.g. "anon7".
     */
    public Task(int id) {
        this.id = id;
        this.name = null;
        this.collision = 0;
    }

    public Task(ActionData data) {
        // Missing keys fall back to id 0, priority 5, collision 0 and unlocked; run state starts
        // fresh.
        id = data.getInt("id", 0);
        name = data.getString("name");
        priority = data.getInt("priority", 5);
        collision = data.getInt("collision", 0);
        locked = data.getBoolean("locked", false);
        // Only these three flags come from the record; all other bits are run state.
        if (data.getBoolean("stayAwake", false)) {
            flags |= FLAG_STAY_AWAKE;
        }
        if (data.getBoolean("reported", false)) {
            flags |= FLAG_REPORTED;
        }
        if (data.getBoolean("collectOutput", false)) {
            flags |= FLAG_COLLECT_OUTPUT;
        }
        for (ActionData a : data.getList("actions")) {
            actions.add(new Action(a));
        }
    }

    // The definition (id, name, priority, data flags) and the actions from fromIndex on.
    public ActionData toPackedObject(int fromIndex) {
        ActionData data = new ActionData();
        data.putInt("id", id);
        if (name != null) {
            data.putString("name", name);
        }
        data.putInt("priority", priority);
        data.putInt("collision", collision);
        data.putBoolean("locked", locked);
        data.putBoolean("stayAwake", hasFlag(FLAG_STAY_AWAKE));
        data.putBoolean("reported", hasFlag(FLAG_REPORTED));
        data.putBoolean("collectOutput", hasFlag(FLAG_COLLECT_OUTPUT));
        List<ActionData> packed = new ArrayList<>();
        // Starting at fromIndex keeps only the rest of the list: fromIndex 2 on five actions packs
        // actions 2, 3 and 4.
        for (int i = fromIndex; i < actions.size(); i++) {
            packed.add(actions.get(i).toPackedObject());
        }
        data.putList("actions", packed);
        return data;
    }

    // A fresh copy of the definition, with the local variables, for running as a child.
    public Task copy() {
        // Round-trips through the packed form, so the copy gets its own Action objects and fresh
        // run state; new Bundle(localVars) gives it its own mapping, so later puts on either side
        // don't show on the other.
        Task t = new Task(toPackedObject(0));
        t.localVars = new Bundle(localVars);
        return t;
    }

    // Locked tasks can't be opened in the editor while the code lock is on.
    public boolean isLocked() {
        return locked || implicitLock;
    }

    /**
     * The 0-based index of the action an action spec names: its number (1-based) or its label,
     * searched from from to to (-1: the first and the last action). -1 when none matches.
     */
    public int findActionIndex(Resources res, String spec, int from, int to) {
        // -1 for either bound means the whole list.
        int first = (from == -1) ? 0 : from;
        int last = (to == -1) ? actions.size() - 1 : to;
        Integer number = Utils.parseInteger(spec);
        // A spec that parses as a number is taken as a position and never looked up as a label:
        // with five actions and no bounds, "3" gives index 2, but with to = 1 it gives -1 as out
        // of range.
        if (number != null) {
            return (number - 1 >= first && number - 1 <= last) ? number - 1 : -1;
        }
        for (int i = first; i <= last; i++) {
            // Labels must match exactly; the first matching action in range wins.
            if (spec.equals(actions.get(i).getLabel())) {
                return i;
            }
        }
        return -1;
    }

    public static String getParameterName(int n) {
        // Example: 2 gives "%par2".
        return "%par" + n;
    }

    public static String paramName(int n) {
        return getParameterName(n);
    }

    public int getId() {
        return id;
    }

    // The task's project in data; -1 when it has none (a temp task) or there is no data.
    public int getProjectId(TaskerData data) {
        return data == null ? -1 : data.getProjectOf(id);
    }

    public int getTaskId() {
        return id;
    }

    public boolean hasName() {
        return name != null && name.length() > 0;
    }

    public boolean isNamed() {
        return hasName();
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return hasName() ? name : "anon" + id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    // When a copy is already queued: 0 drop the new one, 1 replace the old one, 2 run both.
    public int getRepeatType() {
        return collision;
    }

    // the run that sets a variable, for the variable store
    public int getRepeatCount() {
        return exeId;
    }

    public int getSourceId() {
        return exeId;
    }

    // actions

    public void addAction(Action action) {
        actions.add(action);
    }

    public List<Action> getActions() {
        return actions;
    }

    public int getActionCount() {
        return actions.size();
    }

    public int getActionIndex() {
        return actionIndex;
    }

    public void setCurrentAction(int index) {
        actionIndex = index;
    }

    public void advance() {
        actionIndex++;
    }

    public void stepBack() {
        actionIndex--;
    }

    // null past either end
    public Action getAction() {
        return (actionIndex >= 0 && actionIndex < actions.size()) ? actions.get(actionIndex) : null;
    }

    public Action getCurrentAction() {
        return getAction();
    }

    public Action getCurrentActionItem() {
        return getAction();
    }

    public Action getCurrentActionObject() {
        return getAction();
    }

    private int codeAt(int index) {
        // -1 out of range, so peeking past the first or last action returns -1 instead of
        // throwing.
        return (index >= 0 && index < actions.size()) ? actions.get(index).getCode() : -1;
    }

    public int peekNextActionCode() {
        return codeAt(actionIndex + 1);
    }

    public int peekPreviousActionCode() {
        return codeAt(actionIndex - 1);
    }

    public void setActionStatus(int index, Action.ActionStatus status) {
        // Indexes outside the list are ignored.
        if (index >= 0 && index < actions.size()) {
            actions.get(index).setStatus(status);
        }
    }

    // The statuses of the actions before index end (of all of them when end is past the last).
    public Action.ActionStatus[] getActionStatuses(int end) {
        // Clamped to 0..size: end 10 with four actions gives four statuses, and a negative end
        // gives an empty array.
        int count = Math.max(0, Math.min(end, actions.size()));
        Action.ActionStatus[] statuses = new Action.ActionStatus[count];
        for (int i = 0; i < count; i++) {
            statuses[i] = actions.get(i).getStatus();
        }
        return statuses;
    }

    public void setActionError(Action action, String message) {
        // Also stores message as %errmsg for the actions that follow.
        action.setStatus(Action.ActionStatus.Err);
        setErrorMessage(message);
    }

    // blocks

    /**
     * Every End If and End For closes an open block of its kind and no block is left open. An
     * Else needs no If: it is skipped when run.
     */
    public boolean isValidNesting() {
        // Counts If and For separately, so If, For, End If, End For passes here although
        // blocksAreValid rejects it; a count dropping below zero catches a close before its open,
        // e.g. If, End If, End If fails at the third.
        int ifs = 0;
        int fors = 0;
        for (Action a : actions) {
            int code = a.getCode();
            ifs += (code == IF) ? 1 : (code == END_IF) ? -1 : 0;
            fors += (code == FOR) ? 1 : (code == END_FOR) ? -1 : 0;
            if (ifs < 0 || fors < 0) {
                return false;
            }
        }
        return ifs == 0 && fors == 0;
    }

    /**
     * Blocks do not overlap: each End If / End For closes the innermost open block, which must be
     * of its kind, and an Else inside an If is not inside a For opened within that If.
     */
    public boolean blocksAreValid(boolean logProblem) {
        Deque<Integer> open = new ArrayDeque<>();
        for (int i = 0; i < actions.size(); i++) {
            int code = actions.get(i).getCode();
            boolean bad = false;
            if (code == IF || code == FOR) {
                // The stack holds open block codes, innermost on top.
                open.push(code);
            } else if (code == END_IF || code == END_FOR) {
                // isEmpty short-circuits before pop, so a close with nothing open is bad without
                // throwing; the popped Integer is unboxed, so != compares values. If, For, End If
                // fails here because For is on top.
                bad = open.isEmpty() || open.pop() != (code == END_IF ? IF : FOR);
            } else if (code == ELSE) {
                // An Else is bad only inside an If whose innermost open block is not that If; an
                // Else with no If open passes. contains(IF) being true means the stack is
                // non-empty, so peek returns a value.
                bad = open.contains(IF) && open.peek() != IF;
            }
            if (bad) {
                if (logProblem) {
                    Log.w(TAG, getDisplayName() + ": overlapping blocks at action " + (i + 1));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * The block headers before index (If, and For when includeLoops), nearest first. With
     * enclosingOnly, headers of blocks closed before index are skipped. With includeIndex, the
     * action at index itself counts.
     */
    public List<Action> getActionsFrom(int index, boolean includeLoops, boolean includeIndex, boolean enclosingOnly) {
        List<Action> headers = new ArrayList<>();
        int ifDepth = 0;
        int forDepth = 0;
        // Walks backward counting closes seen per kind: a header met at depth 0 encloses index, a
        // deeper one belongs to a block closed before index.
        for (int i = includeIndex ? index : index - 1; i >= 0; i--) {
            Action a = actions.get(i);
            int code = a.getCode();
            if (code == END_IF) {
                ifDepth++;
            } else if (code == END_FOR) {
                forDepth++;
            } else if (code == IF) {
                if (!enclosingOnly || ifDepth == 0) {
                    headers.add(a);
                }
                // Clamped at 0 so headers without closes don't drive the depth negative. Example:
                // If(0), End If(1), If(2), x(3) with index 3 and enclosingOnly gives only the If
                // at 2; the If at 0 meets depth 1 and is skipped.
                ifDepth = Math.max(0, ifDepth - 1);
            } else if (code == FOR && includeLoops) {
                if (!enclosingOnly || forDepth == 0) {
                    headers.add(a);
                }
                forDepth = Math.max(0, forDepth - 1);
            }
        }
        return headers;
    }

    // The first action with code at or after from, passing over whole nested blocks when code
    // ends a block; -1 if none.
    public int findIndexForward(int from, int code) {
        // For End If and End For, an opener met on the way opens a nested block whose close is
        // passed over; for any other code opener is -1 and the first match is returned, nested
        // blocks included.
        int opener = (code == END_IF) ? IF : (code == END_FOR) ? FOR : -1;
        int depth = 0;
        for (int i = Math.max(0, from); i < actions.size(); i++) {
            int c = actions.get(i).getCode();
            // Example: If(0), If(1), x(2), End If(3), End If(4) searched for End If from 1: the If
            // at 1 raises depth, the End If at 3 lowers it, and 4 is returned, the close of the
            // block opened at 0.
            if (c == code && depth == 0) {
                return i;
            }
            depth += (c == opener) ? 1 : (c == code) ? -1 : 0;
        }
        return -1;
    }

    // The first action with code at or before from, passing over whole nested blocks when code
    // starts a block; -1 if none.
    public int findIndexBackward(int from, int code) {
        // Mirrors findIndexForward: for If and For, closes met going back mark nested blocks to
        // pass over, so searching from just before a block's close finds its own opener.
        int closer = (code == IF) ? END_IF : (code == FOR) ? END_FOR : -1;
        int depth = 0;
        for (int i = Math.min(from, actions.size() - 1); i >= 0; i--) {
            int c = actions.get(i).getCode();
            if (c == code && depth == 0) {
                return i;
            }
            depth += (c == closer) ? 1 : (c == code) ? -1 : 0;
        }
        return -1;
    }

    // The index of the action whose label, with variables expanded, is label; -1 if none.
    public int findActionByLabel(ExecuteService service, String label, Bundle vars) {
        for (int i = 0; i < actions.size(); i++) {
            String l = actions.get(i).getLabel();
            // Each label is expanded with vars through ProfileLauncher.replaceVariables before an
            // exact compare; unlabelled actions are skipped and the first match wins.
            if (l != null && label.equals(ProfileLauncher.replaceVariables(service, l, vars))) {
                return i;
            }
        }
        return -1;
    }

    // variables: one bundle of local variables under several names

    public Bundle getLocalVariables() {
        // Every variable accessor below returns this same live Bundle, so a change made through
        // one is seen through all.
        return localVars;
    }

    public Bundle getLocalVars() {
        return localVars;
    }

    public Bundle getVarsBundle() {
        return localVars;
    }

    public Bundle getVariables() {
        return localVars;
    }

    public Bundle getExtras() {
        return localVars;
    }

    public Bundle getExtrasBundle() {
        return localVars;
    }

    public boolean hasExtras() {
        return !localVars.isEmpty();
    }

    // No parent variables are shared with a task.
    public Bundle getParentVariables() {
        return null;
    }

    public void setLocalVariable(String name, String value) {
        localVars.putString(name, value);
    }

    public void setVariable(String name, String value) {
        setLocalVariable(name, value);
    }

    // Variables hold text, so the int is stored as text.
    public void setLocalIntVariable(String name, int value) {
        setLocalVariable(name, String.valueOf(value));
    }

    public void removeLocalVariable(String name) {
        localVars.remove(name);
    }

    public void restoreVariables(Bundle vars) {
        // Merges: names in vars overwrite, names already set and absent from vars stay.
        localVars.putAll(vars);
    }

    // Parameters and named flags go with the local variables: they are passed as the "lvars"
    // bundle when the task is queued, where the reserved names set the task options.
    public void setParameter(String name, String value) {
        setLocalVariable(name, value);
    }

    public void setFlag(String name, boolean value) {
        // Stores a boolean in the local variables, not in the flag bits.
        localVars.putBoolean(name, value);
    }

    public void setTag(String returnVarName) {
        returnTag = returnVarName;
    }

    public void setAllowChildOverwrite(Boolean allow) {
        allowChildOverwrite = allow;
    }

    public void setStructureReturnVar(Boolean structure) {
        structureReturnVar = structure;
    }

    public void setOverrideArgs(boolean override) {
        // Sets or clears only FLAG_OVERRIDE_ARGS, leaving the other bits as they are.
        flags = override ? flags | FLAG_OVERRIDE_ARGS : flags & ~FLAG_OVERRIDE_ARGS;
    }

    // The scene whose variables the task started with.
    public void setOutputName(String sceneName) {
        outputName = sceneName;
    }

    // queue state

    public int getLastResultCode() {
        return exeId;
    }

    public void setLastResultCode(int exeId) {
        this.exeId = exeId;
    }

    public int getResumeId() {
        return groupId;
    }

    public void setResumeId(int groupId) {
        this.groupId = groupId;
    }

    public int getRunningIndex() {
        return profileId;
    }

    public int getScopeId() {
        return profileId;
    }

    public void setRunningIndex(int profileId) {
        this.profileId = profileId;
    }

    // The time the task was queued.
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long time) {
        endTime = time;
    }

    // Seconds since the task was queued.
    public long getRunSeconds() {
        // Whole seconds by integer division: queued 2500 ms ago gives 2. Before setEndTime it
        // counts from time 0.
        return (System.currentTimeMillis() - endTime) / 1000;
    }

    // 1 pauses the task, any other state runs it.
    public void setState(int state) {
        // Example: state 2 clears the paused bit. Either way the change time is reset for
        // getElapsedSinceChange.
        flags = (state == STATE_PAUSED) ? flags | FLAG_PAUSED : flags & ~FLAG_PAUSED;
        stateTime = System.currentTimeMillis();
    }

    public long getElapsedSinceChange() {
        return System.currentTimeMillis() - stateTime;
    }

    public int getFlags() {
        return flags;
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public void setFlag20(boolean set) {
        // Same bit as setState, but stateTime is left alone.
        flags = set ? flags | FLAG_PAUSED : flags & ~FLAG_PAUSED;
    }

    public void setShown(boolean set) {
        flags = set ? flags | FLAG_SHOWN : flags & ~FLAG_SHOWN;
    }

    public boolean isPaused() {
        return hasFlag(FLAG_PAUSED);
    }

    public boolean collectsOutput() {
        return hasFlag(FLAG_COLLECT_OUTPUT);
    }

    public boolean isStayAwake() {
        return hasFlag(FLAG_STAY_AWAKE);
    }

    public boolean isReported() {
        return hasFlag(FLAG_REPORTED);
    }

    public void markResetAlarms() {
        flags |= FLAG_RESET_ALARMS;
    }

    public void markClearAlarms() {
        flags |= FLAG_CLEAR_ALARMS;
    }

    public void markOverrideLock() {
        flags |= FLAG_OVERRIDE_LOCK;
    }

    public boolean isFinished() {
        return hasFlag(FLAG_FINISHED);
    }

    public void setFinished(boolean finished) {
        flags = finished ? flags | FLAG_FINISHED : flags & ~FLAG_FINISHED;
    }

    // An error also marks the run as failed (flag 2).
    public void finish(boolean error) {
        // Only sets bits: finish(false) after finish(true) keeps the failed bit, and
        // setFinished(false) clears finished but not failed.
        flags |= FLAG_FINISHED | (error ? FLAG_FAILED : 0);
    }

    // child tasks this one waits for, by exe id

    public void addPendingId(int exeId) {
        pendingIds.add(exeId);
    }

    public boolean hasPendingIds() {
        return !pendingIds.isEmpty();
    }

    public Set<Integer> getPendingIds() {
        // The live set, not a copy; changes through it show in isPendingId and hasPendingIds.
        return pendingIds;
    }

    public boolean isPendingId(int exeId) {
        return pendingIds.contains(exeId);
    }

    public void removePendingId(int exeId) {
        pendingIds.remove(exeId);
    }

    // results

    // Sets %err (when not 0) for the task's next actions.
    public void setErrorCode(int code) {
        // Removing on 0 means a later success doesn't leave an earlier error code behind.
        if (code == 0) {
            localVars.remove("%err");
        } else {
            localVars.putString("%err", String.valueOf(code));
        }
    }

    public void setErrorMessage(String message) {
        localVars.putString("%errmsg", message);
    }

    public void setResultText(String text) {
        resultText = text;
    }

    // A child's result, or else its own value of the return variable it was started with, goes
    // to that variable here, when that is local.
    public void copyResultFrom(Task child) {
        // Nothing happens unless the child was given a return variable that VariableUtil.isLocal
        // accepts. Example: child tag "%res", no result text, the child's own %res "5": this
        // task's %res becomes "5".
        if (child.returnTag != null && VariableUtil.isLocal(child.returnTag)) {
            String result = child.resultText != null ? child.resultText : child.localVars.getString(child.returnTag);
            // A missing result leaves this task's variable as it was.
            if (result != null) {
                setLocalVariable(child.returnTag, result);
            }
        }
    }

    public void appendOutput(String text) {
        if (output == null) {
            output = new StringBuilder();
        }
        output.append(text);
    }

    // null when nothing was written
    public String getOutput() {
        return (output == null) ? null : output.toString();
    }

    // null unless the task collects output
    public OutputSink getOutputSink() {
        // Each call makes a new sink, but all of them write to this task's one buffer.
        return collectsOutput() ? new OutputSink() : null;
    }

    // descriptions for logs

    public String describe(Resources res, boolean withActions) {
        StringBuilder sb = new StringBuilder(getDisplayName() + " (" + actions.size() + " actions)");
        if (withActions) {
            for (Action a : actions) {
                sb.append("\n  ").append(a.getName());
            }
        }
        return sb.toString();
    }

    /**
     * detail 0: finished/paused; 1 adds the failed flag; 2 the current action; 3 the pending
     * child ids.
     */
    public String formatState(Resources res, int detail, boolean leadingSpace) {
        // Example: detail 2 on a paused, failed task at an action named Wait gives "paused failed
        // at Wait"; past the last action it reads "at end".
        StringBuilder sb = new StringBuilder(isFinished() ? "finished" : isPaused() ? "paused" : "active");
        if (detail >= 1 && hasFlag(FLAG_FAILED)) {
            sb.append(" failed");
        }
        if (detail >= 2) {
            Action a = getAction();
            sb.append(" at ").append(a == null ? "end" : a.getName());
        }
        if (detail >= 3 && hasPendingIds()) {
            sb.append(" waits for ").append(pendingIds);
        }
        return (leadingSpace ? " " : "") + sb;
    }

    public String toDebugString(Resources res) {
        // Full state at detail 3 with a leading space, then the action list.
        return "id " + id + " exe " + exeId + " group " + groupId + " profile " + profileId +
                " pri " + priority + " index " + actionIndex + formatState(res, 3, true) +
                " vars " + localVars.keySet() + "\n" + describe(res, true);
    }
    // the Java objects the task's actions stored under local (all lower-case) names
    private final VariableStore javaObjects = new VariableStore();

    public VariableStore getVariableStore() {
        return javaObjects;
    }

    /**
     * Unlike getAction(), no range check: an out-of-range index throws from List.get.
     */
    public Action getAction(int index) {
        return actions.get(index);
    }

    public String getOutputName() {
        return outputName;
    }
    // the key of the wait the current action started, while the task is held on it
    private volatile String waitKey = null;

    public Action getActiveAction() {
        return getAction();
    }

    /**
     * waitKey is volatile, so a key set or cleared on one thread is seen here on another without
     * locking.
     */
    public boolean isWaiting() {
        return waitKey != null;
    }

    public String getWaitKey() {
        return waitKey;
    }

    public void setWaitKey(String key) {
        waitKey = key;
    }
}
