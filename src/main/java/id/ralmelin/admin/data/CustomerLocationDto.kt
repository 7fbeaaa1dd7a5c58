package id.ralmelin.admin.data

/** A customer's saved delivery location; absent keys read as blank and 0. */
data class CustomerLocationDto(
    val address: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0
)
