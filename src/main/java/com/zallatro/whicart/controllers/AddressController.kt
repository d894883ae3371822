/*
 * Keeps the logged-in user's addresses and the selected one in memory and keeps them in step with
 * the server. Load, add and delete requests run on the io scheduler and deliver results on the
 * main thread. There they replace or extend mAddressList, adjust mSelected and call
 * notifyAllListeners, so registered listeners receive dataChanged with CODE_DEFAULT. Each server
 * call and the add dialog return silently when no user is logged in, and errors are shown as a
 * short Toast.
 */
package com.zallatro.whicart.controllers

import android.widget.Toast
import com.zallatro.whicart.server.AddressListResponseModel
import com.zallatro.whicart.server.AddressResponseModel
import com.zallatro.whicart.server.ApiCallback
import com.zallatro.whicart.server.ApiService
import com.zallatro.whicart.server.BaseResponseModel
import com.zallatro.whicart.utils.Address
import com.zallatro.whicart.utils.DistanceUtils
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.dialogs.AddressDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

object AddressController: BaseController() {

    /**
     * The current selection is moved to the first address whenever a loaded list no longer
     * contains it, and is null while that list is empty.
     */
    private var mSelected: Address? = null
    private var mAddressList = mutableListOf<Address>()

    val addressList: List<Address>
        get() {
            // Returns the internal list itself, not a copy, so it also reflects later in-place
            // inserts.
            return mAddressList
        }

    fun refreshAddressFromServer(activity: BaseActivity) {
        loadAddressFromServer(activity)
    }

    fun selected() = mSelected

    fun showAddAddressDialog(activity: BaseActivity) {
        if (UserController.isNotLoggedIn()) return
        val dialog = AddressDialog(activity)
        dialog.show()
    }

    fun clear() {
        // Only the list is replaced: mSelected keeps its value and listeners are not notified.
        mAddressList = mutableListOf()
    }

    /**
     * Load the user's address from server and save in mAddressList
     */
    private fun loadAddressFromServer(activity: BaseActivity) {
        if (UserController.isNotLoggedIn()) return

        val service = ApiService.get(activity)
        service?.getAddress()
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                object : ApiCallback() {
                    override fun success(baseResponse: BaseResponseModel) {
                        // The cast assumes getAddress answers with an AddressListResponseModel,
                        // whose data replaces the whole list.
                        val result = (baseResponse as AddressListResponseModel).data
                        updateAddressList(result)
                    }

                    override fun error(message: String) {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                    }
                }
            )
    }

    /**
     * Add new address to server and save in mAddressList
     */
    fun addAddress(activity: BaseActivity, address: Address, listener: TaskListener) {
        if (UserController.isNotLoggedIn()) return

        listener.onStarted()
        val service = ApiService.get(activity)
        service?.addAddress(address)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                object : ApiCallback() {
                    override fun success(baseResponse: BaseResponseModel) {
                        // The address returned by the server goes to the single-address overload,
                        // which puts it at the front and selects it.
                        val result = (baseResponse as AddressResponseModel).data
                        updateAddressList(result)
                        listener.onSuccess()
                    }

                    override fun error(message: String) {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                        listener.onFailed()
                    }
                }
            )
    }

    /**
     * Delete the address from server
     *
     * @param addressId id of the address to delete
     */
    fun deleteAddress(deletedAddPos: Int, addressList: MutableList<Address> ,addressId: Int, activity: BaseActivity, listener: TaskListener) {
        if (UserController.isNotLoggedIn()) return

        val service = ApiService.get(activity)
        service?.deleteAddress(addressId)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                object : Action {
                    override fun run() { // On delete success
                        // Removes by position from the caller's list, not from mAddressList, so
                        // deletedAddPos must index addressList. The edited list then replaces the
                        // stored one as a copy.
                        addressList.removeAt(deletedAddPos)
                        AddressController.updateAddressList(addressList)
                        listener.onSuccess()
                    }
                },
                object : Consumer<Throwable> {
                    override fun accept(t: Throwable) {
                        Toast.makeText(activity, t.message, Toast.LENGTH_SHORT).show()
                        listener.onFailed()
                    }
                }
            )
    }

    private fun updateAddressList(addressList: List<Address>) {
        mAddressList = addressList.toMutableList()
        if (mSelected != null) {
            // For example, with A selected and a new list [B, C], A is not contained, so the
            // selection moves to B. With an empty list it becomes null.
            if (!mAddressList.contains(mSelected!!))
                mSelected = mAddressList.firstOrNull()
        }
        else
            mSelected = mAddressList.firstOrNull()

        notifyAllListeners()
    }

    private fun updateAddressList(address: Address) {
        // Index 0 makes the newest address the first entry of addressList.
        mAddressList.add(0, address)
        mSelected = address
        notifyAllListeners()
    }

    fun getAddress(addressId: Int): Address? {
        // A linear scan returns the first address with a matching id, or null when none matches.
        for (address in mAddressList) {
            if (address.id == addressId) return address
        }
        return null
    }

    /**
     * Get the distance from the selected shop to the [selected] address
     *
     * <><> Note <><>
     * This reference [ShopsController.getSelected] .long and .lat and [selected] .lng and .lat
     *
     * @return distance between 2 coordinates, or null if any coordinate is missing
     */
    fun getDistanceToSelectedShop(activity: BaseActivity): Double? {
        val selectedShop = ShopsController.getSelected(activity)

        // Validate that the coordinates of shop and address are not null
        val validator = listOf(selectedShop?.long, selectedShop?.lat, mSelected?.lng, mSelected?.lat)
        // A missing shop or address coordinate, or no selected shop or address, returns null
        // before the non-null assertions below run.
        if (validator.contains(null)) return null

        // The shop's latitude and longitude are passed first, then the address latitude and its
        // lng field.
        return DistanceUtils.getDistanceBetween(
            selectedShop!!.lat!!,
            selectedShop.long!!,
            mSelected!!.lat!!,
            mSelected!!.lng!!
        )
    }

    fun setSelected(address: Address) {
        // Sets the selection without checking that the address is in mAddressList.
        mSelected = address
        notifyAllListeners()
    }

}
