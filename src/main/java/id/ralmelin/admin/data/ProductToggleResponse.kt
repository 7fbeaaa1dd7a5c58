package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

// Response khusus toggle; is_available dan is_sold_out boleh null.
data class ProductToggleResponse(
    val ok: Boolean = false,
    val id: Int = 0,
    @SerializedName("is_available") val isAvailable: Boolean? = null,
    @SerializedName("is_sold_out") val isSoldOut: Boolean? = null
)
