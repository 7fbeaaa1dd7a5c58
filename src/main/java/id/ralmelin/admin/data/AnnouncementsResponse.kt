/*
 * Announcement list reply; defaults apply to fields the JSON leaves out.
 */
package id.ralmelin.admin.data

data class AnnouncementsResponse(
    val ok: Boolean = false, val items: List<AnnouncementDto> = emptyList(),
    val max: Int = 5, val today: String = "", val message: String? = null
)
