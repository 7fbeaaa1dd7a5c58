/*
 * Declares the Retrofit contract for the api/mobile/v1 endpoints: login and registration, orders
 * and POS, products, stats, subscriptions, settings, promos, customers, appearance, TV, tables and
 * announcements. Every method is a suspend function returning Response<T>. HTTP error statuses
 * therefore come back as values, which callers check with isSuccessful and read through
 * extractErrorMessage, while network failures surface as exceptions. Relative paths resolve
 * against the Retrofit base URL. Registration runs register, then registerVerify, with
 * registerResend available in between.
 */
package id.ralmelin.admin.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface RalmelinApi {

    /**
     * The body is serialized by the configured converter. A non-2xx reply still returns normally,
     * with errorBody set instead of body.
     */
    @POST("api/mobile/v1/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    // Pendaftaran akun: register -> registerVerify (kode verifikasi), registerResend untuk kirim ulang kode.
    @POST("api/mobile/v1/register")
    suspend fun register(@Body body: RegisterRequest): Response<RegisterResponse>

    /**
     * Returns LoginResponse rather than RegisterResponse, so a successful verification yields the
     * same result type as login.
     */
    @POST("api/mobile/v1/register/verify")
    suspend fun registerVerify(@Body body: RegisterVerifyRequest): Response<LoginResponse>

    @POST("api/mobile/v1/register/resend")
    suspend fun registerResend(@Body body: RegisterResendRequest): Response<RegisterResponse>

    @GET("api/mobile/v1/home")
    suspend fun home(): Response<HomeResponse>

    /**
     * Retrofit drops only null query values, so these empty defaults are still sent. For example,
     * orders() requests orders?status=&q=&from=&to=.
     */
    @GET("api/mobile/v1/orders")
    suspend fun orders(
        @Query("status") status: String = "",
        @Query("q") q: String = "",
        @Query("from") from: String = "",
        @Query("to") to: String = ""
    ): Response<OrdersResponse>

    /**
     * Retrofit percent-encodes the code, so reserved characters cannot split it into extra path
     * segments.
     */
    @GET("api/mobile/v1/orders/{code}")
    suspend fun orderShow(@Path("code") code: String): Response<OrderResponse>

    /**
     * The map is sent as a flat JSON object of string pairs, with keys chosen by the caller.
     */
    @POST("api/mobile/v1/orders/{code}/status")
    suspend fun orderStatus(
        @Path("code") code: String,
        @Body body: Map<String, String>
    ): Response<OrderResponse>

    /**
     * Same request shape as orderStatus on a different path. Both reply with OrderResponse.
     */
    @POST("api/mobile/v1/orders/{code}/fulfillment")
    suspend fun orderFulfillment(
        @Path("code") code: String,
        @Body body: Map<String, String>
    ): Response<OrderResponse>

    @GET("api/mobile/v1/products")
    suspend fun products(): Response<ProductsResponse>

    /**
     * Toggle and soldout send no body, only the id in the path, and share ProductToggleResponse.
     */
    @POST("api/mobile/v1/products/{id}/toggle")
    suspend fun productToggle(@Path("id") id: Int): Response<ProductToggleResponse>

    @POST("api/mobile/v1/products/{id}/soldout")
    suspend fun productSoldout(@Path("id") id: Int): Response<ProductToggleResponse>

    /**
     * Map<String, Int> needs no JvmSuppressWildcards because Int is final, so Kotlin emits no
     * wildcard for it.
     */
    @POST("api/mobile/v1/products/{id}/stock")
    suspend fun productStock(
        @Path("id") id: Int,
        @Body body: Map<String, Int>
    ): Response<ProductStockResponse>

    /**
     * JvmSuppressWildcards stops Kotlin from emitting Map<String, ? extends RequestBody>, which
     * Retrofit rejects. Each map key becomes a part name, and a null image is skipped, so no file
     * part is sent.
     */
    @Multipart
    @POST("api/mobile/v1/products")
    suspend fun productCreate(
        @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part image: MultipartBody.Part? = null
    ): Response<ProductSaveResponse>

    /**
     * Mirrors productCreate with the id added to the path. It is still a multipart POST, and
     * omitting image sends no file.
     */
    @Multipart
    @POST("api/mobile/v1/products/{id}")
    suspend fun productUpdate(
        @Path("id") id: Int,
        @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part image: MultipartBody.Part? = null
    ): Response<ProductSaveResponse>

    /**
     * A successful body is parsed as ApiError, the same type logout and the promo and customer
     * writes return.
     */
    @DELETE("api/mobile/v1/products/{id}")
    suspend fun productDestroy(@Path("id") id: Int): Response<ApiError>

    /**
     * Period defaults to "7" and, like from and to, is always sent, so stats() asks for
     * stats?p=7&from=&to=.
     */
    @GET("api/mobile/v1/stats")
    suspend fun stats(
        @Query("p") period: String = "7",
        @Query("from") from: String = "",
        @Query("to") to: String = ""
    ): Response<StatsResponse>

    @POST("api/mobile/v1/logout")
    suspend fun logout(): Response<ApiError>

    @GET("api/mobile/v1/subscription")
    suspend fun subscription(): Response<SubscriptionResponse>

    /**
     * Missing fields keep their defaults, so a reply without latest leaves it null.
     */
    @GET("api/mobile/v1/notif/poll")
    suspend fun notifPoll(): Response<NotifPollResponse>

    // Pesanan langsung dari aplikasi (POS mobile).
    @GET("api/mobile/v1/pos/init")
    suspend fun posInit(): Response<PosInitResponse>

    /**
     * POS orders reply with OrderResponse, the same type orderShow returns.
     */
    @POST("api/mobile/v1/pos/order")
    suspend fun posOrder(@Body body: PosOrderRequest): Response<OrderResponse>

    // Langganan via Google Play.
    @POST("api/mobile/v1/subscription/google-play")
    suspend fun subscriptionGooglePlay(
        @Body body: GooglePlayVerifyRequest
    ): Response<SubscriptionResponse>

    // Langganan via invoice + bukti transfer, voucher, atau QRIS.
    @POST("api/mobile/v1/subscription/invoice")
    suspend fun subscriptionInvoice(@Body body: Map<String, Int>): Response<SubActionResponse>

    @Multipart
    @POST("api/mobile/v1/subscription/invoice/{id}/proof")
    suspend fun subscriptionInvoiceProof(
        @Path("id") id: Int,
        @Part bukti: MultipartBody.Part
    ): Response<SubActionResponse>

    @POST("api/mobile/v1/subscription/invoice/{id}/cancel")
    suspend fun subscriptionInvoiceCancel(@Path("id") id: Int): Response<SubActionResponse>

    /**
     * Invoice and QRIS take integer maps, while voucher takes strings. All subscription actions
     * return SubActionResponse.
     */
    @POST("api/mobile/v1/subscription/voucher")
    suspend fun subscriptionVoucher(@Body body: Map<String, String>): Response<SubActionResponse>

    @POST("api/mobile/v1/subscription/qris")
    suspend fun subscriptionQris(@Body body: Map<String, Int>): Response<SubActionResponse>

    // Pengaturan toko.
    @GET("api/mobile/v1/settings")
    suspend fun storeSettings(): Response<StoreSettingsResponse>

    /**
     * Read and update share one path, with GET or POST selecting the action. Both return
     * StoreSettingsResponse.
     */
    @POST("api/mobile/v1/settings")
    suspend fun storeSettingsUpdate(@Body body: StoreSettingsUpdateRequest): Response<StoreSettingsResponse>

    // Promo.
    @GET("api/mobile/v1/promos")
    suspend fun promos(): Response<PromosResponse>

    @POST("api/mobile/v1/promos")
    suspend fun promoCreate(@Body body: PromoCreateRequest): Response<ApiError>

    /**
     * The promo id goes in the path with no body.
     */
    @POST("api/mobile/v1/promos/{id}/toggle")
    suspend fun promoToggle(@Path("id") id: Int): Response<ApiError>

    @DELETE("api/mobile/v1/promos/{id}")
    suspend fun promoDelete(@Path("id") id: Int): Response<ApiError>

    // Pelanggan.
    @GET("api/mobile/v1/customers")
    suspend fun customers(@Query("q") q: String = ""): Response<CustomersResponse>

    @GET("api/mobile/v1/customers/{id}")
    suspend fun customerShow(@Path("id") id: Int): Response<CustomerDetailResponse>

    /**
     * The value type allows null, so a note can be sent without text.
     */
    @POST("api/mobile/v1/customers/{id}/note")
    suspend fun customerNote(
        @Path("id") id: Int,
        @Body body: Map<String, String?>
    ): Response<ApiError>

    // Flash sale.
    @POST("api/mobile/v1/promos/flash")
    suspend fun flashCreate(@Body body: FlashCreateRequest): Response<ApiError>

    // Tampilan & branding — tema, logo.
    @GET("api/mobile/v1/appearance")
    suspend fun appearance(): Response<AppearanceResponse>

    /**
     * Any is open, so without JvmSuppressWildcards Kotlin would emit a wildcard that Retrofit
     * rejects. Values may mix types.
     */
    @POST("api/mobile/v1/appearance/checkout")
    suspend fun appearanceCheckout(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<AppearanceResponse>

    /**
     * File parts are nullable and skipped when null, while both remove flags are always sent as
     * named parts. Each logo can therefore be uploaded, removed or left as is in one request.
     */
    @Multipart
    @POST("api/mobile/v1/appearance/logos")
    suspend fun appearanceLogos(
        @Part logoBar: MultipartBody.Part?,
        @Part logoHome: MultipartBody.Part?,
        @Part("remove_logo_bar") removeLogoBar: RequestBody,
        @Part("remove_logo_home") removeLogoHome: RequestBody
    ): Response<AppearanceResponse>

    @GET("api/mobile/v1/tv")
    suspend fun tv(): Response<TvResponse>

    /**
     * Shares the tv path with tv(), and both return TvResponse.
     */
    @POST("api/mobile/v1/tv")
    suspend fun tvUpdate(@Body body: TvUpdateRequest): Response<TvResponse>

    // Meja.
    @GET("api/mobile/v1/tables")
    suspend fun tables(): Response<TablesResponse>

    /**
     * Every table write returns TablesResponse, the type tables() reads.
     */
    @POST("api/mobile/v1/tables")
    suspend fun tablesUpdate(@Body body: Map<String, @JvmSuppressWildcards Int>): Response<TablesResponse>

    // Lokasi meja (tambah/hapus).
    @POST("api/mobile/v1/tables/locations")
    suspend fun tablesAddLocation(@Body body: Map<String, String>): Response<TablesResponse>

    /**
     * Location ids are strings, unlike product and promo ids, and are percent-encoded into the
     * path.
     */
    @DELETE("api/mobile/v1/tables/locations/{id}")
    suspend fun tablesRemoveLocation(@Path("id") id: String): Response<TablesResponse>

    // Pengumuman.
    @GET("api/mobile/v1/announcements")
    suspend fun announcements(): Response<AnnouncementsResponse>

    @POST("api/mobile/v1/announcements")
    suspend fun announcementSave(@Body body: AnnouncementSaveRequest): Response<AnnouncementsResponse>

    /**
     * Toggle and delete take a string id and return AnnouncementsResponse, the list type.
     */
    @POST("api/mobile/v1/announcements/{id}/toggle")
    suspend fun announcementToggle(@Path("id") id: String): Response<AnnouncementsResponse>

    @DELETE("api/mobile/v1/announcements/{id}")
    suspend fun announcementDelete(@Path("id") id: String): Response<AnnouncementsResponse>
}
