/*
 * Login payload; deviceName is sent as device_name, defaulting to Android.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("device_name") val deviceName: String = "Android"
)
