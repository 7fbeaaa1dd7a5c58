/*
 * Shows a centered payment summary for one order: the formatted total, a pill-shaped discount
 * badge only when the discount is positive, and a divider with a change row only while the shared
 * cash-change state holds a positive amount.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.ralmelin.admin.data.OrderDto
import id.ralmelin.admin.data.formatRp
import id.ralmelin.admin.ui.theme.RalmelinColors

/** Total amount panel with an optional discount badge and the last cash change. */
@Composable
internal fun PosTotalSection(
  ord: OrderDto,
  lastCashChange: MutableState<Long>
) {
  val dividerColor = Color(0xFFE7E5E0)
  Column(
    modifier = Modifier.fillMaxWidth().padding(horizontal=18.dp, vertical=16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Text("Total Bayar", color=RalmelinColors.Slate500, fontSize=12.sp, fontWeight=FontWeight.Medium)
    Spacer(Modifier.height(4.dp))
    Text(formatRp(ord.total), color=PosInk, fontSize=30.sp, fontWeight=FontWeight.Black)
    
    // A zero or negative discount skips the spacer and the badge together, so no empty gap is
    // left.
    if (ord.discount > 0) {
      Spacer(Modifier.height(6.dp))
      // A 999.dp radius is larger than the badge is tall, so the corners are clamped into a fully
      // rounded pill.
      Surface(shape=RoundedCornerShape(999.dp), color=RalmelinColors.Green100) {
        DiscountText(ord)
      }
    }
    
    // Reading .value during composition subscribes this section to the state, so a write elsewhere
    // recomposes it; zero or negative hides the whole block.
    if (lastCashChange.value > 0L) {
      Spacer(Modifier.height(12.dp))
      HorizontalDivider(color=dividerColor)
      Spacer(Modifier.height(12.dp))
      // SpaceBetween pins the label to the left edge and the amount to the right.
      Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.SpaceBetween,
        verticalAlignment=Alignment.CenterVertically) {
        Text("Kembalian", color=RalmelinColors.Slate600, fontSize=13.sp, fontWeight=FontWeight.SemiBold)
        Text(formatRp(lastCashChange.value), color=RalmelinColors.Green600, fontSize=18.sp, fontWeight=FontWeight.ExtraBold)
      }
    }
  }
}
