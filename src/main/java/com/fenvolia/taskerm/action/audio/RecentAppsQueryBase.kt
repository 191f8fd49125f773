/*
 * Base for recent-app queries. It parses "last(...)" arguments into a range plus a direction flag,
 * decides whether a package should be included, and copies lists in the order that flag selects.
 */
package com.fenvolia.taskerm.action.audio

import android.content.Context
import com.fenvolia.taskerm.util.isPackageMatch
import com.fenvolia.taskerm.util.removeAffix

abstract class RecentAppsQueryBase(service: Context) : AppQueryBase(service) {
    /**
     * For example, "last(2:5)" gives 2..5 with isLastMostRecent true, "last(5:2)" gives 2..5 with
     * false, and "last(3)" gives 3..3 with false. A non-numeric part throws.
     */
    protected fun String.parseLastArgument(): ParsedRange {
        val cleaned = removeAffix("last(").removeAffix(")")
        val split = if (cleaned.contains(":")) cleaned.split(":").toTypedArray() else arrayOf(
            cleaned
        )
        val mapped =
            split.map { it.removeAffix("s").toIntOrNull() ?: throw RuntimeException("last's parameter has to be a number or a range (separated by :)") }
        // More than one colon yields over two parts and throws. split always returns at least one
        // element, so the empty case cannot come from the code above.
        if (mapped.size > 2 || mapped.isEmpty()) throw RuntimeException("last's parameter has to be a number or a range (separated by :)")
        val first = mapped.first()
        val second = if (mapped.size == 1) first else mapped[1]
        val isLastMostRecent = first < second
        val range = if (isLastMostRecent) (first..second) else (second..first)
        return ParsedRange(range, isLastMostRecent)
    }

    /**
     * Returns false whenever ignoreNotRunning is false. Otherwise a null package gives true, and a
     * non-null one gives true only if it does not match this app's package name.
     */
    protected fun shouldInclude(packageName: String?, ignoreNotRunning: Boolean) =
        if (!ignoreNotRunning) false else packageName?.let { !getPackageName().isPackageMatch(it) }
            ?: true

    /**
     * Always returns a new list, reversed when isLastMostRecent is true, so the caller's list is
     * not reordered.
     */
    protected fun List<String>.copyList(isLastMostRecent: Boolean) = toList().let {
        if (isLastMostRecent) it.reversed() else it
    }

    protected class ParsedRange(val range: IntRange, val isLastMostRecent: Boolean)
}
