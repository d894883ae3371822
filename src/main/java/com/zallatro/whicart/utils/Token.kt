/*
 * Holds authentication values deserialized by Gson, mapping hyphenated keys onto the two token
 * fields.
 */
package com.zallatro.whicart.utils

import com.google.gson.annotations.SerializedName

data class Token(
    @SerializedName("access-token") val accessToken: String = "",
    @SerializedName("token-type") val tokenType: String = "",
    val client: String = "",
    val expiry: String = "",
    val uid: String = ""
) {
    /**
     * Checks accessToken alone; the other four fields are ignored.
     */
    fun isEmpty(): Boolean {
        return accessToken == ""
    }
}
