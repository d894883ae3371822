/*
 * Gathers app-wide constants: intent extra keys, backend and socket endpoints, user messages,
 * request codes, API status strings, storage keys and timing limits.
 */
package com.zallatro.whicart.utils

object Const {

    object IntentParams {
        const val PRODUCT_ID = "product_id"
        const val ORDER_ID = "order_id"
        const val SHOP_ID = "shop_id"
        const val CATEGORY_ID = "category_id"
    }

    const val BACKEND_URL = "https://api.backend.example"
    /**
     * Built from BACKEND_URL, so changing that base also moves the API path.
     */
    const val BACKEND_API_URL = "${BACKEND_URL}/api_v1/"
    const val BACKEND_SOCKET_URL = "wss://socket.backend.example"
    /**
     * ImageUtil puts this value in front of backend image URLs.
     */
    const val GUMLET_URL = "https://assets.cdn.example/fetch/"

    object Msg {
        const val CONN_ERROR = "Sorry, unable to connect to server!"
        const val API_ERROR = "Sorry, error occurred in our server!"
    }

    object Req {
        const val GPS_PERMISSION = 1
        const val ENABLE_GPS_SETTINGS = 2
    }

    object Api {
        val STATUS_OK = "ok"
        val STATUS_ERROR = "err"
    }

    object Lit {
        const val USER = "user"
        const val TOKEN = "token"
    }

    /**
     * Expressed in milliseconds: 15 * 60 * 1000 = 900000.
     */
    const val DATA_CACHE_DURATION = 15 * 60 * 1000 // 15 minutes
    const val CITY_THRESHOLD_FOR_SEARCH = 5

    const val NOTIFICATION_DEVICE_TYPE = "android"
}
