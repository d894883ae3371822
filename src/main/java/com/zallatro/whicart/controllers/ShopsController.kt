/*
 * Caches, per city, the shop chain loaded from ApiService and the shop the user picked in it, and
 * answers banner, shop-list, delivery-fee and contact queries from that cache. Reads for the
 * current city go through getChainData, which starts loadChainDetails when nothing fresh is
 * cached. loadChainDetails first stores a placeholder with a null chain, so later reads find an
 * entry instead of firing more requests. A successful response replaces the placeholder through
 * updateChainDetails and then runs the minimum-version check, while an error drops the placeholder
 * again. Changes are announced by passing one of the CODE_ constants to notifyAllListeners.
 */
package com.zallatro.whicart.controllers

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import com.zallatro.whicart.data.ActionCallback
import com.zallatro.whicart.server.ApiCallback
import com.zallatro.whicart.server.ApiService
import com.zallatro.whicart.server.BaseResponseModel
import com.zallatro.whicart.server.ChainResponseModel
import com.zallatro.whicart.utils.ActionBanner
import com.zallatro.whicart.utils.Chain
import com.zallatro.whicart.utils.Const
import com.zallatro.whicart.utils.Shop
import com.zallatro.whicart.utils.ShopType
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.activities.ForceUpdateActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Date

object ShopsController: BaseController() {
    /**
     * Codes passed to notifyAllListeners for, in order: shop type changed, selected shop changed,
     * chain loaded, and chain load failed.
     */
    const val CODE_SHOP_TYPE = 1
    const val CODE_SELECT_SHOP = 2
    const val CODE_SHOPS_LOAD_SUCCESS = 3
    const val CODE_SHOPS_LOAD_FAILED = 4


    /**
     * date is when the entry was created and drives expiry in getChainDataRaw. chain is null while
     * a request is in flight. selectedShop is the only mutable part: setSelected writes it and
     * updateChainDetails carries it over.
     */
    data class CityChainData(val date: Date, val chain: Chain?, var selectedShop: Shop? = null)

    /**
     * Keyed by city id, so switching cities keeps each city's chain and selection until that entry
     * expires.
     */
    private val mCityChains: MutableMap<Int, CityChainData> = mutableMapOf()
    /**
     * Not per city: one shop type filter applies whichever city is selected.
     */
    private var mSelectedShopType: ShopType? = null

    /**
     * Starts a load for the currently selected city; nothing happens when no city is selected or
     * ApiService.get returns null.
     */
    fun init(activity: BaseActivity, callback: ActionCallback<Chain>) {
        loadChainDetails(activity)
    }

    /**
     * A fresh entry stays visible while the new request runs, because updateChainDetails ignores a
     * null chain when a fresh entry is present.
     */
    fun refreshChainDetails(activity: BaseActivity) {
        loadChainDetails(activity)
    }

    fun getChain(context: Context): Chain? {
        return getChainData(context)?.chain
    }

    fun getChainData(context: Context): CityChainData? {
        val city = CityController.selectedCity ?: return null

        return getChainData(context, city.id)
    }

    /**
     * Returns null when nothing is cached and when the entry has expired, and in either case
     * starts a reload. A fresh placeholder is returned as is, so callers must still handle a null
     * chain.
     */
    fun getChainData(context: Context, cityId: Int): CityChainData? {
        val chainData = getChainDataRaw(cityId)
        if (chainData == null) {
            loadChainDetails(context)

            return null
        }

        return chainData
    }

    /**
     * Entries older than DATA_CACHE_DURATION (15 minutes) count as absent. A fresh placeholder with
     * a null chain is still returned.
     */
    fun getChainDataRaw(cityId: Int): CityChainData? {
        val chainData = mCityChains[cityId]
        // Cached chain data expires after 15 minutes
        if (chainData == null || Date().time - chainData.date.time > Const.DATA_CACHE_DURATION) {
            return null
        }

        return chainData
    }

    fun getSelected(context: Context): Shop? {
        return getChainData(context)?.selectedShop
    }

    /**
     * Compares by shop id, so passing another instance of the already selected shop stores nothing
     * and sends no CODE_SELECT_SHOP. Passing null while a shop is selected counts as a change.
     */
    fun setSelected(activity: BaseActivity, shop: Shop?) {
        val chainData = getChainData(activity)
        val prev = chainData?.selectedShop

        val prevShop = prev?.id
        val nextShop = shop?.id

        if (prevShop != nextShop) {
            chainData?.selectedShop = shop

            notifyAllListeners(CODE_SELECT_SHOP)
        }
    }

    fun getSelectedType(): ShopType? {
        return mSelectedShopType
    }

    fun setSelectedType(shopType: ShopType) {
        mSelectedShopType = shopType

        notifyAllListeners(CODE_SHOP_TYPE)
    }

    fun loadChainDetails(context: Context) {
        val city = CityController.selectedCity ?: return

        val apiService = ApiService.get(context) ?: return

        // Stores a null-chain placeholder before the request, so getChainData calls made meanwhile
        // find an entry and do not start duplicate loads. An already fresh entry is left
        // untouched.
        updateChainDetails(city.id, null)
        // A city id of -1 is sent as null instead of as an id.
        apiService.getChainDetails(if (city.id != -1) city.id else null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback() {
                override fun success(baseResponse: BaseResponseModel) {
                    // The cast throws ClassCastException if the response is any other subtype.
                    baseResponse as ChainResponseModel

                    updateChainDetails(city.id, baseResponse.data)

                    // Runs after the update, so isSupportedAppVersion reads the newly loaded
                    // chain's leastSupportVersion.
                    checkMinAppVersion(context)
                }

                override fun error(message: String) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

                    // Removes the entry only if it is still a placeholder, so a chain loaded
                    // earlier survives a failed refresh.
                    removeChainDetailsIfEmpty(city.id)
                }
            })
    }

    /**
     * A null chain only creates a placeholder when no fresh entry exists. With a real chain, the
     * previous selection is kept if indexOf (Shop equality) finds it in the new list. Otherwise a
     * chain with exactly one shop gets that shop selected. For example, a previous shop missing
     * from a new three-shop list leaves nothing selected. Each stored entry takes the current
     * time, which restarts its cache period.
     */
    internal fun updateChainDetails(cityId: Int, chain: Chain?) {
        val prevChainData = getChainDataRaw(cityId)
        if (chain == null && prevChainData != null)
            return

        val chainData = CityChainData(java.util.Date(), chain)

        if (chain != null) {
            val prevSelected = prevChainData?.selectedShop

            val shopIndex = chain.shops.indexOf(prevSelected)

            if (prevSelected != null && shopIndex != -1) {
                // Takes the instance from the new list, so the selection carries the refreshed
                // fields.
                chainData.selectedShop = chain.shops[shopIndex]
            } else if (chain.shops.size == 1) {
                chainData.selectedShop = chain.shops.firstOrNull()
            }
        }

        mCityChains[cityId] = chainData

        // Placeholder writes do not notify listeners.
        if (chain != null)
            notifyAllListeners(CODE_SHOPS_LOAD_SUCCESS)
    }

    internal fun removeChainDetailsIfEmpty(cityId: Int) {
        val chainData = mCityChains[cityId]
        if (chainData != null && chainData.chain == null) {
            mCityChains.remove(cityId)

            notifyAllListeners(CODE_SHOPS_LOAD_FAILED)
        }
    }

    private fun isSupportedAppVersion(context: Context): Boolean {
        // Starting at Int.MAX_VALUE means a failed package lookup counts as supported, as does a
        // missing chain. On API 28 and later, longVersionCode is truncated with toInt.
        var versionCode: Int = Int.MAX_VALUE

        try {
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            versionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toInt() else packageInfo.versionCode
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        val chain = getChain(context)

        return chain == null || chain.leastSupportVersion <= versionCode
    }

    internal fun checkMinAppVersion(context: Context) {
        if (!isSupportedAppVersion(context)) {
            val intent = Intent(context, ForceUpdateActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
            // Together they discard the existing task, so the user cannot navigate back past the
            // update screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    fun getBanners(activity: BaseActivity): List<ActionBanner> {
        val selected = getSelected(activity)

        // A selected shop shows only its own banners, even when that list is empty or null;
        // chain-level banners appear only when no shop is selected.
        return if (selected != null) selected.actionBanners ?: emptyList() else getChainBanners(activity)
    }

    fun getAllBanners(activity: BaseActivity): List<ActionBanner> {
        val chain = getChain(activity) ?: return emptyList()

        val banners = mutableListOf<ActionBanner>()
        chain.shops.forEach { shop -> banners.addAll(shop.actionBanners ?: emptyList()) }

        // Chain banners come first, followed by each shop's banners in shop order.
        return getChainBanners(activity) + banners
    }

    fun getChainBanners(activity: BaseActivity): List<ActionBanner> {
        return getChain(activity)?.actionBanners ?: emptyList()
    }

    fun getSelectedTypeShops(activity: BaseActivity): List<Shop> {
        val chain = getChain(activity) ?: return emptyList()

        val shopType = getSelectedType()

        // Shops whose types list is null never match.
        return chain.shops.filter { shop -> shop.types?.any { type -> type == shopType } ?: false }
    }

    fun getShops(activity: BaseActivity): List<Shop> {
        val chain = getChain(activity) ?: return emptyList()

        return chain.shops
    }

    fun isMultipleShopAvailable(activity: BaseActivity): Boolean {
        val chain = getChain(activity) ?: return false

        return chain.shops.size > 1
    }

    fun getShop(activity: BaseActivity, shopId: Int): Shop? {
        val chain = getChain(activity) ?: return null

        return chain.shops.firstOrNull { shop -> shop.id == shopId }
    }

    /**
     * The shop value overrides the chain value, which overrides 0. For example, chain threshold
     * 500 with shop threshold null gives 500, and shop threshold 300 gives 300.
     */
    fun getDeliveryThreshold(activity: BaseActivity): Float {
        var deliveryThreshold = 0F

        getChain(activity)?.let { chain -> deliveryThreshold = chain.deliveryThreshold ?: 0F }

        getSelected(activity)?.let { shop -> deliveryThreshold = shop.deliveryThreshold ?: deliveryThreshold }

        return deliveryThreshold
    }

    fun getDeliveryBaseCharge(activity: BaseActivity): Float? {
        var deliveryCharge = 0F

        getChain(activity)?.let { chain -> deliveryCharge = chain.deliveryCharge ?: 0F }

        getSelected(activity)?.let { shop -> deliveryCharge = shop.deliveryCharge ?: deliveryCharge }

        return deliveryCharge
    }

    /**
     * Same override order as the threshold, but the result stays null when neither chain nor shop
     * defines it; getDeliveryPerKmCharge works the same way.
     */
    fun getDeliveryBaseKm(activity: BaseActivity): Float? {
        var deliveryCharge: Float? = null

        getChain(activity)?.let { chain -> deliveryCharge = chain.deliveryBaseKm }

        getSelected(activity)?.let { shop -> deliveryCharge = shop.deliveryBaseKm ?: deliveryCharge }

        return deliveryCharge
    }

    fun getDeliveryPerKmCharge(activity: BaseActivity): Float? {
        var deliveryPerKm: Float? = null

        getChain(activity)?.let { chain -> deliveryPerKm = chain.deliveryPerKm }

        getSelected(activity)?.let { shop -> deliveryPerKm = shop.deliveryPerKm ?: deliveryPerKm }

        return deliveryPerKm
    }

    fun getCustomerCareNumber(activity: BaseActivity): String {
        val shopNumber = getSelected(activity)?.customerCareNumber
        val cityNumber = CityController.selectedCity?.customerCareNumber
        val chainNumber = getChain(activity)?.customerCareNumber

        // The first non-empty number wins, in the order shop, city, chain, then the built-in
        // default.
        return if (!shopNumber.isNullOrEmpty()) shopNumber else if (!cityNumber.isNullOrEmpty()) cityNumber else if (!chainNumber.isNullOrEmpty()) chainNumber else "+915550100000"
    }

    fun isOpened(activity: BaseActivity): Boolean {
        // Treated as open when no chain is loaded.
        return getChain(activity)?.isOpen ?: true
    }
}
