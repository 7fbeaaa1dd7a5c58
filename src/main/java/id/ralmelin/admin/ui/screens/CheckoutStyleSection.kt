/*
 * Renders a checkout style editor in Compose with an accent color picker, a button shape chooser
 * and two toggles for the order note and promo code fields. The four MutableState objects come
 * from the caller, so each tap or edit writes straight into caller-owned state, and Compose
 * recomposes wherever those states are read. Content is an extension on ColumnScope, so it must be
 * called inside a Column, and its children stack inside that Column.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.ralmelin.admin.ui.theme.RalmelinColors

internal class CheckoutStyleSection(
    private val accentDelegate: MutableState<String>,
    private val buttonShapeDelegate: MutableState<String>,
    private val showNoteDelegate: MutableState<Boolean>,
    private val showPromoDelegate: MutableState<Boolean>,
) {
    /**
     * These delegated properties read and write the value of the passed states, so assigning
     * accent here sets accentDelegate.value and is visible to every other reader of that state.
     */
    private var accent by accentDelegate
    private var buttonShape by buttonShapeDelegate
    private var showNote by showNoteDelegate
    private var showPromo by showPromoDelegate

    @Composable
    fun ColumnScope.Content() {
        Text("Warna & Bentuk Tombol", color = ApInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(10.dp))
        // Accent picker
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            ACCENT_PRESETS.forEach { hex ->
                val c = parseHexColor(hex, ApPop)
                // The comparison ignores case, so typing a lowercase version of a preset's hex
                // string still marks that preset's swatch as selected.
                val sel = accent.equals(hex, ignoreCase = true)
                Box(Modifier.size(32.dp).clip(CircleShape).background(c).clickable { accent = hex }, contentAlignment = Alignment.TopStart) {
                    // The selected swatch gets a white dot: the 32dp circle minus 8dp padding on
                    // each side leaves a 16dp inner circle.
                    if (sel) Box(Modifier.fillMaxSize().padding(8.dp).clip(CircleShape).background(Color.White))
                }
            }
            // Edits longer than 7 characters are dropped, which fits "#" plus six hex digits.
            // Shorter or non-hex text is still stored as is. weight(1f) gives the field whatever
            // row width the swatches leave.
            OutlinedTextField(
                value = accent, onValueChange = { if (it.length <= 7) accent = it },
                modifier = Modifier.weight(1f), singleLine = true, shape = RoundedCornerShape(12.dp),
            )
        }
        Spacer(Modifier.height(12.dp))
        Text("Bentuk Tombol", color = RalmelinColors.Slate500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // buttonShape stores the key ("rounded", "pill" or "square"), and the second value is
            // only the displayed label. If buttonShape holds any other string, no chip appears
            // selected.
            listOf("rounded" to "Membulat", "pill" to "Kapsul", "square" to "Kotak").forEach { (k, lbl) ->
                val sel = buttonShape == k
                Surface(
                    onClick = { buttonShape = k },
                    shape = RoundedCornerShape(999.dp),
                    color = if (sel) ApPop else ApCanvas,
                ) {
                    Text(
                        lbl,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        color = if (sel) Color.White else ApInk,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Kolom catatan pesanan", color = ApInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Each switch writes its new value straight into the caller's state, with no local
            // copy to sync.
            Switch(checked = showNote, onCheckedChange = { showNote = it })
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Kolom kode promo", color = ApInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Switch(checked = showPromo, onCheckedChange = { showPromo = it })
        }
    }
}
