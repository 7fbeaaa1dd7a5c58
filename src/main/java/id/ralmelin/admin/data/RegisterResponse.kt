/*
 * Registration reply whose fields all have defaults, so Gson fills any missing ones; for example,
 * resendCooldown stays 60 when resend_cooldown is absent.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class RegisterResponse(
    val ok: Boolean = false,
    @SerializedName("reg_token") val regToken: String? = null,
    val email: String? = null,
    @SerializedName("resend_cooldown") val resendCooldown: Int = 60,
    val message: String? = null
)
