/*
 * Shows a retry screen and keeps mShowing true while it is visible. Retry clears the flag, starts
 * the splash activity again and closes this screen.
 */
package com.zallatro.whicart.views.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.zallatro.whicart.R

class NoInternetActivity : BaseActivity(false) {
    companion object {
        /**
         * Set in onStart and cleared in onStop or on retry, so it is true only while this screen
         * is visible.
         */
        var mShowing: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_internet)

        findViewById<TextView>(R.id.btRetry).setOnClickListener {
            mShowing = false
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        mShowing = true
    }

    override fun onStop() {
        super.onStop()
        mShowing = false
    }
}
