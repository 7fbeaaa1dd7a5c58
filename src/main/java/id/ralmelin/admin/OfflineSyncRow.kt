package id.ralmelin.admin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.RalmelinApi
import kotlinx.coroutines.CoroutineScope

/**
 * Every state's value is read inside invoke, so the row recomposes when connectivity, pending
 * count or the sync flag changes.
 */
private class OfflineSyncRow(
    private val scope: CoroutineScope,
    private val context: Context,
    private val api: RalmelinApi,
    private val isOnline: MutableState<Boolean>,
    private val pendingSyncCount: State<Int>,
    private val syncingOffline: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Weight 1f lets the text fill the remaining width, keeping the badge pushed to the
            // right edge.
            Text(
                text = if (!isOnline.value) {
                    // Offline shows the pending count only when it is above zero; online always
                    // shows the count.
                    if (pendingSyncCount.value > 0) "Mode Offline · ${pendingSyncCount.value} order tunggu sync" else "Mode Offline · Data tersimpan di perangkat"
                } else "${pendingSyncCount.value} transaksi offline siap disinkronkan",
                color = if (!isOnline.value) Color.White else Color(0xFFFF6A00),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Manual sync button, only while online with pending offline transactions
            if (isOnline.value && pendingSyncCount.value > 0) {
                // Tapping runs the sync in the shared scope with the same syncingOffline state the
                // badge receives.
                Surface(
                    onClick = { runOfflineSync(scope, syncingOffline, context, api, true) },
                    shape = RoundedCornerShape(999.dp),
                    color = Color(0xFFFF6A00),
                ) {
                    OfflineSyncBadgeContent(syncingOffline)
                }
            }
        }
    }
}
