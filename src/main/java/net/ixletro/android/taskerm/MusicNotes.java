/*
 * Turns note and voice specs from a text score into numbers for a MIDI output. noteNumber parses
 * one note in letter or number form and range-checks it. parseVoice splits a dotted voice spec
 * into bank and program parts.
 */
package net.ixletro.android.taskerm;

import java.util.Locale;

/** Notes of a text score as MIDI note numbers, and voices as bank/program parts. */
public class MusicNotes {

    // A beat that plays nothing; any beat starting with '-' rests.
    public static final String REST = "-";

    /**
     * Letter: a pitch C to B, then '#' (sharp) or '_' (flat), then the octave (4 when none;
     * C4 is 60). Number: the MIDI note number itself.
     */
    public enum NoteFormat {
        Letter,
        Number
    }

    /**
     * A letter's index in this string is its semitone above C: C 0, D 2, E 4, F 5, G 7, A 9, B 11.
     * The spaces fill the black keys' places.
     */
    private static final String LETTERS = "C D EF G A B";

    // The note's number, or -1 when the spec is not a note in 0-127.
    public static int noteNumber(String spec, NoteFormat format) {
        int note;
        if (format == NoteFormat.Number) {
            Integer n = Utils.parseInteger(spec);
            note = (n == null) ? -1 : n;
        } else {
            // spec must not be empty, since its first char is always read.
            int pitch = LETTERS.indexOf(spec.toUpperCase(Locale.US).charAt(0));
            // A space is found in LETTERS at index 1, so it has to be refused explicitly.
            if (pitch == -1 || spec.charAt(0) == ' ') {
                return -1;
            }
            int i = 1;
            if (spec.length() > 1 && spec.charAt(1) == '#') {
                pitch++;
                i++;
            } else if (spec.length() > 1 && spec.charAt(1) == '_') {
                pitch--;
                i++;
            }
            int octave = 4;
            if (i < spec.length()) {
                Integer o = Utils.parseInteger(spec.substring(i));
                if (o == null) {
                    return -1;
                }
                octave = o;
            }
            // Example: "C#5" gives pitch 1 and octave 5, so (5+1)*12+1 = 73; "A" alone gives 60+9
            // = 69.
            note = (octave + 1) * 12 + pitch;
        }
        // Both formats share this check, so an out-of-range number such as "128" or "C10" gives
        // -1.
        return (note >= 0 && note <= 127) ? note : -1;
    }

    /**
     * "msb.lsb.program": each part 0-127, an empty part is -1 (left as it is). Null when a part is
     * not a number in range.
     */
    public static Integer[] parseVoice(String spec) {
        // The -1 limit keeps trailing empty parts, so "0..5" gives 0, -1, 5. The array has as many
        // entries as there are dot-separated parts, and "" gives a single -1.
        String[] parts = spec.split("\\.", -1);
        Integer[] voice = new Integer[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                voice[i] = -1;
            } else {
                Integer v = Utils.parseInteger(parts[i]);
                if (v == null || v < 0 || v > 127) {
                    return null;
                }
                voice[i] = v;
            }
        }
        return voice;
    }
}
