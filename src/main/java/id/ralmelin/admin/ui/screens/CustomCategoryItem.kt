/*
 * Renders the "+ Baru" pill as a lazy-list item whose selection mirrors the shared custom-category
 * flag. Clicking it only ever sets the flag to true, and CategoryPickAction is what sets it back
 * to false.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CustomCategoryItem(
    private val useCustomCat: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CompactPill(
            label = "+ Baru",
            selected = useCustomCat.value,
            accent = PdPop,
            onClick = { useCustomCat.value = true },
        )
    }
}
