/*
 * Renders an order's paymentLabel string unchanged as one bold 12sp text line in the PosPop color.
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
 * Shows the order's payment label as a bold label.
 */
@Composable
internal fun PaymentLabelText(ord: OrderDto) {
    // Font size, weight and padding mirror DisplayCodeText, so only the text source and color
    // differ between the two labels.
    Text(
        text = ord.paymentLabel,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = PosPop,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
