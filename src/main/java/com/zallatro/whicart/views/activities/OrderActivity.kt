/*
 * Shows a single order, chosen by the "order_id" Intent extra, and can follow its delivery live on
 * a map. While the screen is resumed it listens to OrderController, and every change it reports
 * rebuilds the views through setupViews. If the order is active and has delivery staff, setupViews
 * shows the map, requests it asynchronously and starts WebSocketController tracking. Later
 * WebSocketController changes move the camera and marker to the reported delivery location.
 * onPause removes both listeners and stops the socket, so tracking runs only while the screen is
 * visible.
 */
package com.zallatro.whicart.views.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.AddressController
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.OrderController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.controllers.WebSocketController
import com.zallatro.whicart.server.GPSLocation
import com.zallatro.whicart.utils.DateFormatUtil
import com.zallatro.whicart.utils.Order
import com.zallatro.whicart.utils.WhicartConst
import com.zallatro.whicart.utils.amountFormat
import kotlinx.android.synthetic.main.activity_order.*

class OrderActivity : BaseActivity(true), BaseController.Listener, OnMapReadyCallback {
    // -1 means no order was passed; onCreate closes the screen in that case.
    private var mOrderId = -1
    // Created once in onMapReady and then only repositioned by moveMapCamera.
    private var mMarker: Marker? = null
    // Assigned only in onMapReady, which is why dataChanged checks isInitialized before using it.
    private lateinit var mMap: GoogleMap
    // Filled by setupViews from ShopsController; when null, onMapReady falls back to the chain
    // default coordinates.
    private var mShopLat: Double? = null
    private var mShopLong: Double? = null
    private lateinit var mCartItemsAdapter: CartItemsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mOrderId = intent.getIntExtra("order_id", -1)

        // Returning here skips creating the adapter that setupViews writes to.
        if (mOrderId == -1) {
            finish()
            return
        }

        setUpCartItemsList()

        title = "ORDER# $mOrderId"
    }

    override fun onResume() {
        super.onResume()
        // Paired with removeListener in onPause; order updates arrive through dataChanged.
        OrderController.addListener(this, false)
    }

    override fun onPause() {
        super.onPause()
        OrderController.removeListener(this)
        // Ends any live tracking whenever the screen leaves the foreground.
        stopDeliveryTrack()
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

    private fun setUpCartItemsList() {
        mCartItemsAdapter = CartItemsAdapter()
        rvCartItems.adapter = mCartItemsAdapter
        rvCartItems.isNestedScrollingEnabled = false
    }

    // Registers this activity for socket updates and then starts the socket for the given staff
    // id; stopDeliveryTrack undoes both.
    private fun startDeliveryTrack(deliveryBoyId: Int) {
        WebSocketController.addListener(this, false)
        WebSocketController.start(deliveryBoyId)
    }

    private fun stopDeliveryTrack() {
        WebSocketController.removeListener(this)
        WebSocketController.stop()
    }

    // Runs on every OrderController change and does nothing if the order id is not found.
    private fun setupViews() {
        val order = OrderController.getOrder(mOrderId)
        order?.let { order ->
            tvShopDetails.text = order.shop.name

            val address = AddressController.getAddress(order.addressId)

            tvDeliveryDetails.text = "${address?.name}, ${address?.address_1}"

            val itemCount = order.cart.items.size
            val createdDate = DateFormatUtil.getDate(order.createdAt)
            val createdTime = DateFormatUtil.getTime(order.createdAt)
            val deliveredDate = DateFormatUtil.getDate(order.deliveryTime)
            val deliveredTime = DateFormatUtil.getTime(order.deliveryTime)
            val deliveryBoy = order.deliveryStaff
            // The last name is appended only when present, so first name A and last name B give "A
            // B". With no staff the name is empty, and the delivery clauses below are then left
            // out.
            var crewName = deliveryBoy?.firstName ?: ""
            val lastName = order.deliveryStaff?.lastName ?: ""
            if (lastName != "") {
                crewName += " $lastName"
            }
            val shopName = order.shop.name

            // The offer row is shown only when the offer amount is not exactly zero.
            if (order.cart.offerAmount != 0.0f) {
                tvOffer.text = amountFormat(order.cart.offerAmount, this)
                layoutOffer.visibility = View.VISIBLE
            } else {
                layoutOffer.visibility = View.GONE
            }

            tvDelivery.text = amountFormat(order.cart.deliveryCharges, this)
            tvPayable.text = amountFormat(order.cart.amountPayable, this)

            // Any status other than the four below leaves this empty, so the details text is
            // blank.
            var orderStatus = ""

            when (order.status) {
                "placed" -> {
                    orderStatus = "Your order with $itemCount items is placed at $createdDate, $createdTime in $shopName"
                    if (!"".equals(crewName)) {
                        orderStatus += " and will be delivered by $crewName shortly."
                    }
                }
                "processed" -> {
                    orderStatus = "Your order with $itemCount items placed at $createdDate, $createdTime is being processed at $shopName "
                    if (!"".equals(crewName)) {
                        orderStatus += " and will be delivered by $crewName shortly."
                    }
                }
                "dispatched" -> {
                    orderStatus = "Your order with $itemCount items placed at $createdDate, $createdTime in $shopName is on the way"
                    if (!"".equals(crewName)) {
                        orderStatus += " and will be delivered by $crewName shortly."
                    }
                }
                "delivered" -> {
                    orderStatus = "Your order with $itemCount items placed at $createdDate, $createdTime in $shopName is delivered at $deliveredDate, $deliveredTime"
                    if (!"".equals(crewName)) {
                        orderStatus += " by $crewName."
                    }
                }
            }

            tvOrderDetails.text = orderStatus
            mCartItemsAdapter.setData(order.cart.items)
            // Coordinates come from ShopsController, not from the order; an unknown shop leaves
            // both null.
            val shop = ShopsController.getShop(this, order.shop.id)
            mShopLat = shop?.lat
            mShopLong = shop?.long

            val deliveryUserId = order.deliveryStaff?.id

            // track the delivery
            if (OrderController.isActiveOrder(order) && deliveryUserId != null) {
                layoutMap.visibility = View.VISIBLE
                val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                // onMapReady runs later, and by then the shop coordinates set above are available
                // for the initial marker.
                mapFragment.getMapAsync(this)

                startDeliveryTrack(deliveryUserId)

                tvOrderPin.text = order.pin

                // The !! relies on the null check of deliveryUserId above, which implies
                // deliveryStaff is present.
                tvDeliveryCrewMobile.text = order.deliveryStaff!!.phone

                // The payment row appears only when the staff member has a UPI id.
                if (order.deliveryStaff!!.upiId != null) {

                    tvUPIPaymentDetails.text = order.deliveryStaff!!.upiId
                    tvUPIPaymentDetails.setOnClickListener { view ->
                        openUpiApp(view, order)
                    }

                    llPaymentView.visibility = View.VISIBLE
                } else {
                    llPaymentView.visibility = View.GONE
                }

                tvDeliveryCrewMobile.setOnClickListener {
                    // ACTION_DIAL only pre-fills the dialer and does not place the call itself.
                    val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + order.deliveryStaff!!.phone))
                    startActivity(callIntent)
                }
            } else {
                layoutMap.visibility = View.GONE
                stopDeliveryTrack()
            }
        }
    }

    private fun openUpiApp(view: View, order: Order) {
        val uri = Uri.parse("upi://pay").buildUpon()
                .appendQueryParameter("pa", order.deliveryStaff!!.upiId)
                .appendQueryParameter("pn", "${order.deliveryStaff!!.name()}-${order.shop.name}")
                .appendQueryParameter("tn", "showcart-ORDER-${order.id})")
                .appendQueryParameter("am", order.cart.amountPayable.toString())
                .appendQueryParameter("cu", "INR")
                .build()

        val upiPayIntent = Intent(Intent.ACTION_VIEW)
        upiPayIntent.data = uri

        val chooser = Intent.createChooser(upiPayIntent, "Pay with")

        // resolveActivity returns null when no installed app handles the link, and the user is
        // then told through a Snackbar.
        if (null != chooser.resolveActivity(packageManager)) {
            startActivityForResult(chooser, 1)
        } else {
            Snackbar.make(view, "No UPI app found, please install one to continue", Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        val uiSettings = mMap.uiSettings
        uiSettings.isZoomControlsEnabled = true

        val lat = mShopLat ?: WhicartConst.CHAIN_DEFAULT_LAT
        val long = mShopLong ?: WhicartConst.CHAIN_DEFAULT_LONG

        val gpsLocation = GPSLocation(lat, long, 0f, 0f)
        val icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_delivery_boy)
        // Guards against a second marker if the map callback fires again.
        if (mMarker == null) {
            mMarker = mMap.addMarker(MarkerOptions().position(LatLng(lat, long)).icon(icon).title("Delivery"))
        }

        // Uses the same moveMapCamera path as live updates, so the shop position and later
        // delivery positions are handled alike.
        moveMapCamera(gpsLocation)

    }

    // Moves the camera at once to a fixed zoom of 13 with the location's bearing and keeps the
    // marker on the same point.
    private fun moveMapCamera(location: GPSLocation) {
        val myPosition = LatLng(location.lat, location.long)
        val cameraPosition = CameraPosition.Builder().target(myPosition).bearing(location.bearing).zoom(13f).build()
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        mMarker?.position = myPosition
    }

    // Order changes rebuild the whole screen. Socket changes read the latest delivery location and
    // move the map on the UI thread, which map calls require.
    override fun dataChanged(sender: BaseController, code: Int) {
        if (sender is OrderController) {
            setupViews()
        } else if (sender is WebSocketController) {
            WebSocketController.mDeliveryLocation?.let {
                runOnUiThread {
                    // Until onMapReady there is no map to move; it starts at the shop.
                    if (::mMap.isInitialized) moveMapCamera(it)
                }
            }
        }
    }
}
