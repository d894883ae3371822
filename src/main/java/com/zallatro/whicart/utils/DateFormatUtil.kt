/*
 * Formats nullable dates as day/month/year or 12-hour time text in the device locale, returning an
 * empty string for null.
 */
package com.zallatro.whicart.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatUtil {

    fun getDate(datetime: Date?): String {
        return if(datetime != null) {
            // A new formatter is made per call, so no SimpleDateFormat instance is shared between
            // threads.
            val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            fmt.format(datetime)
        } else ""
    }

    fun getTime(datetime: Date?): String {
        return if(datetime != null) {
            // For 14:05 this yields 02:05 PM in an English locale.
            val fmt = SimpleDateFormat("hh:mm a", Locale.getDefault())
            fmt.format(datetime)
        } else ""
    }
}
