/*
 * Declares the shop's REST endpoints as Retrofit methods that return RxJava Observables, or a
 * Completable for the delete, and serves one lazily built implementation through get. Every
 * request passes an OkHttp interceptor that copies the current UserController.token, when there is
 * one, into five headers. Callers therefore never pass the session themselves, and a login or
 * logout takes effect on the next call. Gson parses bodies using DATE_FORMAT for dates. get checks
 * connectivity first; when offline it opens NoInternetActivity and returns null, so every caller
 * has to handle a null service.
 */
package com.zallatro.whicart.server

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.google.gson.GsonBuilder
import com.zallatro.whicart.controllers.UserController
import com.zallatro.whicart.utils.Address
import com.zallatro.whicart.utils.Const
import com.zallatro.whicart.utils.User
import com.zallatro.whicart.views.activities.NoInternetActivity
import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The shop's REST API. The base URL is Const.BACKEND_API_URL unless the system property
 * "whicart.api.url" points elsewhere.
 */
interface ApiService {
    @GET("cities")
    fun getCities(): Observable<CityListResponseModel>

    @GET("chain")
    fun getChainDetails(@Query("city_id") cityId: Int?): Observable<ChainResponseModel>

    @GET("shops/{shop_id}/categories")
    fun getCategories(@Path("shop_id") shopId: Int): Observable<CategoriesResponseModel>

    @GET("products/search")
    fun searchProducts(@Query("key") key: String): Observable<SearchResponseModel>

    @GET("carts")
    fun getCartDetails(): Observable<CartsResponseModel>

    @POST("carts")
    fun createCart(@Body cart: CartCreateReqModel): Observable<CartResponseModel>

    @GET("addresses")
    fun getAddress(): Observable<AddressListResponseModel>

    @POST("addresses")
    fun addAddress(@Body address: Address): Observable<AddressResponseModel>

    /**
     * Completable because success carries no body to parse; only completion or an error reaches
     * the subscriber.
     */
    @DELETE("addresses/{id}")
    fun deleteAddress(@Path("id") id: Int): Completable

    @GET("orders")
    fun getOrders(): Observable<OrdersResponseModel>

    @POST("orders")
    fun placeOrder(@Body order: OrderReqModel): Observable<BaseResponseModel>

    @POST("users/send_otp")
    fun sendOtp(@Body otp: OtpReqModel): Observable<OtpReqRespModel>

    @POST("users/{id}/verify_otp")
    fun verifyOtp(@Path("id") userId: Int, @Body otp: OtpVerifyModel): Observable<OtpVerifyRespModel>

    @PUT("user")
    fun updateUserInfo(@Body user: User): Observable<UserResponseModel>

    @POST("fcm_tokens")
    fun sendFcmToken(@Body token: FcmTokenRegReqModel): Observable<BaseResponseModel>

    companion object {
        // The trailing Z expects a numeric zone offset such as +0530 after three millisecond
        // digits, so dates without milliseconds or with a colon in the offset fail to parse.
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

        // Kotlin's lazy is synchronized by default, so the client and the Retrofit instance are
        // built once, on the first get that finds a connection. The base URL is read at that
        // moment, so the system property must be set before then to have any effect.
        private val service: ApiService by lazy {
            // Sends the logged-in user's token under the header names its @SerializedName gives.
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // The token is read on each request rather than when the client is built. With no
                // token the request goes out with none of these headers.
                UserController.token?.let { token ->
                    request.header("access-token", token.accessToken).header("token-type", token.tokenType)
                        .header("client", token.client).header("expiry", token.expiry).header("uid", token.uid)
                }
                // Sends the rebuilt request, with or without the session headers, down the rest of
                // the chain.
                chain.proceed(request.build())
            }.build()

            Retrofit.Builder()
                .baseUrl(System.getProperty("whicart.api.url", Const.BACKEND_API_URL)!!)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setDateFormat(DATE_FORMAT).create()))
                .build()
                .create(ApiService::class.java)
        }

        /**
         * Null when the device has no connection; NoInternetActivity is opened then, unless it is
         * already showing.
         */
        fun get(context: Context): ApiService? {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when there is no network at all; comparing with != true
            // sends both null and false into the offline branch.
            if (connectivity.activeNetworkInfo?.isConnected != true) {
                // Checking the flag keeps repeated calls made while offline from stacking more
                // copies of the screen.
                if (!NoInternetActivity.mShowing) {
                    // NEW_TASK is needed because context may be a non-Activity context, and
                    // starting an activity from one without this flag throws.
                    context.startActivity(Intent(context, NoInternetActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                return null
            }
            // Returns the same shared instance on every connected call.
            return service
        }
    }
}
