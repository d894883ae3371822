// Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging.RemoteMessage),
// which is not served here. Only the data payload; the host or a test builds one with the
// public constructor.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
