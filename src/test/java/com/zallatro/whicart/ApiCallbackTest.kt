/*
 * Checks that ApiCallback sends each kind of server answer to exactly one callback. onNext with
 * status "ok" reaches success, and any other status gives the server's message or a fixed text.
 * onError turns HTTP and network failures into text a user can read. The answer helper records
 * which callback ran, and http builds the Retrofit exception that onError receives.
 */
package com.zallatro.whicart

import com.zallatro.whicart.controllers.UserController
import com.zallatro.whicart.server.ApiCallback
import com.zallatro.whicart.server.BaseResponseModel
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

/** How ApiCallback turns every answer of the server, or its absence, into success() or error(message). */
class ApiCallbackTest : AppTestBase() {

    /**
     * Returns "success", the message passed to error, or "no answer" when feed triggers neither
     * callback, so an assertion also catches a callback that never fires.
     */
    private fun answer(feed: ApiCallback.() -> Unit): String {
        var result = "no answer"
        object : ApiCallback() {
            override fun success(baseResponse: BaseResponseModel) { result = "success" }
            override fun error(message: String) { result = message }
        }.feed()
        return result
    }

    /**
     * Every exception built here carries the reason phrase "Unprocessable Entity" whatever its
     * code, and an empty body falls back to that phrase.
     */
    private fun http(code: Int, body: String) = HttpException(Response.error<Any>(
        ResponseBody.create(MediaType.get("application/json"), body),
        okhttp3.Response.Builder().code(code).message("Unprocessable Entity").protocol(Protocol.HTTP_1_1)
            .request(Request.Builder().url("http://localhost/").build()).build()))

    @Test
    fun aStatusNotOkGivesTheServersMessageOrAGenericOne() {
        assertEquals("success", answer { onNext(BaseResponseModel("ok", null)) })
        assertEquals("Invalid OTP", answer { onNext(BaseResponseModel("err", "Invalid OTP")) })
        assertEquals("Sorry, error occurred in our server!", answer { onNext(BaseResponseModel("err", null)) })
    }

    @Test
    fun failuresBecomeReadableMessagesAndA401LogsOut() {
        loginAs("9876543210")
        // A 401 gets a fixed text whatever its body says, and it also ends the login made just
        // above.
        assertEquals("Your login session is not active, please login again", answer { onError(http(401, """{"error":{"token":["is invalid"]}}""")) })
        assertTrue(UserController.isNotLoggedIn())

        assertEquals("Error: email is taken, phone is too short, phone is not a number",
            answer { onError(http(422, """{"error":{"email":["is taken"],"phone":["is too short","is not a number"]}}""")) })
        assertEquals("Cart is locked", answer { onError(http(422, """{"error":"Cart is locked"}""")) })
        assertEquals("""["not","an","object"]""", answer { onError(http(422, """["not","an","object"]""")) })
        assertEquals("Unprocessable Entity", answer { onError(http(422, "")) })   // no body: the HTTP message
        assertEquals("Sorry, unable to connect to server!", answer { onError(IOException("Failed to connect to localhost")) })
    }
}
