/*
 * Carries a Test action's outcome in three final fields filled by static factories: of sets
 * single, list sets values, none leaves both null, and skip sets the skip flag after logging a
 * warning. At most one of single and values is non-null, so a reader checks skip first, then which
 * of the two is set.
 */
package net.ixletro.android.taskerm;

import java.util.List;

/** What a Test action found: one value, a list of values, or nothing (skip: nothing to store). */
public class TestResult {

    public final boolean skip;
    public final List<String> values;
    public final String single;

    TestResult(boolean skip, List<String> values, String single) {
        this.skip = skip;
        this.values = values;
        this.single = single;
    }

    static TestResult of(String single) {
        return new TestResult(false, null, single);
    }

    static TestResult list(List<String> values) {
        return new TestResult(false, values, null);
    }

    // the test found nothing: the list ends up empty and the action fails
    static TestResult none() {
        return new TestResult(false, null, null);
    }

    // a type the test does not know: nothing to store
    static TestResult skip(String task, int type) {
        TaskerLog.logWarning("E", task + ": unknown test type " + type);
        return new TestResult(true, null, null);
    }
}
