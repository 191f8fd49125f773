package com.fenvolia.taskerm.util

// "file://..." or "file:/..." text.
fun isFileUrl(text: String?): Boolean = text != null && text.startsWith("file:/")

// The path of a file URL: "file:///sdcard/a.txt" gives "/sdcard/a.txt".
fun removeFilePrefix(text: String): String = text.removePrefix("file://")

// The text without prefix or suffix affix, where it has them.
fun String.removeAffix(affix: String): String = removePrefix(affix).removeSuffix(affix)

// The same package, or one of its sub-packages.
fun String.isPackageMatch(packageName: String): Boolean = this == packageName || packageName.startsWith("$this.")
