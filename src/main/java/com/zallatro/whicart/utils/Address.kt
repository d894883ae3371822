/*
 * Delivery address with optional coordinates. A secondary constructor builds an address without
 * server ids, and toString gives a one-line summary.
 */
package com.zallatro.whicart.utils

data class Address(
    val id: Int,
    val name: String,
    val user_id: String,
    val address_1: String,
    val address_2: String,
    val city: String,
    val pin: String,
    val district: String,
    val phone: String,
    val lat: Double?,
    val lng: Double?
) {
    /**
     * Sets id to -1 and user_id to an empty string, and requires coordinates that are not null.
     */
    constructor(name: String, address1: String, address2: String, city: String, pin: String, district: String, phone: String, lat: Double, lng: Double) : this(
        id = -1,
        name = name,
        user_id = "",
        address_1 = address1,
        address_2 = address2,
        city = city,
        pin = pin,
        district = district,
        phone = phone,
        lat = lat,
        lng = lng
    )

    /**
     * Leaves out pin and phone, e.g. "Home, 1 Main St, Flat 2, Kochi, Ernakulam".
     */
    override fun toString(): String {
        return "$name, $address_1, $address_2, $city, $district"
    }
}
