/*
 * Names a shop type; equality and hashing replace the data class defaults and compare id only,
 * ignoring name.
 */
package com.zallatro.whicart.utils

data class ShopType(val id:Int, val name:String) {
    override fun equals(other: Any?): Boolean {
        return other != null && other is ShopType && id == other.id
    }

    override fun hashCode(): Int {
        return id
    }
}
