/*
 * Carries a store-settings reply: an ok flag, an optional message, the profile, daily hours, ETA
 * settings and an optional store.
 */
package id.ralmelin.admin.data

data class StoreSettingsResponse(
    val ok: Boolean = false,
    val profile: StoreProfileDto = StoreProfileDto(),
    val hours: List<DayHoursDto> = emptyList(),
    val eta: EtaSettingsDto = EtaSettingsDto(),
    val store: StoreDto? = null,
    val message: String? = null,
)
