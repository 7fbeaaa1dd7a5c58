/*
 * Renders an order's discount as one small bold green text line: a fixed "Hemat " prefix followed
 * by whatever formatRp returns for ord.discount.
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
import id.ralmelin.admin.data.formatRp
import id.ralmelin.admin.ui.theme.RalmelinColors

/**
 * Shows the order's discount as a bold "Hemat" label.
 */
@Composable
internal fun DiscountText(ord: OrderDto) {
    // The text is rebuilt from ord.discount on each recomposition, and no condition guards it, so
    // a zero discount still produces the label; its 4dp vertical padding is one less than the
    // other order labels use.
    Text(
        text = "Hemat " + formatRp(ord.discount),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = RalmelinColors.Green700,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
