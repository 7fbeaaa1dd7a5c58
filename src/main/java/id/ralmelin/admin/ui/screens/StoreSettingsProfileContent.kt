/*
 * Renders the store's profile and contact form inside a column and writes every edit straight into
 * four MutableState holders owned by the caller, which reads them back when it needs the values.
 * Each text field drops any edit that would pass its length cap, so the stored text never exceeds
 * it. The brand color row shows one tappable circle per entry in BRAND_PRESETS plus a free text
 * field bound to the same state. Tapping a circle replaces whatever was typed, and typing can
 * select or deselect a circle.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.ralmelin.admin.ui.theme.RalmelinColors

// Profile & contact section of the store settings card, including the brand color picker.
@Composable
internal fun ColumnScope.StoreSettingsContentProfile(
    name: MutableState<String>,
    waNumber: MutableState<String>,
    description: MutableState<String>,
    brandColor: MutableState<String>,
) {
    Text("Profil & Kontak", color = SsInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
    Spacer(Modifier.height(10.dp))
    // An edit that would make the name 81 characters long is ignored as a whole, so a long paste
    // is rejected rather than cut to fit.
    OutlinedTextField(
        value = name.value,
        onValueChange = { if (it.length <= 80) name.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Nama Toko") },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
    Spacer(Modifier.height(8.dp))
    // The phone keyboard only changes the on-screen layout; any characters are still accepted up
    // to the 20-character cap.
    OutlinedTextField(
        value = waNumber.value,
        onValueChange = { if (it.length <= 20) waNumber.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Nomor WhatsApp") },
        placeholder = { Text("08xxxxxxxxxx") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
    Spacer(Modifier.height(8.dp))
    // The field starts two lines tall, grows to three, and then scrolls, while text is capped at
    // 300 characters.
    OutlinedTextField(
        value = description.value,
        onValueChange = { if (it.length <= 300) description.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Deskripsi") },
        singleLine = false,
        maxLines = 3,
        minLines = 2,
        shape = RoundedCornerShape(14.dp),
    )
    Spacer(Modifier.height(10.dp))
    Text("Warna Utama Brand", color = RalmelinColors.Slate500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        BRAND_PRESETS.forEach { hex ->
            val c = parseHexColor(hex, SsPop)
            // The match ignores letter case, so typed text differing from a preset only in case
            // still marks that circle; a value matching no preset marks none.
            val sel = brandColor.value.equals(hex, ignoreCase = true)
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(c)
                    .clickable { brandColor.value = hex },
                contentAlignment = Alignment.TopStart,
            ) {
                // The 8dp inset on the 32dp circle leaves a 16dp white dot as the selection mark.
                if (sel) Box(Modifier.fillMaxSize().padding(8.dp).clip(CircleShape).background(Color.White))
            }
        }
        // The 7-character cap only limits length; no format check happens here. The weight makes
        // the field take the row width left after the circles.
        OutlinedTextField(
            value = brandColor.value,
            onValueChange = { if (it.length <= 7) brandColor.value = it },
            modifier = Modifier.weight(1f),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
    }
}
