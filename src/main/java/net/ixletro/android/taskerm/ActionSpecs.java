package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import com.fenvolia.taskerm.action.AbstractTaskerAction;
import com.fenvolia.taskerm.action.audio.ActionBaseDoNotDisturb;
import com.fenvolia.taskerm.action.audio.ActionBaseNotificationChannels;

/**
 * The one table of action codes: the dispatcher, the data file and the tests share it. Codes that
 * the code shows keep their values; the others have one unused number each.
 */
public class ActionSpecs {

    public static final int WAIT = 30;
    public static final int WAIT_UNTIL = 35;
    public static final int IF = 37;
    public static final int END_IF = 38;
    public static final int FOR = 39;
    public static final int END_FOR = 40;
    public static final int ELSE = 43;
    public static final int GOTO = 135;
    public static final int PERFORM_TASK = 137;
    public static final int VARIABLE_SET = 547;
    public static final int SPEAKERPHONE = 254;
    public static final int VIBRATE_ON_RINGER = 256;
    public static final int VIBRATE_ON_NOTIFY = 258;
    public static final int BLUETOOTH_VOICE = 296;
    public static final int MICROPHONE_MUTE = 301;
    public static final int NOTIFY = 523;
    public static final int NOTIFY_LED = 525;
    public static final int NOTIFY_VIBRATE = 536;
    public static final int NOTIFY_SOUND = 538;
    public static final int SAY = 559;
    public static final int SAY_TO_FILE = 699;
    public static final int DO_NOT_DISTURB = 960;
    public static final int NOTIFICATION_CHANNELS = 961;
    public static final int NOTIFY_CANCEL = 962;
    public static final int VIBRATE = 963;
    public static final int BEEP = 964;
    public static final int MORSE = 965;
    public static final int RECORD_AUDIO = 967;
    public static final int MUSIC_PLAY = 968;
    public static final int MUSIC_PLAY_DIR = 969;
    public static final int MEDIA_CONTROL = 970;
    public static final int MUSIC_FORWARD = 971;
    public static final int MUSIC_BACK = 972;
    public static final int MEDIA_BUTTONS = 973;
    public static final int RINGTONE_SOUND = 974;
    public static final int MEDIA_VOLUME = 975;
    public static final int RINGER_MODE = 976;
    public static final int MUSIC_COMMAND = 977;

    // Audio Record formats (arg 4): file extension and MediaRecorder.OutputFormat.
    public static final String[] audioExtensions = {"3gp", "amr", "mp4", "awb"};
    public static final int[] audioFormats = {1, 3, 2, 4};

    private static final int[] LED_COLOURS = {Color.RED, 0xFFFFA500, Color.YELLOW, Color.GREEN, Color.BLUE, Color.WHITE, Color.MAGENTA, Color.CYAN};

    private static final SparseArray<String> names = new SparseArray<>();

    static {
        names.put(WAIT, "Wait");
        names.put(WAIT_UNTIL, "Wait Until");
        names.put(IF, "If");
        names.put(END_IF, "End If");
        names.put(FOR, "For");
        names.put(END_FOR, "End For");
        names.put(ELSE, "Else");
        names.put(GOTO, "Goto");
        names.put(PERFORM_TASK, "Perform Task");
        names.put(VARIABLE_SET, "Variable Set");
        names.put(SPEAKERPHONE, "Speakerphone");
        names.put(VIBRATE_ON_RINGER, "Vibrate On Ringer");
        names.put(VIBRATE_ON_NOTIFY, "Vibrate On Notify");
        names.put(BLUETOOTH_VOICE, "Bluetooth Voice");
        names.put(MICROPHONE_MUTE, "Microphone Mute");
        names.put(NOTIFY, "Notify");
        names.put(NOTIFY_LED, "Notify LED");
        names.put(NOTIFY_VIBRATE, "Notify Vibrate");
        names.put(NOTIFY_SOUND, "Notify Sound");
        names.put(SAY, "Say");
        names.put(SAY_TO_FILE, "Say To File");
        names.put(DO_NOT_DISTURB, "Do Not Disturb");
        names.put(NOTIFICATION_CHANNELS, "Notification Channels");
        names.put(NOTIFY_CANCEL, "Notify Cancel");
        names.put(VIBRATE, "Vibrate");
        names.put(BEEP, "Beep");
        names.put(MORSE, "Morse");
        names.put(RECORD_AUDIO, "Record Audio");
        names.put(MUSIC_PLAY, "Music Play");
        names.put(MUSIC_PLAY_DIR, "Music Play Dir");
        names.put(MEDIA_CONTROL, "Media Control");
        names.put(MUSIC_FORWARD, "Music Skip");
        names.put(MUSIC_BACK, "Music Back");
        names.put(MEDIA_BUTTONS, "Media Button Events");
        names.put(RINGTONE_SOUND, "Ringtone Sound");
        names.put(MEDIA_VOLUME, "Media Volume");
        names.put(RINGER_MODE, "Ringer Mode");
        names.put(MUSIC_COMMAND, "Music Command");
    }

    // The newer-style action with this code, or null.
    public static AbstractTaskerAction<?, ?, ?> getTaskerAction(int code) {
        switch (code) {
            case DO_NOT_DISTURB:
                return new ActionBaseDoNotDisturb();
            case NOTIFICATION_CHANNELS:
                return new ActionBaseNotificationChannels();
            default:
                return null;
        }
    }

    // The priority args of the Notify actions run from 1 (lowest) to 5, 3 by default.
    private static boolean isNotifyPriorityArg(int code, int argIndex) {
        return ((code == NOTIFY || code == NOTIFY_VIBRATE || code == NOTIFY_SOUND) && argIndex == 5)
                || (code == NOTIFY_LED && argIndex == 6);
    }

    public static int getIntArgMin(int code, int argIndex) {
        return getMinValue(code, argIndex);
    }

    // The value an int arg has when the user sets none.
    public static int getIntArgDefault(int code, int argIndex) {
        return isNotifyPriorityArg(code, argIndex) ? 3 : 0;
    }

    // An index of the LED colour list (R.array.led_colours).
    public static int getLedColour(int index) {
        return LED_COLOURS[index];
    }

    /**
     * A vibration pattern "off,on,off,..." in ms, as Notification.setVibrate takes it. Items that
     * are not numbers are left out.
     */
    public static long[] parseVibratePattern(String pattern) {
        java.util.List<Long> values = new java.util.ArrayList<>();
        for (String item : pattern.split(",")) {
            try {
                values.add(Long.parseLong(item.trim()));
            } catch (NumberFormatException e) {
                TaskerLog.logWarning("ActionSpecs", "vibrate pattern: not a number: " + item);
            }
        }
        long[] result = new long[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    public static String getActionName(int code) {
        return names.get(code, "Action " + code);
    }

    // A running script waits, and its task is found, under the key of its script id.
    public static String getName(int scriptId) {
        return "JSI" + scriptId;
    }

    // Int args take any value unless a code sets a range.
    public static int getMinValue(int code, int argIndex) {
        return isNotifyPriorityArg(code, argIndex) ? 1 : Integer.MIN_VALUE;
    }

    public static int getMaxValue(int code, int argIndex) {
        return isNotifyPriorityArg(code, argIndex) ? 5 : Integer.MAX_VALUE;
    }

    // No int arg here is chosen from a labelled list.
    public static String[] getOptionLabels(Resources resources, int code, int argIndex, Action action) {
        return null;
    }

    // A plugin action waits for its result under a key made from the task's exe id.
    public static String getKey(long exeId) {
        return "Plugin" + exeId;
    }

    public static boolean isPluginKey(String key) {
        return key.startsWith("Plugin");
    }

    // The key the action would wait on, or null when it waits on none.
    public static String resolveWaitKey(Context context, Action action, Bundle vars, int exeId) {
        return null;
    }

    public static String getMenuWaitKey() {
        return "Menu Group";
    }

    public static String getPopupWaitKey() {
        return "Popup Group";
    }

    public static String getHtmlPopupWaitKey() {
        return "HTML Popup Group";
    }

    public static String getPopupTaskWaitKey() {
        return "Popup Task Group";
    }

    public static String getQueryWaitKey() {
        return "Query Group";
    }

    public static String getEnterKeyWaitKey() {
        return "Enter Key Group";
    }
}
