/*
 * One cart line in a create request: an item id and a Float quantity.
 */
package com.zallatro.whicart.server

data class CartCreateReqModelItem(
        val id: Int,
        val quantity: Float
)
