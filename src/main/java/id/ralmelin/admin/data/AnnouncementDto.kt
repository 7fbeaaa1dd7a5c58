/*
 * One announcement as Gson parses it; missing JSON fields keep these defaults, and notice_from
 * fills noticeFrom.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class AnnouncementDto(
    val id: String = "", val type: String = "info", val title: String = "", val body: String = "",
    val code: String = "", val starts: String = "", val ends: String = "",
    @SerializedName("notice_from") val noticeFrom: String = "", val active: Boolean = true
)
