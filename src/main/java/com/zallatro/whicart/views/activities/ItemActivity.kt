/*
 * Shows one shop item, picked by the product, category and shop ids in the launching intent, and
 * lets the user add it to or reduce it in the cart. The activity registers with CategoryController
 * and CartController while resumed, and fills its views only from dataChanged. A category change
 * redraws both the item and its cart count, while a cart change redraws only the count. Each
 * redraw looks the item up again through CategoryController.getItem with the same three ids, and
 * the cart quantity comes from CartController.getCartItem. Tapping the cart count opens
 * MainActivity on its cart screen.
 */
package com.zallatro.whicart.views.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.facebook.shimmer.ShimmerFrameLayout
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.CartController
import com.zallatro.whicart.controllers.CategoryController
import com.zallatro.whicart.utils.CustomImageLoader
import com.zallatro.whicart.utils.ImageUtil
import com.zallatro.whicart.utils.amountFormat
import com.zallatro.whicart.utils.qtyFormat

class ItemActivity : BaseActivity(false), BaseController.Listener {

    /**
     * The three ids use -1 as the value for a missing intent extra, which is also the default
     * given to getIntExtra.
     */
    private var mItemId = -1
    private var mCategoryId = -1
    private var mShopId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mItemId = intent.getIntExtra("product_id", -1)
        mCategoryId = intent.getIntExtra("category_id", -1)
        mShopId = intent.getIntExtra("shop_id", -1)
        // All three ids must be present; for example, product 12 with shop 3 but no category_id
        // leaves mCategoryId at -1 and closes the activity.
        if (mItemId != -1 && mShopId != -1 && mCategoryId != -1) {
            title = "ITEM# $mItemId"
            setListeners()
        } else {
            finish()
        }

    }

    override fun onResume() {
        super.onResume()
        // Listeners are added here and removed in onPause, so updates reach this screen only while
        // it is in the foreground. The differing second arguments are passed through to each
        // controller unchanged.
        CategoryController.addListener(this, false)
        CartController.addListener(this, true)
    }

    override fun onPause() {
        super.onPause()
        CategoryController.removeListener(this)
        CartController.removeListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private fun setListeners() {
        findViewById<TextView>(R.id.btAddCart).setOnClickListener {
            // The item is looked up again on every click rather than cached, and a click does
            // nothing while the lookup returns null.
            val item = CategoryController.getItem(mItemId, mCategoryId, mShopId)
            item?.let { CartController.addToCart(this@ItemActivity, it) }
        }

        findViewById<TextView>(R.id.btReduceCart).setOnClickListener {
            val item = CategoryController.getItem(mItemId, mCategoryId, mShopId)
            item?.let { CartController.reduceFromCart(it) }
        }

        findViewById<LinearLayout>(R.id.layoutCartCount).setOnClickListener {
            // Open MainActivity on its cart fragment
            MainActivity.mOpenFragment = MainActivity.CART
            Intent(this@ItemActivity, MainActivity::class.java).apply {
                this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(this);
            }
        }
    }

    /**
     * This runs only from dataChanged, so the details stay empty until CategoryController reports
     * a change.
     */
    private fun setupItemDetails() {
        val item = CategoryController.getItem(mItemId, mCategoryId, mShopId)
        // A null item means the data is not ready yet, so the shimmer placeholder keeps animating
        // and nothing else is filled in.
        if (item == null) {
            findViewById<ShimmerFrameLayout>(R.id.shimmerView).startShimmer()
            return
        } else {
            findViewById<ShimmerFrameLayout>(R.id.shimmerView).stopShimmer()
            findViewById<ShimmerFrameLayout>(R.id.shimmerView).hideShimmer()
        }
        this.title = item.name
        findViewById<TextView>(R.id.tvItemName).text = item.name
        findViewById<AppCompatTextView>(R.id.tvItemDesc).text = item.description
        findViewById<AppCompatTextView>(R.id.tvPrice).text =
            amountFormat(item.price, this)
        // Both null and false for isVeg show the non-veg icon here.
        if (item.isVeg == true)
            findViewById<AppCompatImageView>(R.id.ivVeg).setImageResource(R.drawable.circle_veg)
        else
            findViewById<AppCompatImageView>(R.id.ivVeg).setImageResource(R.drawable.circle_non_veg)
        if (item.isAvailableForSales) {
            findViewById<AppCompatTextView>(R.id.tvSoldOut).visibility = View.GONE
        } else {
            findViewById<AppCompatTextView>(R.id.tvSoldOut).visibility = View.VISIBLE
        }

        // The discount is MRP minus price. For example, an MRP of 120 and a price of 100 show 20,
        // while an MRP equal to the price hides the discount row.
        val discount = item.mrp - item.price
        if (discount > 0) {
            findViewById<LinearLayout>(R.id.layoutDiscount).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tvDiscount).text = discount.toString()
        } else {
            findViewById<LinearLayout>(R.id.layoutDiscount).visibility = View.GONE
        }
        var imageUrl: String = ImageUtil.getImageUrl(item.image);
        CustomImageLoader.with(findViewById<AppCompatImageView>(R.id.ivItemPhoto).context)
            .let {
                // Only Lollipop and later get the default photo as placeholder and error image;
                // older versions load the URL without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    it.load(imageUrl)
                        .placeholder(R.drawable.ic_photo_default)
                        .error(R.drawable.ic_photo_default)
                } else {
                    it.load(imageUrl)
                }
            }
            .into(findViewById<AppCompatImageView>(R.id.ivItemPhoto))
    }

    private fun setupCartDetails() {
        val item = CategoryController.getItem(mItemId, mCategoryId, mShopId)
        item?.let {
            // An item missing from the cart counts as 0, which shows the "not in cart" text and
            // hides the reduce button.
            var qty: Float = CartController.getCartItem(it)?.quantity ?: 0f
            if (qty > 0) {
                findViewById<AppCompatTextView>(R.id.tvCartCount).text =
                    qtyFormat(qty) + " units in cart"
                findViewById<TextView>(R.id.btReduceCart).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatTextView>(R.id.tvCartCount).text = "Item not in cart"
                findViewById<TextView>(R.id.btReduceCart).visibility = View.GONE
            }
        }
    }

    /**
     * A CategoryController change can replace the item itself, so both parts are redrawn. A
     * CartController change affects only the quantity.
     */
    override fun dataChanged(sender: BaseController, code: Int) {
        if (sender is CategoryController) {
            setupItemDetails()
            setupCartDetails()
        } else if (sender is CartController) {
            setupCartDetails()
        }


    }
}
