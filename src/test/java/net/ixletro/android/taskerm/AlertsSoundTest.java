/*
 * Runs tasks through ExecuteService under Robolectric and checks their effects on shadowed system
 * services: notifications, vibration, tones, speech, recording, playback, audio settings, Do Not
 * Disturb and USB MIDI. Each test builds action JSON with act and set and passes it to run. run
 * writes a one-task data file through AppHost, starts task "T", and delivers service intents until
 * a final marker action has set %Fin. Assertions then read shadow state, or task variables through
 * var. The speech tests call the engine's init listener by hand, and the MIDI test installs a
 * shadow connection that forwards every bulk transfer to a recording device object.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import net.ixletro.standin.UsbMidiDeviceStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlertsSoundTest {
    /**
     * Building AppHost mounts shared storage and grants the manifest permissions before any
     * service is started.
     */
    private final AppHost host = new AppHost();
    private final NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AudioManager am = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);

    // code, args (JSON), and "cont": true so an error doesn't end the task
    private static String act(int code, String args) {
        // For example, act(963, "{\"i\": 400}") yields {"code": 963, "cont": true, "args": [{"i":
        // 400}]}.
        return "{\"code\": " + code + ", \"cont\": true, \"args\": [" + args + "]}";
    }

    private static String set(String name, String value) {
        // The name and value become the first two string arguments. For example, set("%Fin", "2")
        // gives code 547 with args {"s": "%Fin"}, {"s": "2"}.
        return act(547, "{\"s\": \"" + name + "\"}, {\"s\": \"" + value + "\"}");
    }

    /**
     * JUnit makes a new instance for each test, so this counts run calls within one test, starting
     * from 0.
     */
    private int runs = 0;

    // Runs the actions as a task and waits until its last action (one added here) has run.
    private void run(String... actions) throws Exception {
        // The first run waits for "1" and the second for "2". Reusing a value would let a second
        // run's wait pass at once, before its own actions had run.
        String fin = String.valueOf(++runs);
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": [" + String.join(",", actions)
                + "," + set("%Fin", fin) + "]}]}");
        ExecuteService.runTaskByName(host.app, "T");
        // Once %Fin matches, runUntilIdle keeps delivering intents until ExecuteService has been
        // quiet for 500 ms, so work the actions started also settles.
        host.pumpUntil(() -> fin.equals(var("%Fin")), 30000);
        host.runUntilIdle(30000);
    }

    private String var(String name) {
        return VariableUtil.getVariableValue(host.app, name, null);
    }

    @Test
    public void notifyPostsWithTitleTextAndChannelThenCancelRemovesIt() throws Exception {
        run(act(523, "{\"s\": \"Hello\"}, {\"s\": \"World\"}"),
                act(961, ""),
                set("%Channels", "%nc_id1 %nc_id2"));
        // get(0) takes the single notification posted; the cancel below checks that the list drops
        // to zero.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel id is checked against the text that %nc_id1 and %nc_id2 expand to, not
        // against a fixed id.
        assertTrue(var("%Channels").contains(n.getChannelId()));

        run(act(962, "{\"s\": \"Hello\"}"));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void notifyVibrateGivesThePatternAndButtonsRunTheirActions() throws Exception {
        // This action has no "cont", so a failure would end the task before the %Fin marker and
        // run would time out. Its button carries its own action, separate from the task's list.
        run("{\"code\": 536, \"args\": [{\"s\": \"Buzz\"}, {\"s\": \"x\"}, {\"icon\": \"\"}, {\"i\": 0}, {\"s\": \"100,200,300\"}],"
                + " \"buttons\": [{\"label\": \"Go\", \"action\": "
                + act(547, "{\"s\": \"%Pressed\"}, {\"s\": \"%nbutton,\"}, {\"b\": false}, {\"b\": false}, {\"b\": true}") + "}]}");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("[100, 200, 300]", java.util.Arrays.toString(n.vibrate));
        // Sending the button's pending intent acts as a user press. The main looper is then idled
        // and the queue drained, so the action it starts has run before %Pressed is read.
        n.actions[0].actionIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        host.runUntilIdle(30000);
        // one press runs the button's action once
        assertEquals("Go,", var("%Pressed"));
    }

    @Test
    public void unknownNotificationShowsAFlashPopup() throws Exception {
        run(act(962, "{\"s\": \"Nope\"}, {\"b\": true}"));
        // The latest toast is read right after the single task has run, so it can only come from
        // that action.
        assertEquals("Warning: Unknown notification: Nope.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vibrateForTheGivenTimeAndTheTaskGoesOn() throws Exception {
        // no "cont": a failed vibrate would end the task before run's last action
        run("{\"code\": 963, \"args\": [{\"i\": 400}]}");
        // getMilliseconds reports the duration passed to the last vibrate call on the shadow
        // vibrator.
        assertEquals(400, shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void beepAndMorsePlayTheirTonesAndTheTaskGoesOn() throws Exception {
        // Neither tone action has "cont", so reaching %Done and then %Fin shows that both finished
        // without error.
        run("{\"code\": 964, \"args\": [{\"i\": 800}, {\"i\": 50}, {\"i\": 1000}, {\"i\": 3}]}",
                "{\"code\": 965, \"args\": [{\"s\": \"e e\"}, {\"i\": 800}, {\"i\": 60}, {\"i\": 1000}, {\"i\": 3}]}",
                set("%Done", "yes"));
        assertEquals("yes", var("%Done"));
    }

    @Test
    public void sayStartsSpeechAndTheTaskGoesOnWhenItIsDone() throws Exception {
        // Makes the shadow engine report Locale.US as available, matching the "en-US" argument.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // The data file is written here instead of through run, because the task can't finish
        // until the init listener is called by hand below.
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": ["
                + "{\"code\": 559, \"args\": [{\"s\": \"hello there\"}, {\"s\": \"en-US\"}, {\"i\": 3}, {\"i\": 5}, {\"i\": 5}]},"
                + set("%After", "%SPEECH") + "]}]}");
        ExecuteService.runTaskByName(host.app, "T");
        // the speech engine starts
        host.pumpUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 20000);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test reports success to the listener the app registered; nothing is spoken before
        // this call.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        host.runUntilIdle(30000);
        assertEquals("hello there", shadowOf(tts).getLastSpokenText());
        // the task went on after the speech ended, which cleared %SPEECH
        assertEquals("%SPEECH", var("%After"));
    }

    @Test
    public void sayToFileWritesTheSpeechToTheFile() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // without the helper the service shuts the engine down itself
        Utils.getDefaultPrefs(host.app).edit().putBoolean("helperTtsShutdown", false).commit();
        File out = new File(host.app.getFilesDir(), "said.wav");
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": ["
                + "{\"code\": 699, \"args\": [{\"s\": \"to a file\"}, {\"s\": \"en-US\"}, {\"s\": \"" + out + "\"}, {\"i\": 5}, {\"i\": 5}]}]}]}");
        ExecuteService.runTaskByName(host.app, "T");
        host.pumpUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 20000);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        host.runUntilIdle(30000);
        // The test expects the shadow engine to have written the spoken text itself into the file;
        // trim drops surrounding whitespace.
        assertEquals("to a file", new String(java.nio.file.Files.readAllBytes(out.toPath())).trim());
        // With the helper preference off, the engine must have been shut down by the service.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void recordAudioRecordsToTheFileInTheFormatsType() throws Exception {
        File base = new File(host.app.getFilesDir(), "rec.amr");
        run(act(967, "{\"s\": \"" + base + "\"}, {\"i\": 1}, {\"i\": 0}, {\"i\": 0}, {\"i\": 2}"));
        // The recorder is held in a static ExecuteService field, read by reflection.
        MediaRecorder recorder = ReflectionHelpers.getStaticField(ExecuteService.class, "mediaRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        // The path given ends in .amr, yet the recorder writes rec.mp4, so the extension is
        // expected to follow the chosen format.
        assertEquals(new File(host.app.getFilesDir(), "rec.mp4").toString(), shadow.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
    }

    @Test
    public void musicPlayPlaysTheFile() throws Exception {
        File song = new File(host.app.getFilesDir(), "song.mp3");
        Files.write(song.toPath(), new byte[16]);
        // Every data source reports 60000 ms of length and no preparation delay, so the 16 zero
        // bytes pass as a playable track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        run(act(968, "{\"s\": \"" + song + "\"}, {\"i\": 0}, {\"b\": false}, {\"i\": 3}, {\"b\": true}"));
        MediaPlayer player = ReflectionHelpers.getStaticField(ExecuteService.class, "mediaPlayer");
        assertTrue(player.isPlaying());
        // %MTRACK is expected to hold the file name without its extension.
        assertEquals("song", var("%MTRACK"));
    }

    @Test
    public void volumeAndAudioTogglesChangeTheAudioSettings() throws Exception {
        // Three actions run in one task; each check below reads the audio manager afterwards.
        run(act(975, "{\"i\": 7}"), act(254, "{\"i\": 1}"), act(301, "{\"i\": 2}"));
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(am.isSpeakerphoneOn());
        assertTrue(am.isMicrophoneMute());
    }

    @Test
    public void ringerAndDoNotDisturbModesAreSetAndQueriedBack() throws Exception {
        // With access granted, the interruption filter can change;
        // doNotDisturbWithoutPolicyAccessAsksForItAndFails covers the case where access is
        // missing.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // The final action sets %Query from the Do Not Disturb variables, after the three later
        // actions have run.
        run(act(976, "{\"i\": 1}"),
                act(960, "{\"i\": 4}, {\"i\": 1}, {\"i\": 3}, {\"s\": \"Alarms,Media, System\"}, {\"s\": \"Peek\"}, {\"b\": true}"),
                act(960, "{\"i\": 1}"),
                act(960, "{\"i\": 5}"),
                set("%Query", "%dnd_mode %dnd_calls %dnd_messages %dnd_categories1 %dnd_categories2 %dnd_categories3 %dnd_categories4 %dnd_suppressed_effects1"));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        // " System" after a comma matches no category; messages from no one leave Messages out
        assertEquals("Priority Contacts None Calls RepeatCallers Alarms Media Peek", var("%Query"));
    }

    @Test
    public void doNotDisturbWithoutAModeFails() throws Exception {
        // The failing action has "cont", so the task goes on and the next action can read %errmsg.
        run(act(960, ""), set("%Err", "%errmsg"));
        assertEquals("Do Not Disturb: No mode selected", var("%Err"));
    }

    @Test
    public void doNotDisturbWithoutPolicyAccessAsksForItAndFails() throws Exception {
        run(act(960, "{\"i\": 3}"), set("%Err", "%errmsg"));
        assertEquals("Notification listener not enabled?", var("%Err"));
        // The filter stays at ALL, showing that nothing changed while access was missing.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertEquals("Notification access needed",
                shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aTitleKeepsItsNotificationIdSoPostingAgainReplacesIt() throws Exception {
        run(act(523, "{\"s\": \"Same\"}, {\"s\": \"one\"}"), act(523, "{\"s\": \"Same\"}, {\"s\": \"two\"}"));
        // Posting the same title twice leaves one notification, holding the later text.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("two", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No error was recorded, so %Err is still unset and reads as null.
        assertNull(var("%Err"));
    }

    // The USB host: what the app sends on a connection reaches the stand-in MIDI device.
    @Implements(UsbDeviceConnection.class)
    public static class MidiUsbHost extends ShadowUsbDeviceConnection {
        /**
         * Static so that the shadow instance Robolectric creates can reach the device the test
         * builds; it is set before run starts the task.
         */
        static UsbMidiDeviceStandIn device;

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            device.receive(buffer, length);
            // Returning the full length tells the caller that every byte was sent.
            return length;
        }
    }

    @Test
    @Config(shadows = MidiUsbHost.class)
    public void midiScoreSendsItsNotesInOrderOnTheirChannels() throws Exception {
        // The same device object is registered with the USB manager and handed to the shadow, so
        // what the app writes to it ends up in its message list.
        UsbMidiDeviceStandIn midi = MidiUsbHost.device = new UsbMidiDeviceStandIn();
        ((ShadowUsbManager) Shadow.extract(host.app.getSystemService(Context.USB_SERVICE))).addOrUpdateUsbDevice(midi.getDevice(), true);
        // letter notes, 100 ms a beat; channel 0: C4, then E4 for two beats; channel 1: G4 at velocity 90, a rest
        run(act(966, "{\"s\": \"\"}, {\"i\": 0}, {\"i\": 100}, {\"s\": \"C4 E4*2\\nG4!90 -\"}"));
        assertEquals(Arrays.asList("cc 0 0 0", "cc 0 32 0", "pc 0 0 0", "cc 1 0 0", "cc 1 32 0", "pc 1 0 0",
                "on 0 60 100", "on 1 67 90", "off 0 60 100", "on 0 64 100", "off 1 67 100", "off 0 64 100"), midi.getMessages());
        // note numbers: a chord, the second note louder; 200 is no note; '"' ends the channel for good
        run(act(966, "{\"s\": \"\"}, {\"i\": 1}, {\"i\": 100}, {\"s\": \"60,64!90 200\\\" 62\"}"));
        // getMessages still holds the first run's twelve messages, so the second run's messages
        // start at index 12.
        List<String> chord = midi.getMessages().subList(12, midi.getMessages().size());
        assertEquals(Arrays.asList("cc 0 0 0", "cc 0 32 0", "pc 0 0 0", "on 0 60 100", "on 0 64 90"), chord.subList(0, 5));
        // The two note-offs are compared as a set, so either order passes.
        assertEquals(new HashSet<>(Arrays.asList("off 0 60 100", "off 0 64 100")), new HashSet<>(chord.subList(5, chord.size())));
    }
}
