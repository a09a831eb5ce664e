/*
 * Appends a dot once the user finishes a segment of the address, unless the latest change inserted
 * nothing. The appended dot passes through the field's filters and fires this watcher again. The
 * trailing dot is dropped when splitting, so the same segment is seen again, and the filter
 * refuses the second dot.
 */
package com.mellaren.mylibrary.preferences

import android.text.Editable
import android.text.TextWatcher

internal class IpAddressWatcher : TextWatcher {

    private var previousLength = 0
    private var deleting: Boolean = false

    override fun afterTextChanged(editable: Editable) {

        if (!deleting) {
            val str = editable.toString()
            val segments = str.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val lastSegment = segments[segments.size - 1]
            // Three digits, a leading 0, or two digits above 25 end a segment.
            if (lastSegment.length == 3) {
                editable.append('.')
            } else if (lastSegment.startsWith("0", true)) {
                editable.append('.')
            } else if (lastSegment.length == 2 && lastSegment.toInt() > 25) {
                editable.append('.')
            }
        }
    }

    override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        // count is the number of characters just inserted; previousLength stays 0, so deleting is
        // true only when nothing was inserted.
        deleting = previousLength >= count
    }
}
