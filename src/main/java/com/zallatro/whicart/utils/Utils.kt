/*
 * Hides or shows the soft keyboard through the system InputMethodManager.
 */
package com.zallatro.whicart.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object Utils {
    fun hideKeyBoard(activity: Activity) {
        // With nothing focused, a new unattached View is used; its window token is null.
        val view = activity.currentFocus ?: View(activity)
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyBoard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT marks the request as not made directly by the user.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
