/*
 * Wraps the app's default SharedPreferences with typed store and get overloads and serialises
 * other objects to JSON with Gson. init must run before any other call, because the preference
 * field is lateinit and access would otherwise throw. Every write is committed asynchronously with
 * apply.
 */
package com.zallatro.whicart.controllers

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.GsonBuilder

object SharedPrefController {
  private lateinit var preference: SharedPreferences

  fun init(context: Context) {
    preference = PreferenceManager.getDefaultSharedPreferences(context)
  }

  fun clearAll() {
    val editor = preference.edit()
    editor.clear()
    editor.apply()
  }

  fun store(key: String, value: String) {
    val editor = preference.edit()
    editor.putString(key, value)
    editor.apply()
  }

  operator fun get(key: String, default: String): String {
    return preference.getString(key, default)!!
  }

  fun store(key: String, value: Int) {
    val editor = preference.edit()
    editor.putInt(key, value)
    editor.apply()
  }

  operator fun get(key: String, default: Int): Int {
    return preference.getInt(key, default)
  }

  /**
   * Chosen only when the value is neither a String nor an Int; the object is stored under the key
   * as a JSON string.
   */
  fun store(key: String, value: Any) {
    val editor = preference.edit()
    editor.putString(key, GsonBuilder().create().toJson(value))
    editor.apply()
  }

  operator fun <T : Any> get(key: String, default: T): T {
    val json = preference.getString(key, "")
    // Falls back to the default when the stored JSON is missing or unreadable
    return try {
      // The target type is the runtime class of default, so generic type arguments are lost; a
      // stored list, for example, comes back with Gson's default element types.
      val parsed: T = GsonBuilder().create().fromJson(json, default.javaClass)
      parsed
    } catch (e: Exception) {
      default
    }
  }

  fun remove(key: String) {
    val editor = preference.edit()
    editor.remove(key)
    editor.apply()
  }
}
