/*
 * Response body holding a list of carts in data, with the base response fields.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.Cart

data class CartsResponseModel(var data: List<Cart>)
    : BaseResponseModel()
