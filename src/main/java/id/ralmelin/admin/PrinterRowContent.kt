/*
 * Renders one printer entry as a padded row, with the name above the MAC address on the left and a
 * check icon on the right only when isCurrent is true.
 */
package id.ralmelin.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.ralmelin.admin.ui.theme.RalmelinColors

@Composable
internal fun PrinterRowContent(isCurrent: Boolean, name: String, mac: String) {
    // SpaceBetween pushes the icon to the far edge, and vertical centring keeps it level with the
    // two-line text column.
    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column {
            Text(name, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(mac, fontSize = 12.sp, color = RalmelinColors.Slate500)
        }
        // The icon has a null content description, so screen readers get no text for the
        // current-printer mark.
        if (isCurrent) Icon(Icons.Outlined.CheckCircle, null, tint = RalmelinColors.Sky600)
    }
}
