/*
 * Reply to an OTP request carrying the User, plus a returning_user flag that Gson maps onto
 * returningUser.
 */
package com.zallatro.whicart.server

import com.google.gson.annotations.SerializedName
import com.zallatro.whicart.utils.User

data class OtpReqRespModel(val data: User,
                           @SerializedName("returning_user") val returningUser: Boolean): BaseResponseModel()
