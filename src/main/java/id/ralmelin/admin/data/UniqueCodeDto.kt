/*
 * Unique-code settings whose defaults leave it off, in random mode, with no methods.
 */
package id.ralmelin.admin.data

data class UniqueCodeDto(
    val on: Boolean = false,
    val mode: String = "random",
    val min: Int = 1,
    val max: Int = 99,
    val fixed: Int = 50,
    val methods: List<String> = emptyList()
)
