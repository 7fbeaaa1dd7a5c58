/*
 * User identity record; every field has a default, so a no-argument constructor exists.
 */
package id.ralmelin.admin.data

data class UserDto(
    val id: Int = 0,
    val name: String = "",
    val email: String = ""
)
