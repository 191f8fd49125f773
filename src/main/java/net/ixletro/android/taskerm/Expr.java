/*
 * Evaluates arithmetic text by recursive descent. evaluate builds a one-use parser whose cursor
 * all methods share. Each level (sum, product, unary, power, primary) handles its own operators
 * and calls the next tighter level for its operands, so precedence follows from the call chain.
 * Parse errors are thrown as IllegalArgumentException, and evaluate turns them into null.
 */
package net.ixletro.android.taskerm;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Arithmetic on text: + - * / % ^, parentheses, unary minus and decimals. ^ binds tighter than
 * unary minus and groups to the right, so -2^2 is -4 and 2^3^2 is 512.
 */
public class Expr {

    private static final String TAG = "Expr";

    private final String text;
    /**
     * Each parse method advances the cursor past what it consumed, so an Expr serves one parse
     * only.
     */
    private int pos = 0;

    private Expr(String text) {
        this.text = text;
    }

    /**
     * Returns the value rounded to precision decimals, or null when the text is not a complete
     * expression or the result is not a finite number (e.g. division by zero).
     */
    public static Double evaluate(String expression, boolean logErrors, String source, int precision) {
        if (expression == null) {
            return null;
        }
        try {
            Expr expr = new Expr(expression);
            double value = expr.sum();
            // sum stops at the first character no rule takes, so any leftover text is an error;
            // e.g. "2 3" parses 2, stops at the 3 and fails with "unexpected '3' at 2".
            expr.skipSpaces();
            if (expr.pos != expr.text.length()) {
                throw new IllegalArgumentException("unexpected '" + expr.text.charAt(expr.pos) + "' at " + expr.pos);
            }
            // Division by zero gives Infinity (1/0) or NaN (0/0, 5%0) instead of an exception, so
            // it is rejected here.
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                throw new IllegalArgumentException("result is not a number");
            }
            if (precision >= 0) {
                // BigDecimal.valueOf works from the double's shortest decimal text, so 2.345 at
                // precision 2 gives 2.35, and -2.345 gives -2.35 because HALF_UP rounds ties away
                // from zero. A negative precision skips rounding.
                value = BigDecimal.valueOf(value).setScale(precision, RoundingMode.HALF_UP).doubleValue();
            }
            return value;
        } catch (IllegalArgumentException e) {
            if (logErrors) {
                Log.w(TAG, source + ": " + expression + ": " + e.getMessage());
            }
            return null;
        }
    }

    private double sum() {
        double value = product();
        while (true) {
            // Looping instead of recursing makes + and - group to the left: "8-3-2" is (8-3)-2 =
            // 3.
            if (take('+')) {
                value += product();
            } else if (take('-')) {
                value -= product();
            } else {
                return value;
            }
        }
    }

    private double product() {
        double value = unary();
        while (true) {
            if (take('*')) {
                value *= unary();
            } else if (take('/')) {
                value /= unary();
            } else if (take('%')) {
                // % is Java's floating-point remainder, whose sign follows the left side: -7%3 is
                // -1 and 7.5%2 is 1.5.
                value %= unary();
            } else {
                return value;
            }
        }
    }

    private double unary() {
        // The recursion allows stacked signs: "--2" is 2.
        if (take('-')) {
            return -unary();
        }
        if (take('+')) {
            return unary();
        }
        return power();
    }

    private double power() {
        double base = primary();
        if (take('^')) {
            // The exponent is parsed by unary, so it may carry a sign (2^-1 = 0.5) and may contain
            // ^ itself, which makes chains group to the right.
            return Math.pow(base, unary());
        }
        return base;
    }

    private double primary() {
        if (take('(')) {
            double value = sum();
            if (!take(')')) {
                throw new IllegalArgumentException("missing ')'");
            }
            return value;
        }
        skipSpaces();
        int start = pos;
        // Digits and dots are gathered before parsing, so ".5" is 0.5, while "1.2.3" reaches
        // parseDouble and fails as a bad number. A letter such as e ends the number.
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        if (start == pos) {
            throw new IllegalArgumentException(pos < text.length() ? "unexpected '" + text.charAt(pos) + "' at " + pos : "unexpected end");
        }
        try {
            return Double.parseDouble(text.substring(start, pos));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad number " + text.substring(start, pos));
        }
    }

    private boolean take(char c) {
        // Spaces are skipped before every token, so whitespace may stand between any two tokens.
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    // Whole-text match as conditions do it: any case, * any run, / between alternatives.
    public static boolean matches(String pattern, String text) {
        // Action.globMatches takes the text first and the pattern second, the reverse of this
        // method's order.
        return Action.globMatches(text, pattern);
    }
}
