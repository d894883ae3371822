/*
 * Response body that wraps a single cart in data, plus the base response fields.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.Cart

data class CartResponseModel(var data: Cart)
    : BaseResponseModel()
