/*
 * Request body that pairs the registration token with kode, and Gson writes regToken as reg_token.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class RegisterVerifyRequest(
    @SerializedName("reg_token") val regToken: String,
    val kode: String
)
