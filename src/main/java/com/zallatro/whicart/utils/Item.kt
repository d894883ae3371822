/*
 * Models a catalogue item as deserialized by Gson, with snake_case keys mapped to fields. Equality
 * and hashing use only the id. Sale availability and cart quantity are not stored on the item;
 * they are looked up live through CategoryController and CartController.
 */
package com.zallatro.whicart.utils

import com.google.gson.annotations.SerializedName
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.CategoryController

open class Item(
        var id: Int,
        var name: String,
        var price: Float,
        var mrp: Float,
        var ean: String,
        var description: String,
        var code: String?,
        var image: String,
        @SerializedName("category_id") var categoryId: Int,
        @SerializedName("is_veg") val isVeg: Boolean?,
        @SerializedName("is_active") var isActive: Boolean,
        @SerializedName("shop_id") var shopId: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact same class is required, so a subclass instance never equals an Item with the
        // same id.
        if (javaClass != other?.javaClass) return false
        val item = other as Item
        return id == item.id
    }

    override fun hashCode(): Int {
        return id
    }

    /**
     * True only when the category is found for this item's categoryId and shopId, and both that
     * category and the item are active.
     */
    val isAvailableForSales: Boolean get() {
        val category = CategoryController.getCategory(categoryId, shopId)
        return category != null && isActive && category.isActive
    }

    fun getQtyInCart(): Float {
        val cartItem = CartController.getCartItem(this)
        // An item with no cart entry reports 0.
        return cartItem?.quantity ?: 0F
    }
}
