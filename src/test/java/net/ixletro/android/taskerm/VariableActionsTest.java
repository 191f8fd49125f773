/*
 * Runs variable, array, test and Java function actions as one task and checks the variables they
 * leave. act() turns plain Java values into action JSON, and run() wraps the actions as task T. It
 * ends T with a set of %Done and waits for %Done, so each test sees effects only through get()
 * after the whole task. Failures are checked by a missing or unchanged variable and by later
 * actions still running.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VariableActionsTest {
    private final AppHost host = new AppHost();

    // An action: code, then args; a String is a text arg, an Integer an int, a Boolean a bool.
    private static String act(int code, Object... args) {
        StringBuilder sb = new StringBuilder("{\"code\": " + code + ", \"cont\": true, \"args\": [");
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            // The key follows the value's class: String gives s, Integer gives i, and anything
            // else gives b. So a null would be written as a bool with the text null.
            String key = a instanceof String ? "s" : a instanceof Integer ? "i" : "b";
            // Backslashes are doubled before quotes are escaped; the other order would double the
            // backslash just added to each quote. The text a"b is written as a\"b.
            String value = a instanceof String ? "\"" + ((String) a).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(a);
            sb.append(i > 0 ? ", " : "").append("{\"").append(key).append("\": ").append(value).append("}");
        }
        return sb.append("]}").toString();
    }

    private static String set(String name, String value) {
        return act(ActionSpecs.VARIABLE_SET, name, value);
    }

    // Runs the actions as task T, then waits for its last action.
    private void run(String... actions) throws Exception {
        // Cleared before the task is placed, so a %Done from an earlier run cannot end the wait at
        // once.
        VariableUtil.clearGlobal(host.app, "%Done");
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": [" + String.join(",", actions) + "," + set("%Done", "1") + "]}]}");
        ExecuteService.runTaskByName(host.app, "T");
        host.pumpUntil(() -> get("%Done") != null, 30000);
        host.runUntilIdle(20000);
    }

    private String get(String name) {
        return VariableUtil.getVariableValue(host.app, name, null);
    }

    @Test
    public void setMathsAddSubtractClear() throws Exception {
        // The asserts show that 3+4*2 follows precedence, 4*2 first, giving 11, and that 10/3 is
        // stored as 3.33.
        run(act(547, "%Sum", "3+4*2", false, true),
                act(547, "%Third", "10/3", false, true, false, 2),
                act(547, "%Text", "ab"), act(547, "%Text", "c", false, false, true),
                set("%Count", "9"), act(ActionSpecs.VARIABLE_ADD, "%Count", 3, 10),
                set("%Down", "2"), act(ActionSpecs.VARIABLE_SUBTRACT, "%Down", 5, 10),
                act(547, "%Bad", "abc*2", false, true),
                set("%After", "ran"));
        assertEquals("11", get("%Sum"));
        assertEquals("3.33", get("%Third"));
        assertEquals("abc", get("%Text"));
        // With 10 as the last arg, 9+3=12 is stored as 2 and 2-5=-3 as 7, the results taken modulo
        // 10.
        assertEquals("2", get("%Count"));
        assertEquals("7", get("%Down"));
        // maths on text that is no number fails and stores nothing; the task goes on (cont)
        assertNull(get("%Bad"));
        assertEquals("ran", get("%After"));
    }

    @Test
    public void splitJoinSectionReplaceRandomize() throws Exception {
        run(act(ActionSpecs.VARIABLE_SET_SPLIT, "%Arr", "a,b,c", ","),
                set("%Line", "x y  z"), act(ActionSpecs.VARIABLE_SPLIT, "%Line", "", true),
                act(ActionSpecs.VARIABLE_JOIN, "%Arr", "-", false),
                act(ActionSpecs.VARIABLE_SPLIT, "%Unset", ","),
                set("%Word", "abcdef"), act(ActionSpecs.VARIABLE_SECTION, "%Word", 2, 3, false, "%Part"),
                act(ActionSpecs.VARIABLE_SECTION, "%Word", 5, 10, false, "%Strict"),
                act(ActionSpecs.VARIABLE_SECTION, "%Word", 5, 10, true, "%Loose"),
                set("%Subject", "a1b22c333"),
                act(ActionSpecs.VARIABLE_SEARCH_REPLACE, "%Subject", "[0-9]+", false, false, false, "%Match", true, "#"),
                act(ActionSpecs.VARIABLE_RANDOMIZE, "%Dice", 3, 7),
                act(ActionSpecs.VARIABLE_JOIN, "%Match", "+", true));
        // Splitting a,b,c on the comma gives %Arr1 to %Arr3, so the count %Arr(#) is 3.
        assertEquals("3", get("%Arr(#)"));
        // These parts are read after %Arr was joined with false, so that join kept them, unlike
        // the %Match join with true.
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(get("%Arr1"), get("%Arr2"), get("%Arr3")));
        // split of a set variable with delete: the base is gone, the parts are there
        assertNull(get("%Line"));
        // The empty splitter on x y  z still gives three parts, so the double space makes no empty
        // item.
        assertEquals("x,y,z", get("%Line()"));
        assertEquals("a-b-c", get("%Arr"));
        assertEquals("abcdef", get("%Word"));
        // Start 2 with length 3 of abcdef is bcd, so positions count from 1.
        assertEquals("bcd", get("%Part"));
        // Start 5 with length 10 runs past the six letters. With false nothing is stored; with
        // true the tail ef is taken.
        assertNull(get("%Strict"));
        assertEquals("ef", get("%Loose"));
        // Each digit run matching [0-9]+ becomes #, and the matches 1, 22 and 333 are stored as
        // the %Match array.
        assertEquals("a#b#c#", get("%Subject"));
        // the matches were joined into %Match and the parts deleted
        assertEquals("1+22+333", get("%Match"));
        assertNull(get("%Match1"));
        int dice = Integer.parseInt(get("%Dice"));
        assertTrue(dice >= 3 && dice <= 7);
        assertNull(get("%Unset1"));
    }

    @Test
    public void convertTypes() throws Exception {
        run(set("%Hex", "255"), act(ActionSpecs.VARIABLE_CONVERT, "%Hex", 23, ""),
                set("%Up", "abc"), act(ActionSpecs.VARIABLE_CONVERT, "%Up", 29, "%Upper"),
                set("%B64", "hi"), act(ActionSpecs.VARIABLE_CONVERT, "%B64", 24, ""),
                set("%Json", "a\"b"), act(ActionSpecs.VARIABLE_CONVERT, "%Json", 31, ""),
                set("%Mb", "1572864"), act(ActionSpecs.VARIABLE_CONVERT, "%Mb", 1, ""),
                set("%Md5", "abc"), act(ActionSpecs.VARIABLE_CONVERT, "%Md5", 26, ""),
                set("%NotHex", "zz"), act(ActionSpecs.VARIABLE_CONVERT, "%NotHex", 22, ""));
        assertEquals("ff", get("%Hex"));
        // An empty target converts in place. A named target, as for %Up, gets the result and
        // leaves the source as it was.
        assertEquals("abc", get("%Up"));
        assertEquals("ABC", get("%Upper"));
        assertEquals("aGk=", get("%B64"));
        assertEquals("a\\\"b", get("%Json"));
        assertEquals("1.5", get("%Mb"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", get("%Md5"));
        // a value that does not parse in the source radix fails and stays as it was
        assertEquals("zz", get("%NotHex"));
    }

    @Test
    public void arrayItemsAndProcess() throws Exception {
        run(act(ActionSpecs.VARIABLE_SET_SPLIT, "%num", "10,9,100,9", ","),
                act(ActionSpecs.ARRAY_PROCESS, "%num", ListProcessor.Operation.SortNumericInteger.ordinal()),
                set("%Sorted", "%num()"),
                act(ActionSpecs.ARRAY_PROCESS, "%num", ListProcessor.Operation.RemoveDuplicates.ordinal()),
                set("%Unique", "%num()"),
                act(ActionSpecs.ARRAY_PROCESS, "%num", ListProcessor.Operation.Reverse.ordinal()),
                set("%Reversed", "%num()"),
                act(ActionSpecs.ARRAY_SET_ITEM, "%num", 2, "x"),
                set("%Item", "%num()"),
                act(ActionSpecs.ARRAY_SET_ITEM_CLEAR, "%Only", 2, "y", true),
                act(ActionSpecs.ARRAY_SET_ITEM, "%Only", 0, "z"),
                act(ActionSpecs.VARIABLE_SET_SPLIT, "%W", "bb,a,ccc", ","),
                act(ActionSpecs.ARRAY_PROCESS, "%W", ListProcessor.Operation.SortLengthLongestFirst.ordinal()));
        // Each set of a %num() value takes a comma-joined copy at that point, so later steps leave
        // it alone. A numeric sort puts 9,9 before 10 and 100, where a text sort would put 10 and
        // 100 first.
        assertEquals("9,9,10,100", get("%Sorted"));
        assertEquals("9,10,100", get("%Unique"));
        assertEquals("100,10,9", get("%Reversed"));
        assertEquals("100,x,9", get("%Item"));
        // Setting item 2 of the unset %Only gives a count of 1, not 2, and the later set at index
        // 0 adds no item.
        assertEquals("y", get("%Only2"));
        assertEquals("1", get("%Only(#)"));
        assertEquals("ccc,bb,a", get("%W()"));
    }

    @Test
    public void testActionsWriteTheirResult() throws Exception {
        run(act(ActionSpecs.TEST_TEXT, 0, "hello", "%Len"),
                act(ActionSpecs.TEST_TEXT, 1, "one two three", "%Words"),
                act(ActionSpecs.TEST_SYSTEM, 1, "", "%Sdk"),
                act(ActionSpecs.TEST_TASKER, 0, "", "%Running"),
                act(ActionSpecs.TEST_DISPLAY, 0, "", "%Orient"),
                act(ActionSpecs.TEST_APP, 1, "no.such.app", "%Version"));
        assertEquals("5", get("%Len"));
        assertEquals("one,two,three", get("%Words()"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), get("%Sdk"));
        assertEquals("T", get("%Running1"));
        assertEquals("portrait", get("%Orient"));
        // a test that throws stores nothing
        assertNull(get("%Version"));
    }

    @Test
    public void javaFunctionsAndObjects() throws Exception {
        // A name without % stores a Java object: sb holds a StringBuilder made from ab. The next
        // call appends cd to it and drops the result, since the target is empty.
        run(act(ActionSpecs.JAVA_FUNCTION, "%Max", "Math", "max{int}(int, int)", "3", "7"),
                act(ActionSpecs.JAVA_FUNCTION, "sb", "java.lang.StringBuilder", "new{}(java.lang.String)", "ab"),
                act(ActionSpecs.JAVA_FUNCTION, "", "sb", "append{}(java.lang.String)", "cd"),
                act(ActionSpecs.JAVA_FUNCTION, "%Built", "sb", "toString{String}"),
                act(ActionSpecs.JAVA_FUNCTION, "Upper", "%Built", "toUpperCase{String}"),
                act(ActionSpecs.JAVA_FUNCTION, "%Copy", "Upper", "assign"),
                act(ActionSpecs.JAVA_OBJECT, 0, "Up.*"),
                act(ActionSpecs.JAVA_FUNCTION, "%Bad", "Math", "nosuch{int}(int)", "1"));
        assertEquals("7", get("%Max"));
        assertEquals("abcd", get("%Built"));
        // Upper holds the upper-cased text of %Built, and assign copies it into %Copy as ABCD.
        assertEquals("ABCD", get("%Copy"));
        // The object action with Up.* removed Upper from the object store, so its pattern is
        // matched against object names.
        assertFalse(GenericTypes.variableStore.has("Upper"));
        assertNull(get("%Bad"));
    }
}
