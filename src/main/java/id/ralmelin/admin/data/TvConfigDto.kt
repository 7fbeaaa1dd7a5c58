/*
 * Holds the TV display settings parsed from JSON; SerializedName maps snake_case keys onto
 * camelCase properties, and other keys match property names.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor exists and Gson keeps these values
 * for absent keys.
 */
data class TvConfigDto(
    val mode: String = "sorotan",
    val tema: String = "gelap",
    val bentuk: String = "auto",
    val gaya: String = "penuh",
    val detik: Int = 10,
    val qr: Boolean = true,
    @SerializedName("sembunyi_habis") val sembunyiHabis: Boolean = true,
    val ids: List<Int> = emptyList(),
    @SerializedName("p_jam") val pJam: Boolean = true,
    @SerializedName("p_status") val pStatus: Boolean = true,
    @SerializedName("p_promo") val pPromo: Boolean = true,
    @SerializedName("wifi_nama") val wifiNama: String = "",
    @SerializedName("wifi_sandi") val wifiSandi: String = "",
    @SerializedName("p_teks") val pTeks: String = "",
)
