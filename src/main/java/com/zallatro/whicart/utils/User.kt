/*
 * Holds one user's profile, with Gson mapping the snake_case JSON keys onto these fields.
 */
package com.zallatro.whicart.utils

import com.google.gson.annotations.SerializedName

data class User
(
    val id: Int,
    val email: String,
    val phone: String,
    @SerializedName("first_name")
    val firstName: String,
    @SerializedName("last_name")
    val lastName: String?,
    @SerializedName("dob")
    val dob: String,
    @SerializedName("secondary_email")
    val secondaryEmail: String
)
{
    // No-argument form: id -1 and empty strings everywhere.
    constructor():this(-1,"","","","","","")

    // Example: first "A" with last null or empty gives "A"; with last "B" gives "A B".
    fun getName() = if(lastName == null || lastName.isEmpty()) firstName else "$firstName $lastName"

}
