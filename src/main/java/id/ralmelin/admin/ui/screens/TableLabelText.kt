package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TableLabelText(selected: Boolean, label: String) {
    // Text colour depends only on selected: white when selected, QrInk otherwise; size, weight and
    // padding are fixed.
    Text(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
        text = label,
        color = if (selected) Color.White else QrInk,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
