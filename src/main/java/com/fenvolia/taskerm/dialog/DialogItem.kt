package com.fenvolia.taskerm.dialog

/** How a picker shows one element: its text, and whether it starts checked. */
class DialogItem(val text: String, val trailing: Boolean = false)
