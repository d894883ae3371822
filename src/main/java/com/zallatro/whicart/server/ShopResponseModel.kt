/*
 * Response model that carries a Shop in data and passes null for both base arguments.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.Shop

data class ShopResponseModel(var data : Shop) : BaseResponseModel(null, null)
