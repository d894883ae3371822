/*
 * ApiCallback whose success and error handlers both ignore their arguments.
 */
package com.zallatro.whicart.server

class SilentApiCallback : ApiCallback() {

    override fun success(baseResponse: BaseResponseModel) {}

    override fun error(message: String) {}
}
