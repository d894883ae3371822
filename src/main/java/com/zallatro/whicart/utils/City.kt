/*
 * Represents a city from JSON, shown in lists by its name and compared by id alone; the
 * no-argument constructor gives an empty placeholder with id 0.
 */
package com.zallatro.whicart.utils

import com.google.gson.annotations.SerializedName

data class City (
    val id: Int,
    val name: String,
    val description: String,
    val latitude : Float,
    val longitude: Float,
    @SerializedName("customer_care_number") val customerCareNumber: String?
) {
    constructor(): this(0, "", "", 0f, 0f, null) {

    }

    override fun toString(): String {
        return name
    }

    override fun equals(other: Any?): Boolean {
        return other != null && other is City && this.id == other.id
    }

    override fun hashCode(): Int {
        return id
    }
}
