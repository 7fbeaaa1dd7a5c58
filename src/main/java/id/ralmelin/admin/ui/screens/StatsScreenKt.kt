package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val RpInk = Color(0xFF111111)          // warna teks utama
private val RpCanvas = Color(0xFFF6F5F2)        // batang progres kosong
@Composable
private fun FunnelRow(label: String, count: Int, maxCount: Int, color: Color) {
    // A count above maxCount clamps to a full bar. With maxCount 0, a positive count gives
    // Infinity, which also clamps to 1. A zero count never uses frac.
    val frac = (count.toFloat() / maxCount).coerceIn(0f, 1f)
    Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, color = RpInk, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Text(count.toString(), color = RpInk, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(5.dp))
        Box(
            Modifier.fillMaxWidth().height(9.dp).clip(RoundedCornerShape(999.dp)).background(RpCanvas),
        ) {
            // Non-zero counts always show a small visible sliver of the bar.
            Box(
                Modifier.fillMaxWidth(if (count == 0) 0f else frac.coerceAtLeast(0.04f))
                    .fillMaxHeight().clip(RoundedCornerShape(999.dp)).background(color),
            )
        }
    }
}

private fun deltaText(cur: Long, prev: Long): String = when {
    // A zero previous period is handled first, so the percentage below never divides by zero.
    prev == 0L -> if (cur > 0) "Naik dari 0" else "Periode lalu: 0"
    else -> {
        // The percentage truncates toward zero, so any change under 1% reads "Stabil". For
        // example, cur 99 and prev 200 gives -50.5, shown as "-50% vs lalu".
        val diff = ((cur - prev) * 100.0 / prev).toInt()
        when { diff > 0 -> "+$diff% vs lalu"; diff < 0 -> "$diff% vs lalu"; else -> "Stabil" }
    }
}
