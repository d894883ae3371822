/*
 * Runs a three-step phone login inside a dialog: a mobile panel, an OTP panel and a profile panel,
 * with exactly one of the three made visible by the change methods. sendOtp caches the user
 * returned by the server and records whether they are returning, and verifyOtp later reads that
 * cached user's id, so a successful send must come first. On verification the token is cached and
 * addresses and orders are refreshed; returning users then close the dialog, while others fill in
 * the profile, which updateUserInfo saves before closing. closeDialog is the one exit path, which
 * notifies the controller's listeners and then shows the optional follower dialog.
 */
package com.zallatro.whicart.views.dialogs

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.AddressController
import com.zallatro.whicart.controllers.OrderController
import com.zallatro.whicart.controllers.UserController
import com.zallatro.whicart.server.ApiCallback
import com.zallatro.whicart.server.ApiService
import com.zallatro.whicart.server.BaseResponseModel
import com.zallatro.whicart.server.OtpReqModel
import com.zallatro.whicart.server.OtpReqRespModel
import com.zallatro.whicart.server.OtpVerifyModel
import com.zallatro.whicart.server.OtpVerifyRespModel
import com.zallatro.whicart.server.UserResponseModel
import com.zallatro.whicart.utils.User
import com.zallatro.whicart.views.activities.BaseActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * mController is used only to notify its listeners on close, and mFollower, when not null, is
 * shown after this dialog is dismissed.
 */
class LoginDialog(activity: BaseActivity, private val mController: UserController, private val mFollower: Dialog?): BaseDialog(activity) {

    // Returning users skip the profile step after the OTP is verified
    private var mReturningUser: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_login)

        // Stretches the dialog window to the full screen width while its height follows the
        // visible panel.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        setClickListeners()
    }

    private fun setClickListeners() {
        // Checks run in order, so an empty field gets the first message; only the length is
        // checked, so for example "98765" (length 5) gets the second toast, while any 10
        // characters are sent.
        findViewById<TextView>(R.id.btSendOtp).setOnClickListener {
            val mobile = findViewById<TextInputEditText>(R.id.etPhone).text.toString()

            when {
                mobile.isEmpty() -> Toast.makeText(context, "Enter mobile number to proceed", Toast.LENGTH_SHORT).show()
                mobile.length != 10 -> Toast.makeText(context, "Please enter 10 digit mobile number", Toast.LENGTH_SHORT).show()
                else -> sendOtp(mobile)
            }
        }

        // Only emptiness is checked here, and the error is shown on the field itself rather than
        // as a toast.
        findViewById<TextView>(R.id.btVerify).setOnClickListener {
            val otp = findViewById<TextInputEditText>(R.id.etOtp).text.toString()

            if (otp.isEmpty()) {
                findViewById<TextInputEditText>(R.id.etOtp).error = "Enter OTP to proceed"
            }
            else
                verifyOtp(otp)
        }

        // Going back to the mobile panel keeps mReturningUser and the cached user from the last
        // send until the next successful sendOtp replaces them.
        findViewById<TextView>(R.id.btChangeMobile).setOnClickListener {
            changeToMobileView()
        }

        findViewById<TextView>(R.id.btUpdateUserInfo).setOnClickListener {
            // With no cached user the dialog closes without saving anything, which still notifies
            // listeners and shows the follower; the click already runs on the main thread, so the
            // close happens right away.
            val currentUser: User = UserController.user ?: run {
                mActivity.runOnUiThread {
                    closeDialog()
                }
                return@setOnClickListener
            }

            // Id, login email and phone come from the cached user; the form supplies only names,
            // date of birth and secondary email.
            val id = currentUser.id
            val email = currentUser.email
            val phone = currentUser.phone

            val firstName = findViewById<TextInputEditText>(R.id.etFirstName).text.toString()
            val lastName = findViewById<TextInputEditText>(R.id.etLastName).text.toString()
            val dob = findViewById<TextInputEditText>(R.id.etDob).text.toString()
            val secondaryEmail = findViewById<TextInputEditText>(R.id.etEmail).text.toString()

            val user = User(id, email, phone, firstName, lastName, dob, secondaryEmail)

            // Only the first failing field gets an error; a null last name passes because the safe
            // call yields null, not true, and the date of birth is not checked.
            when {
                user.firstName.isEmpty() -> findViewById<TextInputEditText>(R.id.etFirstName).error = "Enter your first name to proceed"
                user.lastName?.isEmpty() == true -> findViewById<TextInputEditText>(R.id.etLastName).error = "Enter your last name to proceed"
                user.secondaryEmail.isEmpty() -> findViewById<TextInputEditText>(R.id.etEmail).error = "Enter your email to proceed"
                else -> updateUserInfo(user)
            }
        }

        findViewById<TextView>(R.id.tvTermsAndConditions).setOnClickListener {
            // Opens the terms page through a VIEW intent, started from the dialog's context.
            val intent = Intent("android.intent.action.VIEW", Uri.parse("http://terms-and-condition.shop.example"))
            context.startActivity(intent)
        }
    }

    private fun sendOtp(mobile: String) {
        val otpReqModel = OtpReqModel(mobile)

        // The button is disabled while the request is in flight so it cannot be pressed again, and
        // both callbacks restore its label and enable it.
        findViewById<TextView>(R.id.btSendOtp).text = "Sending OTP..."
        findViewById<TextView>(R.id.btSendOtp).isEnabled = false

        // The request runs on the IO scheduler and the callback is delivered on the main thread,
        // where the views can be changed.
        ApiService.get(mActivity)?.sendOtp(otpReqModel)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
            object: ApiCallback() {
                override fun success(baseResponse: BaseResponseModel) {
                    val response = baseResponse as OtpReqRespModel

                    findViewById<TextView>(R.id.btSendOtp).text = "Send OTP"
                    findViewById<TextView>(R.id.btSendOtp).isEnabled = true

                    // Read later by verifyOtp's success callback to decide between closing and
                    // showing the profile panel.
                    mReturningUser = response.returningUser

                    // verifyOtp takes the user id from this cached user, so it must be stored
                    // before the OTP panel appears.
                    UserController.saveUserInfoToCache(response.data)

                    changeToOtpView()
                }

                override fun error(message: String) {
                    findViewById<TextView>(R.id.btSendOtp).text = "Send OTP"
                    findViewById<TextView>(R.id.btSendOtp).isEnabled = true

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    private fun verifyOtp(otp: String) {
        val otpVerifyModel = OtpVerifyModel(otp)

        findViewById<TextView>(R.id.btVerify).text = "Verifying OTP..."
        findViewById<TextView>(R.id.btVerify).isEnabled = false

        // The verify button is only reachable after sendOtp succeeded and cached a user, which
        // this non-null assertion depends on.
        val user = UserController.user!!

        val userId = user.id

        ApiService.get(mActivity)?.verifyOtp(userId, otpVerifyModel)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
            object: ApiCallback() {
                override fun success(baseResponse: BaseResponseModel) {
                    val response = baseResponse as OtpVerifyRespModel

                    findViewById<TextView>(R.id.btVerify).text = "Verify OTP"
                    findViewById<TextView>(R.id.btVerify).isEnabled = true

                    // The verified user and token replace what sendOtp cached; the refreshes below
                    // run only after the token is stored.
                    UserController.saveUserInfoToCache(response.data)
                    UserController.saveTokenInfoToCache(context, response.token)

                    AddressController.refreshAddressFromServer(mActivity)
                    OrderController.refreshOrdersFromServer(mActivity)

                    // Logs a login event with method "mobile" and success passed as the string
                    // "true"; the error path logs the same event with "false".
                    Firebase.analytics.logEvent(
                        FirebaseAnalytics.Event.LOGIN
                    ) {
                        param(FirebaseAnalytics.Param.METHOD, "mobile")
                        param(FirebaseAnalytics.Param.SUCCESS, true.toString())
                    }

                    Toast.makeText(mActivity, "Logged in successfully", Toast.LENGTH_SHORT).show()

                    // For example, a sendOtp response with returningUser true ends the flow here;
                    // false moves on to the profile panel.
                    if (mReturningUser)
                        closeDialog()
                    else
                        changeToUserInfo()
                }

                // A failed verification leaves the OTP panel showing, so the user can retry or
                // change the number.
                override fun error(message: String) {
                    findViewById<TextView>(R.id.btVerify).text = "Verify OTP"
                    findViewById<TextView>(R.id.btVerify).isEnabled = true

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

                    Firebase.analytics.logEvent(
                        FirebaseAnalytics.Event.LOGIN
                    ) {
                        param(FirebaseAnalytics.Param.METHOD, "mobile")
                        param(FirebaseAnalytics.Param.SUCCESS, false.toString())
                    }
                }
            }
        )
    }

    /**
     * Shares the button-disable pattern of the other requests; the server's returned user, not the
     * form values, is what gets cached.
     */
    internal fun updateUserInfo(user: User) {
        findViewById<TextView>(R.id.btUpdateUserInfo).text = "Saving..."
        findViewById<TextView>(R.id.btUpdateUserInfo).isEnabled = false

        ApiService.get(mActivity)?.updateUserInfo(user)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
            object: ApiCallback() {
                override fun success(baseResponse: BaseResponseModel) {
                    findViewById<TextView>(R.id.btUpdateUserInfo).text = "Save"
                    findViewById<TextView>(R.id.btUpdateUserInfo).isEnabled = true

                    val response = baseResponse as UserResponseModel

                    UserController.saveUserInfoToCache(response.data)

                    // Closing only after the cache update means listeners notified in closeDialog
                    // see the saved profile.
                    closeDialog()
                }

                override fun error(message: String) {
                    findViewById<TextView>(R.id.btUpdateUserInfo).text = "Save"
                    findViewById<TextView>(R.id.btUpdateUserInfo).isEnabled = true

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    /**
     * Listeners are notified and this dialog is dismissed before the follower dialog is shown, as
     * BaseDialog.show() refuses while another BaseDialog is showing.
     */
    internal fun closeDialog() {
        // Listeners run before dismiss, so they are notified while this dialog is still showing.
        mController.notifyAllListeners()

        dismiss()

        mFollower?.show()
    }

    /**
     * Each change method sets all three panels, so the order of earlier calls never leaves two
     * panels visible.
     */
    private fun changeToOtpView() {
        val llMobile: LinearLayout = findViewById(R.id.llMobile)
        llMobile.visibility = View.GONE

        val llUserInfo: LinearLayout = findViewById(R.id.llUserInfo)
        llUserInfo.visibility = View.GONE

        val llOtp: LinearLayout = findViewById(R.id.llOtp)
        llOtp.visibility = View.VISIBLE
    }

    private fun changeToUserInfo() {
        val llMobile: LinearLayout = findViewById(R.id.llMobile)
        llMobile.visibility = View.GONE

        val llUserInfo: LinearLayout = findViewById(R.id.llUserInfo)
        llUserInfo.visibility = View.VISIBLE

        val llOtp: LinearLayout = findViewById(R.id.llOtp)
        llOtp.visibility = View.GONE
    }

    /**
     * Hides the profile panel as well, since the mobile panel is the start of the flow.
     */
    private fun changeToMobileView() {
        val llMobile: LinearLayout = findViewById(R.id.llMobile)
        llMobile.visibility = View.VISIBLE

        val llUserInfo: LinearLayout = findViewById(R.id.llUserInfo)
        llUserInfo.visibility = View.GONE

        val llOtp: LinearLayout = findViewById(R.id.llOtp)
        llOtp.visibility = View.GONE
    }
}
