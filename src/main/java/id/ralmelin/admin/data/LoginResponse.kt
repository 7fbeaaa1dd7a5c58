/*
 * Login result; ok defaults to false, all other fields to null.
 */
package id.ralmelin.admin.data

data class LoginResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val message: String? = null,
    val user: UserDto? = null,
    val store: StoreDto? = null
)
