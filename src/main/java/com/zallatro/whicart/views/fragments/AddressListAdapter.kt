/*
 * Lists a cart fragment's saved addresses in a RecyclerView, followed by one extra tile for adding
 * a new address. The item count and the view types both come from the fragment's mAddressList, so
 * the position equal to the list size is the add tile and every lower position is an address card.
 * Address cards highlight the address that AddressController reports as selected, and a tap
 * selects that address. Deleting goes through a confirm dialog, and both the add and delete paths
 * go to login first when no user is logged in.
 */
package com.zallatro.whicart.views.fragments

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.AddressController
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.UserController
import com.zallatro.whicart.utils.Address
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.dialogs.AddressDialog
import com.zallatro.whicart.views.dialogs.ConfirmDialog

class AddressListAdapter(
    var mFragment: CartFragment,
    private val mActivity: BaseActivity
) : RecyclerView.Adapter<AddressListAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only the two holder kinds are ever created, so any holder that is not an
        // AddressViewHolder can be cast to AddressAddViewHolder.
        if (holder is AddressViewHolder) {
            val item = mFragment.mAddressList[position]
            holder.bind(item)
        } else {
            holder as AddressAddViewHolder
            holder.bind()
        }
    }

    // The last position holds the "add address" item (type 1); all others are addresses (type 2).
    override fun getItemViewType(position: Int): Int {
        return if (mFragment.mAddressList.size == position) 1 else 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // getItemViewType returns viewType 1 only for the trailing add tile, so every other value
        // inflates an address card.
        if (viewType == 1) {
            val view =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.fragment_cart_address_add,
                    parent,
                    false
                )
            return AddressAddViewHolder(view)
        }
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_cart_address, parent, false)
        return AddressViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The extra item is the add tile. An empty list gives a count of 1, which is only the
        // tile. Three addresses give 4, and position 3 is the tile.
        return mFragment.mAddressList.size + 1
    }

    /**
     * This common base lets the adapter hold both kinds of holder under one type parameter.
     */
    open class ViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView)

    inner class AddressAddViewHolder(private val mView: View) : ViewHolder(mView) {

        fun bind() {
            mView.setOnClickListener {
                if (UserController.isNotLoggedIn()) {
                    UserController.login(mActivity, AddressDialog(mActivity))
                } else {
                    AddressController.showAddAddressDialog(mActivity)
                }
            }
        }
    }

    inner class AddressViewHolder(val mView: View) : ViewHolder(mView) {

        fun bind(address: Address) {
            val id = address.id
            val selectedAddress = AddressController.selected()
            // The card turns green only when a selection exists and its id matches this address.
            // Otherwise it is set back to white, because a recycled view keeps the colour it had
            // before.
            if (selectedAddress != null && id == selectedAddress.id) {
                val cardView = mView.findViewById<CardView>(R.id.cvAddress)
                cardView?.setCardBackgroundColor(Color.parseColor("#60b244"))
            } else {
                val cardView = mView.findViewById<CardView>(R.id.cvAddress)
                cardView?.setCardBackgroundColor(Color.parseColor("#ffffff"))
            }

            val tvName = mView.findViewById<TextView>(R.id.tvName)
            tvName.text = address.name

            val tvAddressLine = mView.findViewById<TextView>(R.id.tvAddressLine)
            tvAddressLine.text = address.toString()

            val tvPhone = mView.findViewById<TextView>(R.id.tvPhone)
            tvPhone.text = "Mobile:" + address.phone

            mView.setOnClickListener {
                // A tap only updates the controller's selection. The highlight changes only when
                // this item is bound again.
                AddressController.setSelected(address)
            }
            // The delete button shows a glyph from the fontello.ttf asset, and its character comes
            // from R.string.trash.
            val typeface = Typeface.createFromAsset(mActivity.assets, "fontello.ttf")
            mView.findViewById<TextView>(R.id.btDelAddress).typeface = typeface
            mView.findViewById<TextView>(R.id.btDelAddress).text = mActivity.resources.getString(R.string.trash)
            mView.findViewById<TextView>(R.id.btDelAddress).setOnClickListener {
                val dialog = ConfirmDialog(mActivity, "Are you sure want to delete the address?", {
                        // The callback gets the activity from the context of the view it receives,
                        // and it does nothing when that context is not a BaseActivity.
                        val activity = (it.context as? BaseActivity) ?: return@ConfirmDialog
                        if (UserController.isNotLoggedIn()) {
                            UserController.login(activity, AddressDialog(activity))
                        } else {
                            // adapterPosition is read when the user confirms, not when the item is
                            // bound. That position, the list, and the id of the item at that
                            // position are all passed to deleteAddress.
                            AddressController.deleteAddress(adapterPosition, mFragment.mAddressList, mFragment.mAddressList[adapterPosition].id, activity, object : BaseController.TaskListener {
                                override fun onStarted() {
                                }

                                override fun onSuccess() {
                                }

                                // Only a failure gives the user feedback, a short toast. The start
                                // and success callbacks do nothing here.
                                override fun onFailed() {
                                    Toast.makeText(mView.context, "Address couldn't be deleted", Toast.LENGTH_SHORT).show()
                                }


                            })
                        }
                }, {

                })
                dialog.show()
            }
        }
    }

}
