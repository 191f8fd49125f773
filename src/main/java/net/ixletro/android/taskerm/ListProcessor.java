/*
 * Names the list operations an Array Process action can apply.
 */
package net.ixletro.android.taskerm;

/** The operations of Array Process; an action stores the ordinal, so the order stays. */
public class ListProcessor {

    /**
     * New operations go at the end only: a saved ordinal of 1 must go on meaning Reverse, and any
     * reordering would change what existing actions do.
     */
    public enum Operation {
        RemoveDuplicates,
        Reverse,
        RotateLeft,
        RotateRight,
        Shuffle,
        SortAlphaCasefull,
        SortAlphaCasefullReverse,
        SortAlphaCaseless,
        SortAlphaCaselessReverse,
        SortLengthShortestFirst,
        SortLengthLongestFirst,
        SortNumericFloatingPoint,
        SortNumericInteger,
        Squash
    }
}
