/*
 * Turns an RxJava stream of base responses into two abstract outcomes: success, or error with a
 * readable message. onNext routes by the status field. onError first records the exception with
 * Crashlytics: HTTP 401 logs the user out, other HTTP errors are read from their JSON error body,
 * and non-HTTP failures get a connection message. Subclasses implement only success and error.
 */
package com.zallatro.whicart.server

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zallatro.whicart.controllers.UserController
import com.zallatro.whicart.utils.Const
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import retrofit2.HttpException

abstract class ApiCallback : Observer<BaseResponseModel> {
    override fun onSubscribe(d: Disposable) { }

    override fun onNext(response: BaseResponseModel) {
        if (response.status == Const.Api.STATUS_OK) {
            success(response)
            return
        }

        // A non-OK status with no message falls back to a generic server error text.
        error(response.message ?: "Sorry, error occurred in our server!")
    }

    override fun onError(e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)

        if (e is HttpException) {
            if (e.code() == 401) {
                UserController.logout()
                error("Your login session is not active, please login again")
            } else {
                // Prefer the parsed error body, and fall back to the exception's own message when
                // parsing yields null.
                var error = convertToReadable(e)

                if (error == null)
                    error = e.message()

                error(error ?: "")
            }
            return
        }

        error("Sorry, unable to connect to server!")
    }

    /**
     * Returns null for an absent or empty body, a missing error key, or an empty error object.
     * Non-object JSON is returned as its text, and a body like {"error":{"email":["is taken"]}}
     * becomes "Error: email is taken". Any parse exception returns its message.
     */
    private fun convertToReadable(e: HttpException): String? {
        try {
            val body = e.response()?.errorBody()?.string()?.ifEmpty { null } ?: return null

            val parser = JsonParser()
            val obj = parser.parse(body)

            if (obj !is JsonObject)
                return obj.toString()

            if (!obj.has("error"))
                return null


            val errs = obj.get("error")

            if (errs !is JsonObject)
                return errs.asString

            val arr = ArrayList<String>()

            for (k in errs.keySet()) {
                errs.getAsJsonArray(k).forEach {
                    arr.add("$k ${it.asString}")
                }
            }

            if (arr.isEmpty())
                return null

            return "Error: " + arr.joinToString(", ")
        } catch (e: Exception) {
            return e.message
        }
    }

    abstract fun success(baseResponse: BaseResponseModel)
    abstract fun error(message: String)

    override fun onComplete() { }
}
