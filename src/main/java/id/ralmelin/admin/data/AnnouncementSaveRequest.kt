/*
 * Announcement body sent for saving; Gson drops a null id by default, and noticeFrom is written as
 * notice_from.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class AnnouncementSaveRequest(
    val id: String? = null, val type: String, val title: String, val body: String,
    val code: String = "", val starts: String = "", val ends: String = "",
    @SerializedName("notice_from") val noticeFrom: String = ""
)
