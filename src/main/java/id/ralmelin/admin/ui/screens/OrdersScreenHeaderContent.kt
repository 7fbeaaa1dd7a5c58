/*
 * Draws the header of an orders list: a title with a count subtitle, a search pill, a date filter
 * pill, a round refresh button and a scrollable row of tab labels. Every piece of screen state
 * arrives as a MutableState owned by the caller, and this class reads and writes those objects
 * directly, so its changes reach the rest of the screen. Search submit, search clear and refresh
 * all call loadOrders with the same twelve arguments. Tapping a tab or the date pill only writes
 * activeTab or datePreset and calls nothing else.
 */
package id.ralmelin.admin.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.OrderCountsDto
import id.ralmelin.admin.data.OrderDto
import id.ralmelin.admin.ui.theme.RalmelinColors
import kotlinx.coroutines.CoroutineScope

/**
 * In each tabs triple, first is the key stored in activeTab and second is the visible label.
 * inlineSearchInHeader chooses between the two search layouts.
 */
internal class OrdersScreenHeaderContent(
    private val inlineSearchInHeader: Boolean,
    private val scope: CoroutineScope,
    private val api: RalmelinApi,
    private val ctx: Context,
    private val onPendingCountChanged: (Int) -> Unit,
    private val tabs: List<Triple<String, String, Int>>,
    private val dateLabel: String,
    private val incomingCount: Int,
    private val counts: MutableState<OrderCountsDto>,
    private val search: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val datePreset: MutableState<String>,
    private val activeTab: MutableState<String>,
    private val orders: MutableState<List<OrderDto>>,
    private val selectedOrder: MutableState<OrderDto?>,
) {
    /**
     * As an operator, an instance can be called like a composable, for example header().
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // With inline search, the title column keeps its natural width and the search pill
                // takes the spare space. Otherwise the title takes weight 1, which pushes the date
                // pill and the refresh button to the end.
                Column(
                    if (inlineSearchInHeader) Modifier.padding(end = 6.dp) else Modifier.weight(1f),
                ) {
                    Text("Pesanan", color = OdInk, fontSize = 20.sp, fontWeight = FontWeight.Black, letterSpacing = (-0.5).sp)
                    // With incomingCount 3 and counts.all 40, this shows "3 perlu cek · 40 total"
                    // in OdPop. With 0 or less it shows "40 pesanan tercatat" in Slate500.
                    Text(
                        if (incomingCount > 0) "$incomingCount perlu cek · ${counts.value.all} total" else "${counts.value.all} pesanan tercatat",
                        fontSize = 11.sp,
                        color = if (incomingCount > 0) OdPop else RalmelinColors.Slate500,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
                // The clear handler empties search before loadOrders runs, because loadOrders
                // receives the same search state and should load with an empty query.
                if (inlineSearchInHeader) CompactSearchPill(
                    search.value,
                    { search.value = it },
                    { loadOrders(scope, api, ctx, onPendingCountChanged, loading, error, datePreset, activeTab, search, counts, orders, selectedOrder) },
                    { search.value = ""; loadOrders(scope, api, ctx, onPendingCountChanged, loading, error, datePreset, activeTab, search, counts, orders, selectedOrder) },
                    OdCanvas,
                    Modifier.weight(1f),
                )
                // The tap only advances datePreset through cycleDatePreset. dateLabel is passed in
                // and is not recomputed here.
                DateFilterPill(
                    datePreset.value,
                    dateLabel,
                    OdCanvas,
                ) { cycleDatePreset(datePreset) }
                // This is a 38dp circular refresh button that reloads using the current filter,
                // tab and search values.
                Box(
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(OdCanvas)
                        .clickable { loadOrders(scope, api, ctx, onPendingCountChanged, loading, error, datePreset, activeTab, search, counts, orders, selectedOrder) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.Refresh, "Muat ulang", Modifier.size(18.dp), tint = OdInk)
                }
            }
            // This is the same pill as the inline one, placed full width on its own row. Its
            // condition is the opposite one, so exactly one search pill appears.
            if (!inlineSearchInHeader) CompactSearchPill(
                search.value,
                { search.value = it },
                { loadOrders(scope, api, ctx, onPendingCountChanged, loading, error, datePreset, activeTab, search, counts, orders, selectedOrder) },
                { search.value = ""; loadOrders(scope, api, ctx, onPendingCountChanged, loading, error, datePreset, activeTab, search, counts, orders, selectedOrder) },
                OdCanvas,
                Modifier.fillMaxWidth(),
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tabs are not keyed. A tap stores tab.first, and the label is bold when it
                // matches activeTab.
                items(tabs) { tab ->
                    Text(
                        tab.second,
                        Modifier.clickable { activeTab.value = tab.first },
                        fontWeight = if (activeTab.value == tab.first) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}
