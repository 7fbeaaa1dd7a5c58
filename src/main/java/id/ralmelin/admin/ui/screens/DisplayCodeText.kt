/*
 * Renders an order's displayCode string unchanged as one bold 12sp text line in the PosInk color.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.OrderDto

/**
 * Shows the order's display code as a bold label.
 */
@Composable
internal fun DisplayCodeText(ord: OrderDto) {
    // The value is shown as given, with no fallback for an empty code; its insets match
    // PaymentLabelText's.
    Text(
        text = ord.displayCode,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = PosInk,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
