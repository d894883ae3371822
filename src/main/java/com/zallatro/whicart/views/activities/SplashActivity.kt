/*
 * Startup screen. For a logged-in user it first starts the cart restore, then asks CityController
 * to choose a city and waits for ShopsController and CityController to report through dataChanged.
 * A shops success leads to MainActivity unless NoInternetActivity or ForceUpdateActivity is
 * showing. A shops or city load failure shows, after 500 ms, an indefinite snackbar whose RETRY
 * restarts city selection. The activity listens only between onStart and onStop, and stops
 * listening once loading succeeds.
 */
package com.zallatro.whicart.views.activities

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import com.google.android.material.snackbar.Snackbar
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.CityController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.controllers.UserController
import java.util.Timer
import java.util.TimerTask

class SplashActivity : BaseActivity(false), BaseController.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // A logged-in user's open cart on the server comes back once per app start
        if (UserController.isLoggedIn()) CartController.init(this)

        // City selection runs on a Timer thread with zero delay rather than inline in onCreate,
        // and is scheduled once per creation.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                chooseAndLoadCity()
            }
        }, 0)
    }

    override fun onStart() {
        super.onStart()
        // Registering here pairs with the removal in onStop, so codes are handled only while the
        // screen is started.
        ShopsController.addListener(this, true)
        CityController.addListener(this, true)
    }

    override fun onStop() {
        super.onStop()
        ShopsController.removeListener(this)
        CityController.removeListener(this)
    }

    private fun chooseAndLoadCity() {
        CityController.chooseCity(this)
    }

    private fun waitForChainLoading() {
        // After 500 ms the error snackbar is shown from the Timer's thread.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                handleErrorChainLoading()
            }
        }, 500)
    }

    private fun handleSuccessfulChainLoading() {
        // Listeners are dropped before moving on, so later shops or city codes no longer reach
        // this activity.
        ShopsController.removeListener(this)
        CityController.removeListener(this)

        // If either of those screens is up, the splash stays open and is not finished.
        if (!NoInternetActivity.mShowing && !ForceUpdateActivity.mShowing) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    private fun handleErrorChainLoading() {
        val snackBar = Snackbar.make(
            findViewById<RelativeLayout>(R.id.root),
            "Unable to load shop details",
            Snackbar.LENGTH_INDEFINITE
        )
        // Retry reruns the whole chain. The listeners are still registered, because failure never
        // removes them.
        snackBar.setAction("RETRY") {
            snackBar.dismiss()
            chooseAndLoadCity()
        }
        snackBar.show()
    }

    /**
     * ShopsController CODE_SHOPS_LOAD_FAILED leads to the error path, and any other shops code
     * counts as success. For CityController only CODE_CITY_LOAD_FAILED is handled; other codes are
     * ignored.
     */
    override fun dataChanged(sender: BaseController, code: Int) {
        if (sender is ShopsController) {
            if (code == ShopsController.CODE_SHOPS_LOAD_FAILED) waitForChainLoading()
            else handleSuccessfulChainLoading()
        }
        else if (sender is CityController) {
            // A city failure reaches the same delayed snackbar as a shops failure.
            if (code == CityController.CODE_CITY_LOAD_FAILED) waitForChainLoading()
        }
    }
}
