/*
 * Formats quantities with up to three decimals and amounts with up to two, dropping trailing
 * zeros.
 */
package com.zallatro.whicart.utils

import java.text.DecimalFormat

object NumberFormatUtil {
    fun getQuantityReadable(qty: Float): String {
        return DecimalFormat("#.###").format(qty)
    }

    fun getAmountReadable(amount: Float): String {
        return DecimalFormat("#.##").format(amount)
    }
}
