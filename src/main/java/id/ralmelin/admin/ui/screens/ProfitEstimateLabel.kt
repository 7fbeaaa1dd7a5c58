/*
 * Shows a one-line profit or loss estimate from a precomputed difference and percentage, with
 * colour and prefix chosen by the sign.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.formatRp
import id.ralmelin.admin.ui.theme.RalmelinColors

internal class ProfitEstimateLabel(
    private val diff: Long,
    private val pct: Int,
) {
    @Composable
    operator fun invoke() {
        // A zero difference counts as profit and gets the "+" prefix and green colour. For
        // example, diff -5000 takes the "Rugi: " prefix and red colour, and pct is shown
        // unchanged.
        Text(
            text = "${if (diff >= 0L) "Estimasi Laba: +" else "Rugi: "}${formatRp(diff)} ($pct%)",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (diff >= 0L) RalmelinColors.Green700 else RalmelinColors.Red600,
            fontSize = 12.sp, fontWeight = FontWeight.Bold,
        )
    }
}
