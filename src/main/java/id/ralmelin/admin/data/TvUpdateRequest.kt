package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

// Bentuk body permintaan pembaruan tampilan TV.
data class TvUpdateRequest(
    val mode: String,
    val tema: String,
    val bentuk: String,
    val gaya: String,
    val detik: Int,
    val qr: Boolean,
    @SerializedName("sembunyi_habis") val sembunyiHabis: Boolean,
    val ids: List<Int>,

    @SerializedName("p_jam") val pJam: Boolean,
    @SerializedName("p_status") val pStatus: Boolean,
    @SerializedName("p_promo") val pPromo: Boolean,
    @SerializedName("wifi_nama") val wifiNama: String,
    @SerializedName("wifi_sandi") val wifiSandi: String,
    @SerializedName("p_teks") val pTeks: String
)
