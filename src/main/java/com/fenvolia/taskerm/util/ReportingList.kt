/*
 * Wraps an ArrayList of tasks behind @Synchronized methods, which lock the ReportingList object
 * itself. Because of that, a caller's synchronized(list) block and these single calls share one
 * lock. Indexes shift as they do in ArrayList: insertAt moves later tasks up by one and removeAt
 * moves them down by one.
 */
package com.fenvolia.taskerm.util

import net.ixletro.android.taskerm.Task

/**
 * The execute service's task queue. Each call locks the list itself, as do the service's blocks
 * that need several calls at once (synchronized (taskQueue)).
 */
class ReportingList : Iterable<Task> {

    private val items = ArrayList<Task>()

    @Synchronized
    fun addItem(task: Task) {
        items.add(task)
    }

    @Synchronized
    fun insertAt(index: Int, task: Task) {
        items.add(index, task)
    }

    @Synchronized
    fun elementAt(index: Int): Task = items[index]

    // removes the task at index and returns it
    @Synchronized
    fun removeAt(index: Int): Task = items.removeAt(index)

    @Synchronized
    fun size(): Int = items.size

    @Synchronized
    fun clear() {
        items.clear()
    }

    // Iterate while holding the list's lock.
    override fun iterator(): MutableIterator<Task> = items.iterator()
}
