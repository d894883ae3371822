// Stand-in for Firebase's Kotlin entry point (com.google.firebase.ktx.Firebase), which is not
// served here. Only the receiver of the extension properties the app uses (Firebase.analytics).
package com.google.firebase.ktx

object Firebase
