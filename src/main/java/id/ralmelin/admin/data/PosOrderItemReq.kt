package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/** Item request ke server (product_id, qty, note, selections). */
data class PosOrderItemReq(
    @SerializedName("product_id") val productId: Int,
    val qty: Int,
    val note: String = "",
    val selections: List<PosSelectionReq> = emptyList()
)
