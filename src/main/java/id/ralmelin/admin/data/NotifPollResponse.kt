package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

// Hasil poll notifikasi pesanan
data class NotifPollResponse(
    val ok: Boolean = false,
    @SerializedName("pending_count") val pendingCount: Int = 0,
    val latest: LatestOrderBrief? = null
)
