/*
 * Renders an empty-state card as a lazy list item: a circular icon badge, a heading, an
 * explanatory line and a full-width button. The card holds no state of its own. Its two
 * constructor arguments are state holders owned by the caller. The button writes both of them: it
 * sets the edited announcement to null and raises the form flag, and any composable reading the
 * same instances recomposes in response.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.AnnouncementDto
import id.ralmelin.admin.ui.theme.RalmelinColors

/**
 * The state holders are kept as references, so writes made here reach every other reader of the
 * same instances.
 */
internal class EmptyAnnouncementsItem(
    private val editing: MutableState<AnnouncementDto?>,
    private val showForm: MutableState<Boolean>,
) {
    /**
     * As an invoke operator with a LazyItemScope receiver, this can be called like a function from
     * inside a lazy list item block; the receiver itself is not used.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        val shape = RoundedCornerShape(24.dp)
        Surface(Modifier.fillMaxWidth(), shape = shape, color = Color.White) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A 60 dp circle around a 30 dp icon leaves a 15 dp margin on each side once the
                // icon is centred.
                Box(
                    modifier = Modifier.size(60.dp).clip(CircleShape)
                        .background(Color(0xFFFFEDE0)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null content description marks the icon as decorative for accessibility
                    // services.
                    Icon(
                        Icons.Outlined.Campaign,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = Color(0xFFFF6A00),
                    )
                }
                // Arrangement.Top adds no gaps, so these spacers (14, 6 and 18 dp) set all
                // vertical spacing.
                Spacer(Modifier.height(14.dp))
                Text(
                    "Belum ada pengumuman",
                    color = Color(0xFF111111),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Tampilkan info penting, kode promo, atau pemberitahuan tutup sementara di halaman toko.",
                    color = RalmelinColors.Slate500,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(18.dp))
                // Editing is cleared before the form flag is raised, so a form shown in response
                // finds no announcement selected. The 999 dp corner radius is more than half the
                // 48 dp height, so the button ends are fully round.
                Button(
                    onClick = { editing.value = null; showForm.value = true },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF111111),
                        contentColor = Color.White,
                    ),
                ) { Text("Tambah Pengumuman", fontWeight = FontWeight.ExtraBold) }
            }
        }
    }
}
