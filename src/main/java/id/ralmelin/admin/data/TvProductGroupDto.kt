/*
 * Names a group of product items by key and label, nested in the response's groups list.
 */
package id.ralmelin.admin.data

data class TvProductGroupDto(
    val key: String = "",
    val label: String = "",
    val items: List<TvProductItemDto> = emptyList(),
)
