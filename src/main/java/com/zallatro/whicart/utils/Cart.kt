package com.zallatro.whicart.utils

import com.google.gson.annotations.SerializedName

open class Cart(
    val id: Int,
    val discount: Float,
    val tax: Float,
    val total: Float,
    @SerializedName("delivery_charges") val deliveryCharges: Float,
    @SerializedName("offer_amount") val offerAmount: Float,
    @SerializedName("amount_payable") val amountPayable: Float,
    @SerializedName("cart_items") var items : MutableList<CartItem> = mutableListOf()
) {
    /**
     * Builds an empty cart with id 0 and every amount zero.
     */
    constructor() : this(0, 0f, 0f, 0f, 0f, 0f, 0f, mutableListOf())

    fun isEmpty() = items.isEmpty()

    val totalPrice : Float
        get() {
            // Sums the item prices only, without tax, discount or delivery charges. An empty cart
            // gives 0.
            return items.map { it.price }.sum()
        }

    /**
     * False only when id is 0, as the no-arg constructor sets; a cart from the server has its id.
     */
    fun isSynced() = id != 0
}
