/*
 * Cart line that holds an item with its quantity, price, tax and discount.
 */
package com.zallatro.whicart.utils

open class CartItem(val id : Int, var item : Item, var quantity : Float, var price : Float, var tax : Float, var discount : Float )
{
    /**
     * Hash and equality use only item and quantity, so lines that differ in id, price, tax or
     * discount still compare equal.
     */
    override fun hashCode(): Int {
        var result = item.hashCode()
        result = 31 * result + quantity.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CartItem

        if (item != other.item) return false
        if (quantity != other.quantity) return false

        return true
    }
}
