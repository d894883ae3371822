// Stand-in for the views the Kotlin Android Extensions compiler plugin would generate for
// res/layout/activity_order.xml (kotlinx.android.synthetic.main.activity_order); the plugin cannot
// run with this toolchain. Only the views OrderActivity uses, each a findViewById of the same id.
package kotlinx.android.synthetic.main.activity_order

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zallatro.whicart.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)!!
val Activity.rvCartItems: RecyclerView get() = findViewById(R.id.rvCartItems)!!
val Activity.tvShopDetails: TextView get() = findViewById(R.id.tvShopDetails)!!
val Activity.tvDeliveryDetails: TextView get() = findViewById(R.id.tvDeliveryDetails)!!
val Activity.tvOffer: TextView get() = findViewById(R.id.tvOffer)!!
val Activity.tvDelivery: TextView get() = findViewById(R.id.tvDelivery)!!
val Activity.tvPayable: TextView get() = findViewById(R.id.tvPayable)!!
val Activity.tvOrderDetails: TextView get() = findViewById(R.id.tvOrderDetails)!!
val Activity.tvOrderPin: TextView get() = findViewById(R.id.tvOrderPin)!!
val Activity.tvDeliveryCrewMobile: TextView get() = findViewById(R.id.tvDeliveryCrewMobile)!!
val Activity.tvUPIPaymentDetails: TextView get() = findViewById(R.id.tvUPIPaymentDetails)!!
val Activity.layoutOffer: LinearLayout get() = findViewById(R.id.layoutOffer)!!
val Activity.layoutMap: LinearLayout get() = findViewById(R.id.layoutMap)!!
val Activity.llPaymentView: LinearLayout get() = findViewById(R.id.llPaymentView)!!
