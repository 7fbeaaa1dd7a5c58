/*
 * Holds the registration fields sent as JSON, with passwordConfirmation sent under the
 * password_confirmation key.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * deviceName is "Android" unless a caller passes another value.
 */
data class RegisterRequest(
    val name: String,
    val slug: String,
    val email: String,
    val wa: String,
    val password: String,
    @SerializedName("password_confirmation") val passwordConfirmation: String,
    @SerializedName("device_name") val deviceName: String = "Android",
)
