package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.SubscriptionDto

/**
 * Label of the subscription action; asks to renew once seven days or fewer are left.
 */
internal fun SubscriptionActionText(
    sub: SubscriptionDto,
    fg: Color
): @Composable () -> Unit = {
    Text(
        text = if ((sub.daysLeft ?: 99) <= 7) "Perpanjang" else "Kelola",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold
    )
}
