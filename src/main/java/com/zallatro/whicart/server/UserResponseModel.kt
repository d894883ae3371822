/*
 * Response model that carries a User in data and passes null for both base arguments.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.User

data class UserResponseModel(var data: User) : BaseResponseModel(null, null)
