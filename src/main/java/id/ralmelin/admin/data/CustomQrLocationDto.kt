package id.ralmelin.admin.data

/** Pilihan lokasi untuk QR custom. */
data class CustomQrLocationDto(
    val id: String = "",
    val label: String = "",
    val type: String = "dine",
)
