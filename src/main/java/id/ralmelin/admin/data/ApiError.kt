package id.ralmelin.admin.data

// Bentuk error dari API:
// {"ok":false,"message":"..."}
data class ApiError(val ok: Boolean = false, val message: String? = null)
