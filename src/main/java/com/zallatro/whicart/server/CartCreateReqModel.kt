package com.zallatro.whicart.server

/**
 * Request body listing the cart items to create, each with an id and a quantity.
 */
data class CartCreateReqModel(val items: List<CartCreateReqModelItem>)
