/*
 * Shows the badge text of st as a small bold label in the caller's badgeFg colour.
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
import id.ralmelin.admin.data.SubStatusDto

internal class SubStatusBadge(
    private val st: SubStatusDto,
    private val badgeFg: Color,
) {
    @Composable
    operator fun invoke() {
        // Padding is wider and the weight heavier than in HistoryStatusLabel; st is a constructor
        // value, so different badge text needs a new instance.
        Text(
            st.badge,
            Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = badgeFg,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
