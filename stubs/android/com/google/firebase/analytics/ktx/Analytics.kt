// Stand-in for Firebase Analytics' Kotlin extensions (com.google.firebase.analytics.ktx), which are
// not served here: Firebase.analytics, FirebaseAnalytics.logEvent(name) { param(k, v) } and
// ParametersBuilder. Only what the app calls.
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val instance = FirebaseAnalytics()

/** The one FirebaseAnalytics of the process. */
val Firebase.analytics: FirebaseAnalytics
    get() = instance

/** Builds the event's parameters with [block] and logs the event. */
inline fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    val builder = ParametersBuilder()
    builder.block()
    logEvent(name, builder.bundle)
}

class ParametersBuilder {
    val bundle = Bundle()

    fun param(key: String, value: String) {
        bundle.putString(key, value)
    }
}
