/*
 * Draws the home icon for the summary tab and tints it from the shared selected-tab state, so its
 * colour follows whichever tab is current.
 */
package id.ralmelin.admin

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import id.ralmelin.admin.ui.theme.RalmelinColors

/**
 * Keeps the caller's MutableState itself, not a read value, so reading it inside invoke makes the
 * icon recompose whenever the tab changes.
 */
class RingkasanTabIcon(
    private val currentTab: MutableState<MainTab>
) {
    // Highlighted tint when the summary tab is the selected one
    @Composable
    operator fun invoke() {
        // Every tab other than RINGKASAN gets the fixed near-black tint; the 8dp padding sits
        // outside the 20dp icon size.
        Icon(
            imageVector = Icons.Outlined.Home,
            contentDescription = "Ringkasan",
            tint = if (currentTab.value == MainTab.RINGKASAN) RalmelinColors.KasirColor else Color(0xFF111111),
            modifier = Modifier.padding(8.dp).size(20.dp)
        )
    }
}
