/*
 * Shows a yes/no prompt with the given message. Each button first dismisses the dialog and then
 * runs its own callback, so exactly one callback runs per click.
 */
package com.zallatro.whicart.views.dialogs

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import com.zallatro.whicart.R
import com.zallatro.whicart.views.activities.BaseActivity

class ConfirmDialog(
    activity: BaseActivity,
    private val msg: String,
    val yes: () -> Unit,
    val no: () -> Unit
) : BaseDialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm)
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setupViews()
        setClickListeners()
    }

    private fun setupViews() {
        findViewById<TextView>(R.id.tvMessage).text = msg
    }

    private fun setClickListeners() {
        findViewById<TextView>(R.id.btYes).setOnClickListener {
            // The dialog is already dismissed when the callback runs.
            dismiss()
            yes.invoke()
        }

        findViewById<TextView>(R.id.btNo).setOnClickListener {
            dismiss()
            no.invoke()
        }
    }

}
