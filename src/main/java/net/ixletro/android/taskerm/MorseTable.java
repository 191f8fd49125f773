/*
 * Converts text to a sequence of Morse sign codes and gives each sign's duration for a
 * words-per-minute speed. Code strings come from a static table filled once at class load. A
 * player would walk the array from encode and wait duration(sign, wpm) for each entry.
 */
package net.ixletro.android.taskerm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Morse code. Signs: 0 dot, 1 dash, 2 gap between the signs of a character, 3 gap between
 * characters, 4 gap between words.
 */
public class MorseTable {

    private static final Map<Character, String> CODES = new HashMap<>();

    static {
        String[] table = {
                "a.-", "b-...", "c-.-.", "d-..", "e.", "f..-.", "g--.", "h....", "i..", "j.---", "k-.-", "l.-..", "m--",
                "n-.", "o---", "p.--.", "q--.-", "r.-.", "s...", "t-", "u..-", "v...-", "w.--", "x-..-", "y-.--", "z--..",
                "0-----", "1.----", "2..---", "3...--", "4....-", "5.....", "6-....", "7--...", "8---..", "9----.",
                "..-.-.-", ",--..--", "?..--..", "'.----.", "!-.-.--", "/-..-.", "(-.--.", ")-.--.-", "&.-...",
                ":---...", ";-.-.-.", "=-...-", "+.-.-.", "--....-", "\"..-..-.", "@.--.-."
        };
        for (String entry : table) {
            // Each table entry is the character in front of its code written in dots and dashes,
            // so the first char becomes the key and the rest the value.
            CODES.put(entry.charAt(0), entry.substring(1));
        }
    }

    // Characters without a code are left out.
    public static int[] encode(String text) {
        List<Integer> signs = new ArrayList<>();
        boolean wordGap = false;
        // Lowercasing with Locale.US keeps letters such as 'I' mapping to 'i' whatever the device
        // locale, so they match the table's keys.
        for (char c : text.toLowerCase(Locale.US).toCharArray()) {
            if (Character.isWhitespace(c)) {
                // Whitespace only marks that a word gap is pending, and never before the first
                // sign. Leading spaces therefore add nothing, a run of spaces becomes a single
                // gap, and trailing spaces add nothing.
                wordGap = !signs.isEmpty();
                continue;
            }
            String code = CODES.get(c);
            if (code == null) {
                continue;
            }
            if (!signs.isEmpty()) {
                // Gaps are written only between characters; e.g. "e t" gives 0, 4, 1. A character
                // with no code leaves a pending word gap in place.
                signs.add(wordGap ? 4 : 3);
            }
            wordGap = false;
            // Sign gaps go between the dots and dashes of one character; e.g. 'a' gives 0, 2, 1.
            for (int i = 0; i < code.length(); i++) {
                if (i > 0) {
                    signs.add(2);
                }
                signs.add(code.charAt(i) == '.' ? 0 : 1);
            }
        }
        int[] result = new int[signs.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = signs.get(i);
        }
        return result;
    }

    // A dot lasts 1200 / wpm ms; a dash and a character gap 3 dots, a word gap 7, a sign gap 1.
    public static int duration(int sign, int wpm) {
        // Example: 20 wpm gives a 60 ms dot, 180 ms dash and 420 ms word gap. Values of wpm below
        // 1 are treated as 1, giving a 1200 ms dot.
        int dot = 1200 / Math.max(1, wpm);
        switch (sign) {
            case 1:
            case 3:
                return dot * 3;
            case 4:
                return dot * 7;
            default:
                // Dots, sign gaps and any unknown sign value all last one dot.
                return dot;
        }
    }
}
