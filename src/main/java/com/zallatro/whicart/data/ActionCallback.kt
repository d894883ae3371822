/*
 * Generic callback that reports a count and typed data, or a failure message.
 */
package com.zallatro.whicart.data

interface ActionCallback<T> {
    fun onSuccess(count: Int, data: T)
    fun onFailed(message: String)
}
