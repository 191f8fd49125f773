package net.ixletro.android.taskerm;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.profile.ProfileVariables;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.CollectionUtil;
import com.fenvolia.taskerm.util.ReportingList;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Runs individual task actions: morse, web search, file manager, app launch, sub-task start, MIDI
 * score playback and timer. The long-running loops poll the cancelled flag, so a stop request ends
 * them between tones or beats.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {


    /**
     * Returns -3 only when a start directory is given and no storage directory exists. Otherwise
     * returns -4, and a failed start only notifies the user.
     */
    private int openFileManager(
            Action action,
            String startDirectory,
            String matchFilenames,
            Bundle scene) {

        final int
            RC_ERROR = -3,
            RC_OK = -1,
            RC_SHARE_ACCEPT = -4;

        int localRC;

        final int
            SHOW_HIDDEN = 2;

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("net.ixletro.android.filer", "net.ixletro.android.filer.Filer");

        localRC = RC_OK;

        if (startDirectory.length() > 0) {
            final File sdCardLocation = Utils.getStorageDir();
            if (sdCardLocation == null) {
                localRC = RC_ERROR;
            } else {
                // A relative path such as "Music" becomes <storage>/Music. An empty start
                // directory leaves the extra unset.
                startDirectory = new File(sdCardLocation, startDirectory).toString();
                intent.putExtra("start_dir", startDirectory);
            }
        }

        if (localRC != RC_ERROR) {
            if (matchFilenames.length() > 0) {
                intent.putExtra("file_match", matchFilenames);
            }

            intent.putExtra(
                "show_hidden",
                action.getBoolArg(SHOW_HIDDEN).evaluate(this, scene));

            localRC = RC_SHARE_ACCEPT;
            if (!startIntentWithFlag(intent, false)) {
                notifyErrorResource(R.string.err_need_filemagic, new Object[0]);
            }
        }
        return localRC;
    }

    /**
     * The tempo argument is the beat length in ms. Returns -3, with a warning, when the USB
     * manager, the device or the MIDI output is missing.
     */
    private int playMidi(String name, Action action, Bundle scene) {
        final int
            RC_ERROR = -3,
            RC_OK = -1;

        int localRC = RC_ERROR;

        UsbManager usbManager = USBHandler.getManager(this);

        final int
            NOTE_FORMAT = 1,
            DELAY = 2,
            SCORE = 3;

        int tempo = runWithFlags(action, DELAY, true, false, scene);
        if (tempo != Integer.MAX_VALUE) {
            if (usbManager == null) {
                TaskerLog.logWarning("E","no USB manager");
            } else {
                UsbDevice usbMidiDevice =
                    USBHandler.findDevice(
                        usbManager,
                        1,
                        3);

                if (usbMidiDevice == null) {
                    TaskerLog.logWarning("E", name + ": no midi device");
                } else {
                    MidiOutput midiOut =
                        MIDIHandler.openOutput(usbManager, usbMidiDevice);
                    if (midiOut == null) {
                        TaskerLog.logWarning("E", name + ": no midi output device");
                    } else {
                        // NOTE_FORMAT indexes NoteFormat.values(), so it must stay within the
                        // enum's range.
                        int notes = getIntArg(action, NOTE_FORMAT);
                        if(playScore(midiOut, 0, MusicNotes.NoteFormat.values()[notes], evaluateArg(action, SCORE, scene), tempo)) {
                            localRC = RC_OK;
                        }
                        waitMillis((long) tempo);

                        midiOut.close();
                    }
                }
            }
        }
        return localRC;
    }

    /**
     * Score format: blank lines separate paragraphs, each line of a paragraph is one channel, and
     * whitespace separates beats. Every paragraph is appended after all channels are padded with
     * rests to the widest one, so paragraphs stay aligned in time. Always returns true.
     */
    public boolean playScore(MidiOutput midiOut, int dev, MusicNotes.NoteFormat notesFormat, String score, int tempo) {

        TaskerLog.logInfo("E", "got score\n" + score);

        final ArrayList<ArrayList<String>> chans = new ArrayList<>();
        final ArrayList<HashMap<Integer,Long>> stops = new ArrayList<>();
        final ArrayList<Integer> vels = new ArrayList<>();
        final ArrayList<String> programs = new ArrayList<>();
        final ArrayList<Boolean> ends = new ArrayList<>();

        // For example "a b\n\n  \nc d" gives two paragraphs. A single newline keeps both lines in
        // one paragraph as two channels.
        final String[] scoreParagraphs =
            score.split("\n+\\s*" + "\n+"); // paragraphs are separated by blank lines

        for (String paragraphRaw : scoreParagraphs) {
            final String paragraph = paragraphRaw.trim();

            TaskerLog.logInfo("E","process paragraph: " + paragraph);

            // The width is measured before this paragraph is read, so every channel used in it
            // starts at the same beat.
            int maxWidth = 0;

            for (int c = 0; c < chans.size(); c++) {
                final ArrayList<String> ch = chans.get(c);
                if (ch.size() > maxWidth) {
                    maxWidth = ch.size();
                }
            }

            // each line of a paragraph is one channel
            final String[] lines = paragraph.indexOf('\n') == -1 ?
                    new String[]{paragraph} :
                    paragraph.split("\n");

            for (int c = 0; c < lines.length; c++) {
                // A channel closed by a double quote ignores its lines in all later paragraphs.
                if ((c < ends.size()) && ends.get(c)) {
                    continue;
                }

                String line = lines[c];
                String[] stages = line.trim().split("\\s+");
                for (int s = 0; s < stages.length; s++) {
                    ArrayList<String> ch;
                    stages[s] = stages[s].trim();
                    if (stages[s].length() > 0) {
                        if (c < chans.size()) {
                            ch = chans.get(c);
                            // pad to the widest channel
                            while (ch.size() < maxWidth) {
                                ch.add(MusicNotes.REST);
                            }
                        } else {
                            ch = new ArrayList<>();
                            while (ch.size() < maxWidth) {
                                ch.add(MusicNotes.REST);
                            }
                            // The lists chans, stops, vels, programs and ends grow together, so
                            // one index addresses a channel in all of them. A new channel starts
                            // at velocity 100 with voice 0.0.0, and that voice is sent at once.
                            ends.add(false);
                            chans.add(ch);
                            stops.add(new HashMap<>());
                            vels.add(100);
                            programs.add("0.0.0");
                            setMidiInstrument(midiOut, dev, c, "0.0.0");
                        }

                        char diacritic = stages[s].charAt(0);

                        int quoteIndex = stages[s].indexOf('\'');
                        int dquoteIndex = stages[s].indexOf('"');

                        // a double quote ends the channel for good
                        if (dquoteIndex != -1) {
                            ends.set(c, true);
                            final String expanded = stages[s].substring(0, dquoteIndex);
                            if (expanded.length() > 0) {
                                ch.add(expanded);
                            }
                            break;
                        }

                        boolean addStage = true;
                        // a single quote ends the rest of the line
                        if (quoteIndex != -1) {
                            final String repeatedItem = stages[s].substring(0, quoteIndex);
                            if (repeatedItem.length() > 0) {
                                ch.add(repeatedItem);
                            }
                            break;
                        }
                        else if (diacritic == '|') {
                            addStage = false;
                        }
                        else if ((stages[s].length() > 1) && (diacritic == '-')) {
                                String e = stages[s].substring(1);

                                Integer reps = Utils.parseInteger(e);

                                if ((reps == null) || (reps < 0) || reps > 256) {
                                    TaskerLog.logWarning("E", "bad rest format: " + stages[s]);
                                } else {
                                    for (int i = 0; i < reps; i++) {
                                        ch.add(MusicNotes.REST);
                                    }
                                }
                                addStage = false;
                        }

                        if (addStage && (stages[s].length() > 0)) {
                            ch.add(stages[s]);
                        }

                    }
                }
            }
        }

        for (int c=0; c<chans.size(); c++) {
            TaskerLog.logInfo("E", "channel " + c + " beats: " + Utils.join(chans.get(c)));
        }

        // Each round stops expired notes on every channel. Once tempo ms have passed since the
        // last tick, it also takes one beat from every channel. Playback ends when a beat round
        // finds no channel with beats left and no note still sounding.
        boolean done = false;
        long tTick = 0;
        while (!done && !cancelled) {
            long t = System.currentTimeMillis();
            // tTick starts at 0, so the first round always plays a beat.
            boolean processBeats = ((t - tTick) >= tempo);

            int ac = 0; // active channels

            for (int c = 0; c < chans.size(); c++){
                stopExpiredNotes(midiOut, dev, c, vels.get(c), t, stops.get(c));

                if (processBeats) {
                    ArrayList<String> chan = chans.get(c);
                    if (chan.size() > 0) {
                        String e = chan.remove(0);
                        TaskerLog.logInfo("E","channel " + c + " beat " + e);

                        if (e.length() == 0) {
                            TaskerLog.logWarning("E","ignoring empty beat spec");
                        }
                        else if (e.charAt(0) == '-') {
                            TaskerLog.logInfo("E","rest");
                        } else {
                            // split beats/ arpeggios, anything that can appear in beat spec
                            String[] beatSpecs = e.indexOf(',') == -1 ?
                                new String[]{e} :
                                e.split(Pattern.quote(","));


                            for (String spec : beatSpecs) {
                                if (TextUtils.isEmpty(spec)) {
                                    TaskerLog.logWarning("E", "ignoring empty note spec in " + e);
                                }
                                else if (spec.charAt(0) == '@') {
                                    if (spec.length() == 1) {
                                        TaskerLog.logWarning("E", "ignoring empty voice in " + e);
                                    } else {
                                        programs.set(c, spec.substring(1));
                                        setMidiInstrument(midiOut, dev, c, spec.substring(1));
                                    }
                                }
                                else if (spec.charAt(0) == '!') {
                                    int velIndex = parseVelocity(c, spec);
                                    if (velIndex != -1) {
                                        vels.set(c, velIndex);
                                    }
                                }
                                else {
                                    // One spec can hold several pitches back to back. Each pass
                                    // takes one pitch and its optional modifier, then continues
                                    // with the rest, even when the pitch was not recognised.
                                    while (spec.length() > 0) {
                                        // just one pitch
                                        int nl = 1; // note length
                                        if (spec.length() > 1) {
                                            // The pitch is the first char, an optional '#' or '_',
                                            // then digits. For "C#4x" nl is 3.
                                            char cc = spec.charAt(1);
                                            if (cc == '#' || cc == '_') {
                                                nl++;
                                            }
                                            while (nl < spec.length() && Character.isDigit(spec.charAt(nl))) {
                                                nl++;
                                            }
                                        }

                                        TaskerLog.logInfo("E", "note length: " + nl + " rem: " + spec);

                                        int notei = MusicNotes.noteNumber(spec.substring(0, nl), notesFormat);
                                        spec = spec.substring(nl);

                                        float durationFactor = 1;
                                        String voiceSpec = null;
                                        int vel = -1;

                                        char spaceChar = spec.length() == 0 ? ' ' : spec.charAt(0);

                                        // optional duration, voice or velocity modifier after the note
                                        if (notei != -1 && spec.length() > 0) {
                                            // *N lengthens and /N shortens the note relative to
                                            // one beat. At tempo 500, *2 sounds for 1000 ms and /4
                                            // for 125 ms.
                                            if (spaceChar == '*' || spaceChar == '/') {
                                                int b2 = 1;
                                                while (b2 < spec.length() && Character.isDigit(spec.charAt(b2))) {
                                                    b2++;
                                                }
                                                final Integer rat = Utils.parseInteger(spec.substring(1, b2));
                                                if (rat != null) {
                                                    durationFactor = spaceChar == '/' ? 1 / (float)rat : rat;
                                                }
                                                spec = spec.substring(b2);
                                            }
                                            else if (spaceChar == '@') {
                                                int b2 = 1;
                                                while (b2 < spec.length() && (Character.isDigit(spec.charAt(b2)) || spec.charAt(b2) == '.')) {
                                                    b2++;
                                                }
                                                voiceSpec = spec.substring(1, b2);
                                                spec = spec.substring(b2);
                                            }
                                            else if (spaceChar == '!') {
                                                int velStart = 1;
                                                int b2 = velStart;
                                                while (b2 < spec.length() && Character.isDigit(spec.charAt(b2))) {
                                                    b2++;
                                                }
                                                Integer velAbs = parseVelocity(c, spec.substring(0, b2));
                                                if (velAbs != null) {
                                                    vel = velAbs;
                                                }
                                                spec = spec.substring(b2); // remove velocity part
                                            }
                                        }
                                        if (notei == -1) {
                                            TaskerLog.logWarning("E","bad note spec: " + spec);
                                        } else {
                                            if (voiceSpec != null && midiOut != null) {
                                                setMidiInstrument(midiOut, dev, c, voiceSpec);
                                            }

                                            if (vel == -1) {
                                                vel = vels.get(c);
                                            }

                                            TaskerLog.logInfo("E", "midi play channel " + c + " note " + notei + " vel " + vel);
                                            if (midiOut != null) {
                                                midiOut.noteOn(dev, c, notei, vel);
                                            }
                                            // Stop times are keyed by pitch. Repeating a pitch on
                                            // a channel before it ends replaces its stop time, so
                                            // it gets a single note-off.
                                            stops.get(c).put(notei, t + (long) (tempo * durationFactor) );
                                            // reset to channel default voice
                                            if (voiceSpec != null && midiOut != null) {
                                                setMidiInstrument(midiOut, dev, c, programs.get(c));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        ac++;
                    }
                    tTick = t;
                }
            }

            TaskerLog.logInfo("E","roundEnd: processBeats: " + processBeats + " activeChannels: " + ac + " notes#: " + countPendingNotes(stops));

            done = processBeats && (ac == 0) && (countPendingNotes(stops) == 0);
            if (!done) {
                // Sleep until the earlier of the next beat or the next note stop. A zero or
                // overdue wait becomes 20 ms, so the loop does not spin.
                long wait = nextNoteTime(stops, tTick, tempo, t);
                if (wait <= 0) {
                    wait = 20;
                }
                TaskerLog.logInfo("E","--- wait " + wait);
                waitMillis(wait);
            }
        }

        // On cancel, using Long.MAX_VALUE as now stops every sounding note immediately. Those
        // note-offs are sent with velocity 127.
        if (cancelled) {
            for (int c= 0; c< chans.size(); c++) {
                stopExpiredNotes(midiOut, dev, c, 127, Long.MAX_VALUE, stops.get(c)); // stop all remaining notes
            }
        }
        return true;
    }

    /**
     * The first voice part is sent as bank select MSB (controller 0), the second as LSB
     * (controller 32), and any later part as a program change. A part of -1 is skipped but still
     * counts toward the position.
     */
    private void setMidiInstrument(MidiOutput midiOut, int dev, int c, String voiceSpec) {
        final Integer[] voice = MusicNotes.parseVoice(voiceSpec);
        if (voice != null) {
            int v = 0;
            for (Integer i : voice) {
                if (i != -1) {
                    if (v == 0) {
                        TaskerLog.logInfo("E", "midi set channel " + c + " msb to " + i);
                        if (midiOut != null) { midiOut.controlChange(dev, c, 0, i); }
                    } else if (v == 1) {
                        TaskerLog.logInfo("E", "midi set channel " + c + " lsb to " + i);
                        if (midiOut != null) { midiOut.controlChange(dev, c, 32, i); }
                    } else {
                        TaskerLog.logInfo("E", "midi set channel " + c + " program to " + i);
                        if (midiOut != null) { midiOut.programChange(dev, c, i); }
                    }
                }
                v++;
            }
        }
    }

    private long countPendingNotes(ArrayList<HashMap<Integer, Long>> stops) {
        int c = 0;
        for (final HashMap<Integer, Long> chan : stops) {
            c += chan.size();
        }
        return c;
    }

    /**
     * Returns ms from now until the earliest of the next beat (tStart + delay) and every pending
     * stop. It can be zero or negative when something is overdue. Example: tStart 1000, delay 500,
     * a stop at 1200 and now 1100 give 100.
     */
    private long nextNoteTime(ArrayList<HashMap<Integer, Long>> stops, long tStart, long delay, long now) {
        long nt = tStart + delay;
        for (final HashMap<Integer,Long> chan : stops) {
            for (final long v : chan.values()) {
                if (v < nt) {
                    nt = v;
                }
            }
        }
        final long left = nt - now;
        return left;
    }

    /**
     * Skips the first char as a marker and expects 0-127 after it. Returns -1 when the value is
     * missing, not a number, or out of range.
     */
    private int parseVelocity(int c, String velocitySpec) {
        if (velocitySpec.length() == 1) {
            TaskerLog.logWarning("E","ignoring empty velocity in " + velocitySpec);
        } else {
            String q = velocitySpec.substring(1);
            Integer velMaybe = Utils.parseInteger(q);
            if (velMaybe == null) {
                TaskerLog.logWarning("E","bad o spec: " + q);
            } else if (velMaybe >= 0 && velMaybe <= 127) {
                return velMaybe;
            } else {
                TaskerLog.logWarning("E","bad velocity index: " + velMaybe);
            }
        }
        return -1;
    }

    /**
     * Iterates a copy of the keys so that entries can be removed inside the loop. A note whose
     * stop time is at or before now gets a note-off.
     */
    private void stopExpiredNotes(MidiOutput midiOut, int dev, int chan, int vel, long now, HashMap<Integer,Long> stopsMap) {
        Object[] notes = stopsMap.keySet().toArray();
        for (Object notei : notes) {
            int n = (int)notei;
            if (stopsMap.get(n) <= now) {
                stopsMap.remove(n);
                TaskerLog.logInfo("E", "midi channel " + chan + " stop note " + n);
                if (midiOut != null) {
                    midiOut.noteOff(dev, chan, n, vel);
                }
            }
        }
    }

}
