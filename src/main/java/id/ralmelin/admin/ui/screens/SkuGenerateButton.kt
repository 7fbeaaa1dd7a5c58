/*
 * Offers a button that fills the shared SKU state with a code built from the current product name
 * plus a random number.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import id.ralmelin.admin.ui.theme.RalmelinColors
import java.util.Locale

internal class SkuGenerateButton(
    private val name: MutableState<String>,
    private val sku: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The filter runs after take(3), so "A-B C" gives "AB". A blank or symbol-only name falls
        // back to "SKU". The suffix is drawn from 100..999 on each click, so it always has three
        // digits.
        TextButton(onClick = {
            // Prefix from the first three name characters, letters and digits only
            val prefix = name.value.trim().take(3).uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }.ifEmpty { "SKU" }
            sku.value = "$prefix-${(100..999).random()}"
        }) { Text("Generate", color = RalmelinColors.Green700, fontWeight = FontWeight.Bold) }
    }
}
