/*
 * Shows a price as a small extra-bold label in SbPop, read from a shared mutable text state so the
 * label recomposes whenever that state's value changes.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class GpPriceLabel(private val gpPriceText: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        // A null value shows the fixed fallback price text, so the label is never blank before a
        // price has been set.
        Text(
            gpPriceText.value ?: "Rp 10.000/bln",
            Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = SbPop,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
