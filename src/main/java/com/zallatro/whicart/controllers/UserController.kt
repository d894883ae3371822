/*
 * Keeps the signed-in user and token in memory and mirrors them in SharedPrefController under the
 * "user" and "token" keys. init restores them, and a session counts as logged in only when both
 * are set. Saving a user also tags Firebase Analytics with the user's phone, name and email.
 * Saving a token calls NotificationController.generateFcmToken. Logout clears the order, cart,
 * address and notification controllers before clearing its own state and calling
 * notifyAllListeners.
 */
package com.zallatro.whicart.controllers

import android.app.Dialog
import android.content.Context
import android.widget.Toast
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.zallatro.whicart.utils.Token
import com.zallatro.whicart.utils.User
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.dialogs.LoginDialog

object UserController: BaseController() {
    private const val USER_CONST = "user"
    private const val TOKEN_CONST = "token"

    var user: User? = null
    var token: Token? = null

    fun init() {
        loadUserInfoFromCache()
    }

    fun isLoggedIn(): Boolean {
        return !isNotLoggedIn()
    }

    fun isNotLoggedIn(): Boolean {
        return user == null || token == null
    }

    private fun clear() {
        user = null
        token = null

        SharedPrefController.remove(USER_CONST)
        SharedPrefController.remove(TOKEN_CONST)
    }

    private fun loadUserInfoFromCache() {
        val user = SharedPrefController.get(USER_CONST, User())
        // A cached user with id -1 is skipped, and so is a token whose access token is empty; the
        // fields then stay null and isLoggedIn returns false.
        if (user.id != -1)
            this.user = user

        val token = SharedPrefController.get(TOKEN_CONST, Token())
        if (token.accessToken != "")
            this.token = token
    }

    fun saveUserInfoToCache(user: User) {
        SharedPrefController.store(USER_CONST, user)

        setUserForCrashAnalytics(user)

        this.user = user
    }

    fun saveTokenInfoToCache(context: Context, token: Token) {
        SharedPrefController.store(TOKEN_CONST, token)

        this.token = token

        NotificationController.generateFcmToken()
    }

    /**
     * An existing session is logged out first, so the dialog opens with user and token both null;
     * this object is passed to the dialog.
     */
    fun login(activity: BaseActivity, follower: Dialog?) {
        if (isLoggedIn())
            logout(activity)

        LoginDialog(activity, this, follower).show()
    }

    /**
     * Returns false and changes nothing when no session exists, so logout(context) shows its toast
     * only when a session really ended.
     */
    fun logout(): Boolean {
        if (isNotLoggedIn())
            return false


        OrderController.clear()
        CartController.clear()

        AddressController.clear()
        NotificationController.clear()

        clear()

        notifyAllListeners()

        return true
    }

    fun logout(context: Context?): Boolean {
        return if (logout()) {
            Toast.makeText(context, "Logged out from your account", Toast.LENGTH_SHORT).show()

            true
        } else
            false
    }

    /**
     * The phone number becomes the Analytics user id, and the full name and email are stored as
     * user properties.
     */
    private fun setUserForCrashAnalytics(user: User) {
        Firebase.analytics.setUserId(user.phone)
        Firebase.analytics.setUserProperty("username", "${user.firstName} ${user.lastName}")
        Firebase.analytics.setUserProperty("email", user.email)
    }
}
