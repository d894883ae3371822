/*
 * Pairs a channel name with a delivery user id, serialized under the key delivery_user_id.
 */
package com.zallatro.whicart.server

import com.google.gson.annotations.SerializedName

class Identifier(val channel: String,
                 @SerializedName("delivery_user_id") val deliveryUserId: Int)
