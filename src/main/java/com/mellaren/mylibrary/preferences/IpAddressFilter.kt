/*
 * Checks each edit to the address field against the whole text it would produce; returning ""
 * discards the typed characters, and null keeps them.
 */
package com.mellaren.mylibrary.preferences

import android.text.InputFilter
import android.text.Spanned

internal object IpAddressFilter : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        if (end > start) {
            val destTxt = dest.toString()
            val resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend)
            // Only a dotted prefix of up to four segments of one to three digits passes, so a
            // second dot in a row or a fifth segment is refused.
            if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?".toRegex())) {
                return ""
            } else {
                val splits = resultingTxt.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (split in splits) {
                    // "25" plus "6" gives 256 and is refused; "25" plus "5" gives 255 and is kept.
                    if (split.toInt() > 255) {
                        return ""
                    }
                }
            }
        }
        return null
    }
}
