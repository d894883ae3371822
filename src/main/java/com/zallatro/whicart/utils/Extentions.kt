/*
 * Adds Float formatting helpers that delegate to NumberFormatUtil; the amount form puts the
 * symbol_inr string resource in front, or only a leading space when context is null.
 */
package com.zallatro.whicart.utils

import android.content.Context

import com.zallatro.whicart.R

fun Float.amountFormat(context: Context?): String {
    return "${context?.getString(R.string.symbol_inr) ?: ""} ${NumberFormatUtil.getAmountReadable(this)}"
}

fun Float.qtyFormat(): String {
    return NumberFormatUtil.getQuantityReadable(this)
}

/**
 * JvmName keeps these top-level wrappers from clashing with the extension functions, which compile
 * to the same JVM signatures.
 */
@JvmName("amountFormatOf")
fun amountFormat(amount: Float, context: Context?) = amount.amountFormat(context)

@JvmName("qtyFormatOf")
fun qtyFormat(qty: Float) = qty.qtyFormat()
