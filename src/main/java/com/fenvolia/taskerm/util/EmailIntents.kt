/*
 * Builds a mailto compose intent: recipients, subject and body go in as extras, optionally wrapped
 * in an app chooser.
 */
package com.fenvolia.taskerm.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object EmailIntents {

    /**
     * A compose-email intent (mailto:) to the comma-separated addresses, or to defaultAddress when
     * there are none; subject and body only when given. chooser lets the user pick the mail app.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun buildEmailIntent(context: Context, subject: String?, defaultAddress: String?, addresses: String?, chooser: Boolean, body: String?): Intent {
        // Blank entries are dropped, so "a, ,b" gives two recipients. An empty or null
        // defaultAddress leaves the list empty.
        val to = addresses.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOfNotNull(defaultAddress?.takeIf { it.isNotEmpty() }) }
        // ACTION_SENDTO with mailto: limits the targets to mail apps.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, to.toTypedArray())
        // An empty subject is left out, but an empty body is still set.
        if (!subject.isNullOrEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body)
        return if (chooser) Intent.createChooser(intent, null) else intent
    }
}
