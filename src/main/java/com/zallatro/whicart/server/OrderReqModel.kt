/*
 * Order request naming a cart and an address by id, plus a free-text note.
 */
package com.zallatro.whicart.server

data class OrderReqModel(val cart_id: Int, val address_id: Int, val note: String)
