/*
 * One chosen option with its name and a quantity that defaults to 1.
 */
package id.ralmelin.admin.data

data class PosSelectionReq(
    val option: String,
    val name: String,
    val qty: Int = 1
)
