/*
 * Holds a category received as JSON; Gson maps the snake_case keys, and equality and hashing use
 * only id.
 */
package com.zallatro.whicart.utils

import com.google.gson.annotations.SerializedName

open class Category (
    var id: Int,
    var name: String,
    var description: String,
    var image: String,
    var sequence: String,
    var items: List<Item>,
    @SerializedName("parent_id") var parentId: Int,
    @SerializedName("shop_id") var shopId: Int,
    @SerializedName("is_active") var isActive: Boolean
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so a subclass instance with the same id is never
        // equal.
        if (javaClass != other?.javaClass) return false
        other as Category
        return id == other.id
    }

    override fun hashCode(): Int {
        return id
    }
}
