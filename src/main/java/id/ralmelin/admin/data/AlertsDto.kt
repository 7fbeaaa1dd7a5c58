package id.ralmelin.admin.data

// Sederhana, eksplisit cuma 3 angka. GAK punya field 'note'.
data class AlertsDto(
    val pending: Int = 0,
    val waiting: Int = 0,
    val todo: Int = 0
)
