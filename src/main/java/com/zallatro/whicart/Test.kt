/*
 * Defines an entry point that only builds an empty map and discards it.
 */
package com.zallatro.whicart

fun main() {
    emptyMap<String, Int>()
}
