/*
 * Renders the table-count card: a title, a hint showing the loaded count, a minus/plus stepper and
 * a save button. The count being edited lives as text in the caller-owned tableCountInput, so
 * typed or partial values survive recomposition. The stepper and the button each parse that text
 * on their own: the stepper clamps it before stepping, while the button rejects anything outside
 * 1..99. The busy, notice, noticeIsError and data states are shared with the caller and handed on
 * to saveTableCount.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.TablesResponse
import id.ralmelin.admin.ui.theme.RalmelinColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.TablesQrCountCardContent(
    response: TablesResponse,
    scope: CoroutineScope,
    api: RalmelinApi,
    tableCountInput: MutableState<String>,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    noticeIsError: MutableState<Boolean>,
    data: MutableState<TablesResponse?>,
    buttonContent: @Composable RowScope.() -> Unit,
) {
    Text(
        text = "Jumlah Meja",
        color = QrInk,
        fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold,
    )
    // The hint reads response.count, the last loaded value, so it does not follow stepper edits
    // until data is reloaded.
    Text(
        text = "Otomatis membuat QR Meja 1 s/d ${response.count} (maks 99).",
        color = RalmelinColors.Slate500,
        fontSize = 12.sp,
    )
    Spacer(modifier = Modifier.height(12.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the pill take the width left over after the button, and the 999.dp
        // corner radius rounds it into a full capsule at any height.
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(999.dp))
                .background(QrCanvas)
                .padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable {
                        // Unparseable text counts as 1, so minus does nothing on it; out-of-range
                        // text is clamped first, so "150" becomes 99 and steps down to "98", and
                        // "0" becomes 1 and stays.
                        val current = (tableCountInput.value.toIntOrNull() ?: 1).coerceIn(1, 99)
                        if (current > 1) tableCountInput.value = (current - 1).toString()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "-",
                    color = QrInk,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            // Falls back to response.count only when the text is not an integer, so "abc" shows
            // the loaded count while "150" is shown unclamped as 150.
            Text(
                text = "${tableCountInput.value.toIntOrNull() ?: response.count} Meja",
                color = QrInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(QrInk)
                    .clickable {
                        // Uses the same parse and clamp as minus: unparseable text or "0" becomes
                        // 1 and steps to "2", and "150" becomes 99 and stays unchanged.
                        val current = (tableCountInput.value.toIntOrNull() ?: 1).coerceIn(1, 99)
                        if (current < 99) tableCountInput.value = (current + 1).toString()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "+",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
        // Disabled while busy.value is true, so a second save cannot start until that flag is
        // cleared.
        Button(
            onClick = {
                val n = tableCountInput.value.toIntOrNull() ?: 0
                if (n !in 1..99) {
                    // Empty or non-numeric text parses to 0 and lands here too, as does "150",
                    // because the button does not clamp the way the stepper does.
                    notice.value = "Jumlah meja harus antara 1 sampai 99."
                    noticeIsError.value = true
                } else {
                    // Table QR generation runs off the click handler
                    scope.launch { saveTableCount(api, n, busy, data, tableCountInput, notice, noticeIsError) }
                }
            },
            modifier = Modifier.height(46.dp),
            enabled = !busy.value,
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.buttonColors(containerColor = QrPop),
            content = buttonContent,
        )
    }
}
