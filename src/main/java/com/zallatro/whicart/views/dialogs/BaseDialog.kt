/*
 * Keeps dialogs from closing on an outside touch and records the started dialog as the activity's
 * open one. It lets a single-instance dialog show only while no dialog is showing, using one flag
 * shared by every instance.
 */
package com.zallatro.whicart.views.dialogs

import android.app.Dialog
import android.os.Bundle
import com.zallatro.whicart.views.activities.BaseActivity

open class BaseDialog(protected val mActivity: BaseActivity, private val mSingleInstance: Boolean = true) : Dialog(mActivity) {

    companion object {
        var mShowing = false
    }

    var mActivityClosed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(false)
    }

    override fun onStart() {
        super.onStart()
        mActivity.mOpenDialog = this
        synchronized(mShowing) {
            mShowing = true
        }
    }

    override fun onStop() {
        super.onStop()
        synchronized(mShowing) {
            mShowing = false
        }
        // Cleared only if the activity still points to this dialog and mActivityClosed is false.
        if (!mActivityClosed && mActivity.mOpenDialog == this) {
            mActivity.mOpenDialog = null
        }
    }

    override fun show() {
        if (mSingleInstance && mShowing) return
        super.show()
    }
}
