/*
 * Carries checkout visibility flags for note and promo, both defaulting to true.
 */
package id.ralmelin.admin.data

data class CheckoutShowDto(
    val note: Boolean = true,
    val promo: Boolean = true,
)
