/*
 * Response body holding one cart in data, alongside the base response fields.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.Cart

data class CartCreateResponseModel(var data: Cart)
    : BaseResponseModel()
