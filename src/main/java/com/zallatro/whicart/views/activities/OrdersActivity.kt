/*
 * Lists the user's orders. Each time the screen resumes it registers with OrderController and asks
 * it to refresh from the server. The result arrives later through dataChanged, which re-reads
 * OrderController.orders on the UI thread. It then toggles the empty message and hands the list to
 * the adapter. The listener is removed on pause, so updates made while the screen is hidden are
 * not applied until the next resume.
 */
package com.zallatro.whicart.views.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.OrderController
import com.zallatro.whicart.utils.Order
import kotlinx.android.synthetic.main.activity_orders.*

class OrdersActivity : BaseActivity(true), BaseController.Listener {

    private lateinit var mAdapter: OrdersAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        mAdapter = OrdersAdapter()
        rvOrdersList.adapter = mAdapter
    }

    override fun onResume() {
        super.onResume()
        OrderController.addListener(this, false)
        // This refresh is registered after the listener, so its completion reaches dataChanged.
        OrderController.refreshOrdersFromServer(this)
    }

    override fun onPause() {
        super.onPause()
        OrderController.removeListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun dataChanged(sender: BaseController, code: Int) {
        runOnUiThread {
            if (sender is OrderController) {
                val orders: List<Order> = OrderController.orders

                // An empty list shows the message, and the adapter still receives it so old rows
                // are replaced.
                if (orders.size <= 0) {
                    tvEmptyMessage.visibility = View.VISIBLE
                } else {
                    tvEmptyMessage.visibility = View.GONE
                }

                mAdapter.setOrders(orders)
            }

        }
    }


}
