/*
 * Request body that carries only the registration token, which Gson serializes under the key
 * reg_token.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class RegisterResendRequest(
    @SerializedName("reg_token") val regToken: String
)
