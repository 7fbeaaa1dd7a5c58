/*
 * Fills the save button's row with either a small white spinner or a bold caption, switching as
 * the shared saving flag changes.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ProductEditorSaveButtonContent(
    private val isEdit: Boolean,
    private val saving: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading saving.value here makes the content recompose on each change, so the caption
        // comes back as soon as the flag returns to false.
        if (saving.value) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            // isEdit is fixed when the object is built, so the edit or create caption does not
            // follow later state.
            Text(
                text = if (isEdit) "Simpan Perubahan" else "Simpan Produk",
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}
