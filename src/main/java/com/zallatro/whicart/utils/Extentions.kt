package com.zallatro.whicart.utils

import android.content.Context

import com.zallatro.whicart.R

fun Float.amountFormat(context: Context?): String {
    // A null context drops the currency symbol but keeps the leading space.
    return "${context?.getString(R.string.symbol_inr) ?: ""} ${NumberFormatUtil.getAmountReadable(this)}"
}

fun Float.qtyFormat(): String {
    return NumberFormatUtil.getQuantityReadable(this)
}
