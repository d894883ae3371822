/*
 * Sets up the app process. On create it initializes SharedPrefController, then UserController,
 * then installs a crash handler. The handler prints the stack trace and passes the crash on to the
 * earlier default handler, or exits with status 2 if there was none.
 */
package com.zallatro.whicart.utils

import androidx.multidex.MultiDexApplication
import com.zallatro.whicart.controllers.SharedPrefController
import com.zallatro.whicart.controllers.UserController

class Whicart : MultiDexApplication() {

    private var oldHandler: Thread.UncaughtExceptionHandler? = null

    override fun onCreate() {
        super.onCreate()
        SharedPrefController.init(this)
        UserController.init()
        setGlobalHandler()
    }

    private fun setGlobalHandler() {
        // Captured before replacement so that crashes still reach whatever handler was installed
        // earlier.
        oldHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
            override fun uncaughtException(thread: Thread, e: Throwable) {
                e.printStackTrace()
                if (oldHandler != null)
                    oldHandler?.uncaughtException(thread, e)
                else
                    System.exit(2)
            }
        })
    }
}
