package com.zallatro.whicart.server

import com.google.gson.annotations.SerializedName

// For fcm token registration
data class FcmTokenRegReqModel (@SerializedName("token_type") val tokenType: String, var token: String)
