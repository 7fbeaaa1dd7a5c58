/*
 * Renders the caption for the product editor's photo button, choosing between two fixed texts
 * depending on whether a photo is already present.
 */
package id.ralmelin.admin.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.ProductDto

internal class ProductEditorPhotoLabel(
    private val initial: ProductDto?,
    private val pickedImageUri: MutableState<Uri?>,
) {
    @Composable
    operator fun invoke() {
        // "Ganti Foto" is chosen when an image has just been picked or the product already has a
        // non-blank imageUrl. When initial is null, the chained check counts as blank, so only a
        // picked image switches the caption.
        val btnLabel = if (pickedImageUri.value != null || !initial?.imageUrl.isNullOrBlank()) "Ganti Foto" else "Pilih Foto"
        Text(
            text = btnLabel, modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            color = PdInk, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }
}
