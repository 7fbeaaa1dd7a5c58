package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/** Warna/bentuk UI checkout. */
data class CheckoutStyleDto(
    val accent: String = "#0ea5e9",
    @SerializedName("button_shape") val buttonShape: String = "rounded",
)
