/*
 * Groups checkout settings into a text map, show and style objects, delivery and payment lists,
 * and a unique_code object mapped by SerializedName.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class CheckoutConfigDto(
    val texts: Map<String, String> = emptyMap(),
    val show: CheckoutShowDto = CheckoutShowDto(),
    val style: CheckoutStyleDto = CheckoutStyleDto(),
    val delivery: List<CheckoutDeliveryDto> = emptyList(),
    val payments: List<CheckoutPaymentDto> = emptyList(),
    @SerializedName("unique_code")
    val uniqueCode: UniqueCodeDto = UniqueCodeDto()
)
