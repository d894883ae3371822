/*
 * Shows the items of one category in one shop, plus a bar with the cart total and line count. Both
 * ids come from intent extras, and if either is missing the screen closes before any views are set
 * up. While resumed it listens to CategoryController and CartController. A change from either
 * rebuilds the list and the totals.
 */
package com.zallatro.whicart.views.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.utils.amountFormat

/**
 * Passes false, so BaseActivity never closes this screen for lack of a login.
 */
class CategoryDetailActivity : BaseActivity(false), BaseController.Listener {

    private lateinit var mAdapter: ItemsAdapter
    private var mShopId = -1
    private var mCategoryId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mShopId = intent.getIntExtra("shop_id", -1)
        mCategoryId = intent.getIntExtra("category_id",-1)

        // -1 is the fallback for an absent extra, so a missing id ends the screen. The return
        // skips setupViews, which leaves mAdapter uninitialized.
        if(mCategoryId == -1 || mShopId == -1) {
            finish()
            return
        }

        setupViews()
        setUpListeners()
    }

    override fun onResume() {
        super.onResume()
        CategoryController.addListener(this, false)
        CartController.addListener(this, true)
    }

    override fun onPause() {
        super.onPause()
        CategoryController.removeListener(this)
        CartController.removeListener(this)
    }

    private fun setupViews() {
        mAdapter = ItemsAdapter()
        findViewById<RecyclerView>(R.id.rvItemsList).adapter = mAdapter
    }

    private fun setUpListeners() {
        findViewById<TextView>(R.id.btViewCart).setOnClickListener {
            // Sets MainActivity.mOpenFragment to CART before finishing this screen.
            MainActivity.mOpenFragment = MainActivity.CART
            finish()
        }
    }

    private fun setItemsList() {
        val category = CategoryController.getCategory(mCategoryId, mShopId)
        // If no category matches, nothing is updated and the list and totals keep their earlier
        // values.
        category?.let {
            mAdapter.setItems(it.items)
            val cart = CartController.getCart()
            // The offer is taken off before the delivery charge is worked out on the reduced
            // total. Example: a cart of 500 with an offer of 50 gives 450, and a charge of 30
            // makes 480. No cart counts as 0, and a null charge adds nothing.
            var total = cart?.totalPrice ?: 0.0f
            total -= CartController.getOfferAmount(this, total)
            total += CartController.getDeliveryCharge(this, total) ?: 0.0f
            findViewById<TextView>(R.id.tvTotalAmount).text = total.amountFormat(this)
            // Counts cart lines, not units: two lines of quantity 3 each show "2".
            findViewById<TextView>(R.id.tvCount).text = cart?.items?.size?.toString() ?: "0"
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Either sender triggers the same full rebuild, and the code argument is not examined.
     */
    override fun dataChanged(sender: BaseController, code: Int) {
        when(sender) {
        is CategoryController,is CartController ->
            setItemsList()
        }
    }
}
