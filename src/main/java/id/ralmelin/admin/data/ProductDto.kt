/*
 * Maps a product from JSON with Gson. Every parameter has a default, so Kotlin adds a no-argument
 * constructor, and keys missing from the JSON keep these defaults.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Because stok, stokMinimum and hargaModal are nullable, a null value stays distinct from 0.
 */
data class ProductDto(
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val price: Long = 0L,
    @SerializedName("original_price") val originalPrice: Long = 0L,
    val category: String = "_none",
    @SerializedName("category_label") val categoryLabel: String = "Lainnya",
    @SerializedName("image_url") val imageUrl: String = "",
    @SerializedName("is_available") val isAvailable: Boolean = true,
    @SerializedName("is_sold_out") val isSoldOut: Boolean = false,
    @SerializedName("is_promo") val isPromo: Boolean = false,
    val sku: String = "",
    val stok: Int? = null,
    @SerializedName("stok_minimum") val stokMinimum: Int? = null,
    @SerializedName("harga_modal") val hargaModal: Long? = null,
    @SerializedName("low_stock") val lowStock: Boolean = false,
    val fav: Int = 0,
    @SerializedName("options") val options: List<ProductOptionGroupDto> = emptyList()
) {
    /**
     * Alias for options with no backing field, so Gson never serializes or fills it.
     */
    val opts: List<ProductOptionGroupDto>  get() = options
}
