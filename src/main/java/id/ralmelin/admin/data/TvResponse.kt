/*
 * Top-level TV reply; missing keys leave ok false, default settings, no groups and a null message.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class TvResponse(
    val ok: Boolean = false,
    @SerializedName("tv_url") val tvUrl: String = "",
    val config: TvConfigDto = TvConfigDto(),
    val groups: List<TvProductGroupDto> = emptyList(),
    val message: String? = null,
)
