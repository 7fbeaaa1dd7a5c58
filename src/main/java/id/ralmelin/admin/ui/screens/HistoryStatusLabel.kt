/*
 * Renders one history entry's status as a single text label whose colour comes from the caller
 * rather than being derived here.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.SubHistoryItemDto

/**
 * Draws item.statusLabel as small semi-bold text in the caller's fg colour, padded slightly
 * tighter than SubStatusBadge.
 */
internal class HistoryStatusLabel(
    private val item: SubHistoryItemDto,
    private val fg: Color,
) {
    @Composable
    operator fun invoke() {
        // Item and colour are fixed constructor values, not state, so the text only changes when
        // the caller builds a new instance with a different item.
        Text(
            item.statusLabel,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = fg,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
