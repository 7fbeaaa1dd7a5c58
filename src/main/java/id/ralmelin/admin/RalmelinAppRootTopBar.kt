/*
 * Draws the admin app's top bar as a composable object: the store's logo or a lettered
 * placeholder, its name and an "Admin" label on the left, and a round tab button on the right. The
 * store is read from a State, so the bar redraws when it loads or changes, and a null store falls
 * back to the name "Ralmelin" and the placeholder. The caller shares currentTab: the button writes
 * it, and the icon, tint and background read it, so they follow each toggle.
 */
package id.ralmelin.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.ui.theme.RalmelinColors

internal class RalmelinAppRootTopBar(
    private val store: State<StoreDto?>,
    private val currentTab: MutableState<MainTab>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // RINGKASAN goes to KASIR, and every other value goes to RINGKASAN, so any further MainTab
        // value would also land on RINGKASAN.
        fun MutableState<MainTab>.toggle() {
            value = if (value == MainTab.RINGKASAN) MainTab.KASIR else MainTab.RINGKASAN
        }

        // statusBarsPadding comes before height, so the 54dp is measured below the status-bar
        // inset and the bar's total height is the inset plus 54dp; SpaceBetween holds the button
        // at the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(54.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Weight gives this group only the width the button leaves, so a long store name is
            // cut short instead of pushing the button off screen.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // orEmpty turns a null store or null logoUrl into an empty string, so the
                // isNotBlank check below handles null, empty and whitespace-only URLs alike.
                val logoUrl = store.value?.logoUrl.orEmpty()
                if (logoUrl.isNotBlank()) {
                    // Both branches draw the same 28dp rounded square, so the name does not shift
                    // when a logo replaces the placeholder; Crop fills that square.
                    AsyncImage(
                        model = logoUrl,
                        contentDescription = store.value?.name,
                        modifier = Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(RalmelinColors.SurfaceMuted),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(modifier = Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(RalmelinColors.Sky500), contentAlignment = Alignment.Center) {
                        Text("N", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Text(store.value?.name ?: "Ralmelin", color = RalmelinColors.Slate900, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text("Admin", color = RalmelinColors.Slate400, fontSize = 12.sp)
            }
            // Switches between the summary and cashier tabs
            Surface(
                modifier = Modifier.clickable { currentTab.toggle() },
                shape = CircleShape,
                color = Color(if (currentTab.value == MainTab.RINGKASAN) 0xFFFFEDE0 else 0xFFF6F5F2),
            ) {
                // On RINGKASAN this shows PointOfSale with KasirColor, otherwise Equalizer with
                // Sky400; 34dp minus 6dp padding on each side leaves a 22dp glyph.
                Icon(
                    if (currentTab.value == MainTab.RINGKASAN) Icons.Filled.PointOfSale else Icons.Filled.Equalizer,
                    currentTab.value.toString(),
                    tint = if (currentTab.value == MainTab.RINGKASAN) RalmelinColors.KasirColor else RalmelinColors.Sky400,
                    modifier = Modifier.size(34.dp).padding(6.dp),
                )
            }
        }
    }
}
