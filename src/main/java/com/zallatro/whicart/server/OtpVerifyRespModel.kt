/*
 * Verify reply pairing a User with a Token inside a BaseResponseModel.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.Token
import com.zallatro.whicart.utils.User

data class OtpVerifyRespModel(val data: User, val token: Token): BaseResponseModel()
