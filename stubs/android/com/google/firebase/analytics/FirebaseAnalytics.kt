// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which talks to
// Google's servers and is not served here. Only the members the app calls; events are logged
// with android.util.Log and go nowhere else. Get it through Firebase.analytics.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {

    object Event {
        const val ADD_TO_CART = "add_to_cart"
        const val LOGIN = "login"
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val ITEM_CATEGORY = "item_category"
        const val CURRENCY = "currency"
        const val PRICE = "price"
        const val METHOD = "method"
        const val SUCCESS = "success"
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "logEvent $name $params")
    }

    fun setUserId(id: String?) {
        Log.i(TAG, "setUserId $id")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "setUserProperty $name=$value")
    }

    private companion object {
        const val TAG = "FirebaseAnalytics"
    }
}
