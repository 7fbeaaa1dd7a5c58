package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Ringkasan pemakaian plan + kuota.
 */
data class SubUsageDto(
    @SerializedName("is_trial") val isTrial: Boolean = false,
    @SerializedName("products_count") val productsCount: Int = 0,
    @SerializedName("max_products") val maxProducts: Int = 0,
    @SerializedName("max_photos") val maxPhotos: Int = 0,
    @SerializedName("photos_used") val photosUsed: Int = 0,
    @SerializedName("max_total_photos") val maxTotalPhotos: Int = 15,
    @SerializedName("storage_bytes") val storageBytes: Long = 0,
    @SerializedName("quota_bytes") val quotaBytes: Long = 0,
)
