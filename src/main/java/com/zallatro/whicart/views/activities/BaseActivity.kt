/*
 * Base screen that finishes itself on resume when login is required and no user is logged in. It
 * hides a held dialog when the screen stops and shows it again when the screen starts. It sends
 * GPS permission and location-settings results to MyLocationController.
 */
package com.zallatro.whicart.views.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import com.zallatro.whicart.controllers.MyLocationController
import com.zallatro.whicart.controllers.UserController
import com.zallatro.whicart.utils.Const
import com.zallatro.whicart.views.dialogs.BaseDialog

open class BaseActivity(private val mLoginRequired: Boolean) : AppCompatActivity() {

    /**
     * Survives stop and start. onStop marks it closed and dismisses it, and onStart clears the
     * flag and shows it again.
     */
    var mOpenDialog: BaseDialog? = null

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so a logout made elsewhere closes this screen when the user
        // comes back to it.
        if(mLoginRequired) {
            if(UserController.isNotLoggedIn()) {
                finish()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        mOpenDialog?.let {
            it.mActivityClosed = false
            it.show()
        }
    }

    override fun onStop() {
        super.onStop()
        mOpenDialog?.let {
            it.mActivityClosed = true
            // The isShowing check keeps dismiss from being called on a dialog that is already
            // hidden.
            if(it.isShowing) it.dismiss()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty grantResults, as from a cancelled request, counts as a denial, and only the
        // first result is checked.
        if (requestCode == Const.Req.GPS_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MyLocationController.startLocationUpdates(this)
            } else {
                MyLocationController.notifyLocationDenied()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // ENABLE_GPS_SETTINGS restarts location updates only on RESULT_OK; any other result is
        // ignored.
        if(requestCode == Const.Req.ENABLE_GPS_SETTINGS && resultCode == Activity.RESULT_OK) {
            MyLocationController.startLocationUpdates(this)
        }
    }
}
