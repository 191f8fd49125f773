/*
 * Lists the storage forms for action output; None is its only constant.
 */
package com.fenvolia.taskerm.structuredoutput

/** How a value written by an action is kept; None stores it as plain text. */
enum class StructureType {
    None
}
