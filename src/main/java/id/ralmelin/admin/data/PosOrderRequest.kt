/*
 * Holds a point-of-sale order as a Gson-mapped request, with @SerializedName mapping the camelCase
 * properties to snake_case JSON keys.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Only items must be given. The defaults make a paid dine-in cash order with no discount, and
 * nothing here checks the fields against each other.
 */
data class PosOrderRequest(
    val items: List<PosOrderItemReq>,
    @SerializedName("service_type")   val serviceType: String = "dine_in",
    @SerializedName("table_no")       val tableNo: String? = null,
    @SerializedName("customer_name")  val customerName: String? = null,
    @SerializedName("customer_phone") val customerPhone: String? = null,
    @SerializedName("payment_method") val paymentMethod: String = "cash",
    @SerializedName("cash_received")  val cashReceived: Long? = null,
    val discount: Long = 0,
    @SerializedName("discount_type")  val discountType: String? = null,
    @SerializedName("discount_value") val discountValue: Long = 0,
    val notes: String? = null,
    @SerializedName("mark_paid")      val markPaid: Boolean = true,
    val ref: String? = null
)
