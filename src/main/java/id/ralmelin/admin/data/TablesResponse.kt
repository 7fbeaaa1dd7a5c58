/*
 * Holds a table listing reply; absent keys fall back to twelve tables, dineOn true, an empty base
 * URL and no custom locations.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class TablesResponse(
    val ok: Boolean = false,
    val count: Int = 12,
    @SerializedName("base_url") val baseUrl: String = "",
    @SerializedName("store_name") val storeName: String = "",
    @SerializedName("dine_on") val dineOn: Boolean = true,
    val custom: List<CustomQrLocationDto> = emptyList(),
    val message: String? = null
)
