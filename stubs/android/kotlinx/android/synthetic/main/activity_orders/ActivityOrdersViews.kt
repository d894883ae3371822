// Stand-in for the views the Kotlin Android Extensions compiler plugin would generate for
// res/layout/activity_orders.xml (kotlinx.android.synthetic.main.activity_orders); the plugin
// cannot run with this toolchain. Only the views OrdersActivity uses, each a findViewById of the
// same id.
package kotlinx.android.synthetic.main.activity_orders

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zallatro.whicart.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)!!
val Activity.rvOrdersList: RecyclerView get() = findViewById(R.id.rvOrdersList)!!
val Activity.tvEmptyMessage: TextView get() = findViewById(R.id.tvEmptyMessage)!!
