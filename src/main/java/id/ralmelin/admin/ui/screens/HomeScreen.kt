/*
 * Ringkasan: the home summary of the store from home(): greeting, KPIs, alerts that open the
 * orders, the chart of the last days, top products, the subscription card and a shortcut to the
 * cashier. Each answer is cached with OfflineStore.saveHome; when the server can't be reached the
 * cached summary shows.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.HomeResponse
import id.ralmelin.admin.data.OfflineStore
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.extractErrorMessage
import id.ralmelin.admin.data.formatRp
import id.ralmelin.admin.ui.theme.RalmelinColors
import kotlinx.coroutines.launch

internal val HmInk = Color(0xFF111111)
internal val HmPop = Color(0xFFFF6A00)
private val HmPopSoft = Color(0xFFFFEDE0)
private val HmCanvas = Color(0xFFF6F5F2)

@Composable
fun HomeScreen(api: RalmelinApi, onOpenPos: () -> Unit, onOpenOrders: () -> Unit, onOpenSubscription: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<HomeResponse?>(null) }
    // True while the shown summary is the cached one.
    var fromCache by remember { mutableStateOf(false) }

    fun load() {
        scope.launch {
            loading = true; error = null
            val failure = try {
                val res = api.home()
                val body = res.body()
                if (res.isSuccessful && body != null && body.ok) {
                    data = body; fromCache = false
                    OfflineStore.saveHome(ctx, body)
                    null
                } else extractErrorMessage(res, "Gagal memuat ringkasan (${res.code()})")
            } catch (e: Exception) {
                "Koneksi bermasalah: ${e.message}"
            }
            if (failure != null) {
                val cached = OfflineStore.loadHome(ctx)
                if (cached != null) { data = cached; fromCache = true } else error = failure
            }
            loading = false
        }
    }
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(HmCanvas)) {
        when {
            loading -> AdminLoadingBox()
            error != null -> AdminErrorBox(error!!) { load() }
            data != null -> {
                val h = data!!
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(h.greeting.ifBlank { "Halo" }, color = HmInk, fontSize = 22.sp, fontWeight = FontWeight.Black)
                            Text(h.dateLabel, color = RalmelinColors.Slate500, fontSize = 12.sp)
                        }
                        IconButton(onClick = { load() }) { Icon(Icons.Outlined.Refresh, "Muat ulang", tint = HmInk) }
                    }
                    if (fromCache) {
                        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = RalmelinColors.Amber50) {
                            Text("Offline — menampilkan ringkasan terakhir.", Modifier.padding(12.dp), color = RalmelinColors.Amber700, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }

                    val k = h.kpi
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        KpiTile("Pesanan hari ini", "${k.ordersToday}", "Kemarin ${k.ordersYesterday}", HmInk, Color.White, Modifier.weight(1f))
                        KpiTile("Omzet hari ini", formatRp(k.revenueToday), "Kemarin ${formatRp(k.revenueYesterday)}", Color.White, HmInk, Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        KpiTile("Omzet bulan ini", formatRp(k.revenueMonth), "Bulan berjalan", Color.White, HmInk, Modifier.weight(1f))
                        KpiTile("Pesanan 30 hari", "${k.count30}", "30 hari terakhir", HmPopSoft, HmPop, Modifier.weight(1f))
                    }

                    val a = h.alerts
                    if (a.pending + a.waiting + a.todo > 0) {
                        Surface(onClick = onOpenOrders, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = HmPopSoft) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text("Perlu perhatian", color = HmPop, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                                if (a.pending > 0) Text("${a.pending} pesanan belum bayar", color = HmInk, fontSize = 13.sp)
                                if (a.waiting > 0) Text("${a.waiting} menunggu konfirmasi", color = HmInk, fontSize = 13.sp)
                                if (a.todo > 0) Text("${a.todo} pesanan perlu diproses", color = HmInk, fontSize = 13.sp)
                            }
                        }
                    }

                    if (h.days.isNotEmpty()) AdminSectionCard {
                        Text("Pesanan ${h.days.size} hari", color = HmInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.height(12.dp))
                        // Bars follow the revenue of each day against the best day, or the count
                        // when no day has revenue.
                        val maxSum = h.days.maxOf { it.sum }
                        val maxN = maxOf(1, h.days.maxOf { it.n })
                        Row(Modifier.fillMaxWidth().height(110.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                            h.days.forEach { d ->
                                val frac = if (maxSum > 0) d.sum.toFloat() / maxSum else d.n.toFloat() / maxN
                                Column(
                                    Modifier.weight(1f).fillMaxHeight().semantics { contentDescription = "${d.label}: ${d.n} pesanan, ${formatRp(d.sum)}" },
                                    verticalArrangement = Arrangement.Bottom,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    if (d.n > 0) Text("${d.n}", color = if (d.today) HmPop else HmInk, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
                                    Box(Modifier.width(14.dp).fillMaxHeight(0.7f * frac.coerceAtLeast(0.05f)).clip(RoundedCornerShape(999.dp))
                                        .background(if (d.n == 0) HmCanvas else if (d.today) HmPop else HmInk))
                                    Spacer(Modifier.height(4.dp))
                                    Text(d.label, color = if (d.today) HmInk else RalmelinColors.Slate400, fontSize = 9.sp, maxLines = 1)
                                }
                            }
                        }
                    }

                    if (h.top.isNotEmpty()) AdminSectionCard {
                        Text("Produk Terlaris", color = HmInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        h.top.forEachIndexed { idx, t ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("${idx + 1}.", color = if (idx == 0) HmPop else RalmelinColors.Slate400, fontSize = 13.sp, fontWeight = FontWeight.Black, modifier = Modifier.width(24.dp))
                                Text(t.name, color = HmInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text("${t.qty} terjual", color = RalmelinColors.Slate500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    h.subscription?.let { sub ->
                        val ok = sub.level == "ok"
                        Surface(onClick = onOpenSubscription, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = if (ok) Color.White else RalmelinColors.Red50) {
                            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("Langganan", color = RalmelinColors.Slate500, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    Text(sub.text.ifBlank { sub.daysLeft?.let { "Sisa $it hari" } ?: "" }, color = if (ok) HmInk else RalmelinColors.Red600, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                                }
                                Surface(shape = RoundedCornerShape(999.dp), color = HmInk, content = SubscriptionActionText(sub, Color.White))
                            }
                        }
                    }

                    Button(
                        onClick = onOpenPos,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = HmPop),
                    ) { Text("Buka Kasir", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold) }
                }
            }
        }
    }
}

@Composable
private fun KpiTile(title: String, value: String, subtitle: String, bg: Color, fg: Color, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(22.dp)).background(bg).padding(14.dp)) {
        Text(title, color = if (bg == HmInk) Color.White.copy(alpha = 0.7f) else RalmelinColors.Slate500, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(value, color = fg, fontSize = 20.sp, fontWeight = FontWeight.Black, maxLines = 1)
        Text(subtitle, color = if (bg == HmInk) Color.White.copy(alpha = 0.7f) else RalmelinColors.Slate500, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
