/*
 * Carries a list of Order entries as the data of a BaseResponseModel.
 */
package com.zallatro.whicart.server

import com.zallatro.whicart.utils.Order

data class OrdersResponseModel(val data: List<Order>): BaseResponseModel()
