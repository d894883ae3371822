/*
 * Shows the force-update layout and keeps a process-wide flag true while the screen is visible,
 * setting it in onStart and clearing it in onStop.
 */
package com.zallatro.whicart.views.activities

import android.os.Bundle
import com.zallatro.whicart.R

/**
 * Replaces the app when the chain no longer supports this version.
 */
class ForceUpdateActivity : BaseActivity(false) {
    companion object {
        /**
         * Held in the companion, so all instances share one flag; the test base resets it to false
         * before each test.
         */
        var mShowing: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_update)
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
