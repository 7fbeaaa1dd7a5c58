/*
 * Payment settings read through Gson: a QRIS on/off flag plus bank transfer details, each under a
 * snake_case JSON key.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class SubPaymentMethodsDto(
    @SerializedName("qris_enabled") val qrisEnabled: Boolean = false,
    @SerializedName("bank_name") val bankName: String = "",
    @SerializedName("bank_number") val bankNumber: String = "",
    @SerializedName("bank_holder") val bankHolder: String = "",
)
