/*
 * Exposes properties of a list of files as Tasker output variables under the prefix "lfp", one
 * array per property. Each getter maps every entry of result through each, so all arrays have the
 * same length and order as result. Entries that are not regular files get placeholder values: -1
 * for size, an empty mime type and "folder" as type.
 */
package com.fenvolia.taskerm.action.file

import com.fenvolia.taskerm.inputoutput.TaskerOutputObject
import com.fenvolia.taskerm.inputoutput.TaskerOutputVariable
import com.fenvolia.taskerm.util.FileUtils
import java.io.File

@TaskerOutputObject(varPrefix = "lfp")
class OutputListFileProperties(val result: List<File>) {
    /**
     * Runs the transform with each file as receiver and keeps the order of result, so an empty
     * list gives empty arrays. Getters recompute on every access and read the file system again.
     */
    private fun each(transform: File.() -> Any) = result.map { it.transform() }.toTypedArray()

    @get:TaskerOutputVariable(
        labelResIdName = "pl_names",
        name = "name"
    )
    val names: Array<out Any?>
        get() = each {
            name
        }

    @get:TaskerOutputVariable(
        labelResIdName = "full_paths",
        name = "full_path"
    )
    val paths: Array<out Any?>
        get() = each {
            absolutePath
        }

    @get:TaskerOutputVariable(
        htmlLabelResIdName = "file_property_size_explained",
        labelResIdName = "word_size",
        name = "size"
    )
    val sizes: Array<out Any?>
        get() = each {
            // Anything that is not a regular file, including a missing path, reports -1 instead of
            // a length.
            if (isFile) length() else -1L
        }

    @get:TaskerOutputVariable(
        htmlLabelResIdName = "number_of_files_explained",
        labelResIdName = "number_of_files",
        name = "number_of_files"
    )
    val numberOfFiles: Array<out Any?>
        get() = each {
            // Regular files report -1. For other entries, list() returns null when the path is not
            // a readable directory, which turns into 0. For example, a missing path gives isFile
            // false, then null, then 0.
            if (isFile) -1 else {
                this.list()?.size ?: 0
            }
        }

    @get:TaskerOutputVariable(
        htmlLabelResIdName = "type_of_file_explained",
        labelResIdName = "pl_type",
        name = "type"
    )
    val type: Array<out Any?>
        get() = each {
            // A path that is not a regular file is reported as "folder" even when it does not
            // exist.
            if (isFile) "file" else "folder"
        }

    @get:TaskerOutputVariable(
        htmlLabelResIdName = "mime_type_of_file_explained",
        labelResIdName = "pl_mime_type",
        name = "mimetype"
    )
    val mimetypes: Array<out Any?>
        get() = each {
            if (isFile) FileUtils.getMimeType(this)  else ""
        }

    @get:TaskerOutputVariable(
        htmlLabelResIdName = "modification_date_explained",
        labelResIdName = "ml_sort_modification_date",
        name = "modification_date"
    )
    val modificationDate: Array<out Any?>
        get() = each {
            // Milliseconds since the epoch, or 0 when the file does not exist or cannot be read.
            lastModified()
        }
}
