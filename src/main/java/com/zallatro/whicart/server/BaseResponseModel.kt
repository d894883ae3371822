package com.zallatro.whicart.server

/**
 * Base of every response: status is Const.Api.STATUS_OK on success, message says what went wrong.
 */
open class BaseResponseModel(val status: String?, val message: String?) {
    constructor() : this(null, null)
}
