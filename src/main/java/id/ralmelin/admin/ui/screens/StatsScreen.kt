/*
 * Renders the admin sales report: a period picker, a revenue hero card, visitor and cart tiles, a
 * purchase funnel, a daily bar chart, top products, and traffic sources and devices. StatsScreen
 * keeps the loading flag, the error text, the selected period key and the last StatsResponse in
 * remembered state. load writes the period, calls api.stats on the composition's coroutine scope,
 * and the when block then shows a spinner, an error box or the report from that state. Every
 * report section reads from that one response, and each optional section is skipped when its list
 * is empty. StatBentoTile, FunnelRow and deltaText hold no state; they turn numbers from the
 * response into tiles, proportional bars and a change label.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.StatsPeriodDto
import id.ralmelin.admin.data.StatsResponse
import id.ralmelin.admin.data.extractErrorMessage
import id.ralmelin.admin.data.formatRp
import id.ralmelin.admin.ui.theme.RalmelinColors

import kotlinx.coroutines.launch

// ── Admin Laporan ─────────────────────────────────────────────────────────

private val RpInk = Color(0xFF111111)      // hero background / ink
private val RpPop = Color(0xFFFF6A00)      // accent
private val RpPopSoft = Color(0xFFFFEDE0)  // tile chip bg
private val RpCanvas = Color(0xFFF6F5F2)   // light canvas

/**
 * Entry composable for the report. onBack is passed straight to the header, and the api is used
 * only inside load, so nothing is fetched until the LaunchedEffect below runs.
 */
@Composable
fun StatsScreen(api: RalmelinApi, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts true so the spinner shows on first frame, before the initial request has been
    // launched.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds a period key, not a label. It is both the chip highlight and the token that load
    // compares against to discard replies for a period the user has since left.
    var selectedPeriod by remember { mutableStateOf("7") }
    // Last accepted response. It is never cleared, so after a failed reload it still exists and
    // still feeds the header subtitle, while the body shows the error box.
    var data by remember { mutableStateOf<StatsResponse?>(null) }

    // Fallback chips used when the response is missing or its periods list is empty. The "7" key
    // here matches the initial selection.
    val defaultPeriods = remember {
        listOf(
            StatsPeriodDto("today", "Hari ini"),
            StatsPeriodDto("yesterday", "Kemarin"),
            StatsPeriodDto("7", "7 hari"),
            StatsPeriodDto("30", "30 hari"),
            StatsPeriodDto("month", "Bulan ini"),
            StatsPeriodDto("lastmonth", "Bulan lalu"),
        )
    }

    // Muat laporan untuk periode tertentu (default: periode yang sedang dipilih)
    fun load(period: String = selectedPeriod) {
        // Set before the coroutine starts, so the chip highlights at once and any reply still in
        // flight for an older period no longer matches and is ignored.
        selectedPeriod = period
        scope.launch {
            // Turning loading on hides the current report right away, because loading is the first
            // branch checked below.
            loading = true
            error = null
            try {
                val res = api.stats(period)
                val body = res.body()
                // A reply for a period that is no longer selected is dropped, so a slow earlier
                // request cannot overwrite the newer one.
                if (period != selectedPeriod) return@launch
                // Data is replaced only on a 2xx response whose body has ok set. Otherwise the
                // server message is shown, with a fallback that carries the code. The previous
                // data is kept but hidden, because error is checked before data below.
                if (res.isSuccessful && body != null && body.ok) data = body
                else error = extractErrorMessage(res, "Gagal memuat laporan (${res.code()})")
            } catch (e: Exception) {
                // An exception from a request whose period is no longer selected is swallowed, so
                // it cannot show an error over the newer request.
                if (period == selectedPeriod) error = "Koneksi bermasalah: ${e.message}"
            } finally {
                // Runs on success, failure and exception alike, so the spinner clears once the
                // selected period's request ends.
                if (period == selectedPeriod) loading = false
            }
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition and not on later
    // recompositions. Later loads come from chips, the header refresh and the error retry.
    LaunchedEffect(Unit) { load("7") }

    Column(modifier = Modifier.fillMaxSize().background(RpCanvas), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The subtitle shows the date range of the last accepted response, else a fixed tagline.
        // The refresh lambda calls load with no argument, so it reloads the currently selected
        // period.
        AdminSubpageHeader(
            "Laporan",
            data?.let { "${it.from} s.d. ${it.to}" } ?: "Performa toko online",
            onBack,
            { load() },
        )

        // Pilihan periode
        val periods = data?.periods?.ifEmpty { defaultPeriods } ?: defaultPeriods
        // If the server sends periods whose keys do not include the selected key, no chip is
        // highlighted, but the selection and data are unaffected.
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(periods) { p ->
                val sel = selectedPeriod == p.key
                // Tapping any chip, even the one already selected, starts a fresh request for that
                // key.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = if (sel) RalmelinColors.Slate900 else Color.White,
                    contentColor = if (sel) Color.White else RalmelinColors.Slate600,
                    border = if (sel) null else BorderStroke(1.dp, RalmelinColors.Slate200),
                    modifier = Modifier.clickable(role = Role.Button) { load(p.key) },
                ) {
                    Text(p.label, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
        }

        when {
            // The order matters. Loading wins over error and error wins over data. When there is
            // no data and no error, nothing is drawn below the chips.
            loading -> AdminLoadingBox()
            error != null -> AdminErrorBox(error!!) { load() }
            data != null -> {
                val s = data!!
                // Paid orders as a whole percent of visitors, truncated. For example, 3 paid of 40
                // visitors gives 7.5, shown as 7. Zero visitors yields 0 instead of dividing by
                // zero.
                val convRate = if (s.cur.visitors > 0) (s.cur.paid * 100.0 / s.cur.visitors).toInt() else 0
                Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    // Pendapatan hero
                    val heroShape = RoundedCornerShape(24.dp)
                    // shadow comes before clip, so the shadow is drawn outside the rounded clip
                    // rather than cut off by it.
                    Column(modifier = Modifier.fillMaxWidth().shadow(4.dp, heroShape).clip(heroShape).background(RpInk).padding(18.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("Penjualan Lunas", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            // Badge compares this period's revenue with the previous period's via
                            // deltaText.
                            Surface(shape = RoundedCornerShape(999.dp), color = RpPop) { Text(deltaText(s.cur.rev, s.prev.rev), modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold) }
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(formatRp(s.cur.rev), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black, letterSpacing = (-0.6).sp)
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            Text("Order lunas: ${s.cur.paid}/${s.cur.orders}", color = Color.White.copy(alpha = 0.78f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            Text("Konversi: $convRate%", color = RpPopSoft, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Both tiles take weight 1f, so they split the row width evenly whatever
                        // their text length.
                        StatBentoTile("Pengunjung", "${s.cur.visitors}", "${s.cur.newv} baru · ${s.cur.views} view", Color.White, modifier = Modifier.weight(1f))
                        StatBentoTile("Keranjang", "${s.cur.carts}", "${s.cur.checkouts} ke checkout", RpPopSoft, RpPop, Modifier.weight(1f))
                    }

                    // Funnel
                    AdminSectionCard {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("Perjalanan Pembeli", color = RpInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                            Text("Funnel", color = RalmelinColors.Slate400, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.height(10.dp))
                        // All five bars share one scale, with a floor of 1 so FunnelRow never
                        // divides by zero. With 200 visitors and 30 carts, the cart bar fills 0.15
                        // of the width.
                        val maxFunnel = maxOf(1, s.cur.visitors, s.cur.carts, s.cur.checkouts, s.cur.orders, s.cur.paid)
                        FunnelRow("Buka halaman toko", s.cur.visitors, maxFunnel, RpInk)
                        FunnelRow("Tambah ke keranjang", s.cur.carts, maxFunnel, Color(0xFFFB923C))
                        FunnelRow("Buka checkout", s.cur.checkouts, maxFunnel, RpPop)
                        FunnelRow("Kirim pesanan", s.cur.orders, maxFunnel, Color(0xFF2563EB))
                        FunnelRow("Pesanan lunas", s.cur.paid, maxFunnel, RalmelinColors.Green600)
                    }

                    // Grafik harian, maksimal 14 hari terakhir; tinggi batang dari omzet,
                    // atau dari jumlah order bila omzet hari itu nol
                    if (s.series.isNotEmpty()) {
                        // Keeps the final 14 entries in the order the server sent them. Shorter
                        // series are used whole.
                        val recent = if (s.series.size > 14) s.series.takeLast(14) else s.series
                        // The floors of 1 keep the divisions below finite on an all-zero series.
                        // maxOf on recent is safe to call here because the series was checked to
                        // be non-empty.
                        val maxRev = maxOf(1L, recent.maxOf { it.rev })
                        val maxOrd = maxOf(1, recent.maxOf { it.o })
                        AdminSectionCard {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Text("Grafik Harian", color = RpInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                                Text("${recent.size} hari", color = RalmelinColors.Slate400, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(12.dp))
                            Row(modifier = Modifier.fillMaxWidth().height(110.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Bottom) {
                                // Revenue days are scaled against maxRev, but zero-revenue days
                                // with orders are scaled against maxOrd, so those two kinds of
                                // bars are not on a common scale. For example, rev 50,000 of
                                // maxRev 1,000,000 gives 0.05, raised to 0.08; rev 0 with 2 of
                                // maxOrd 4 orders gives 0.5; an empty day gets a 0.05 stub.
                                recent.forEachIndexed { idx, row ->
                                    val frac = if (row.rev > 0L) (row.rev.toFloat() / maxRev).coerceAtLeast(0.08f)
                                    else if (row.o > 0) (row.o.toFloat() / maxOrd).coerceAtLeast(0.08f)
                                    else 0.05f
                                    // The final bar, the most recent kept entry, is drawn in the
                                    // accent color with a bold label.
                                    val isLast = idx == recent.lastIndex
                                    Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.CenterHorizontally) {
                                        if (row.o > 0) Text("${row.o}", color = if (isLast) RpPop else RpInk, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
                                        // Height is 0.7 of the column times frac, so a full bar is
                                        // about 77dp of the 110dp row, leaving room for the count
                                        // above and the day label below. Empty days are painted in
                                        // the canvas color so their stub blends in.
                                        Box(modifier = Modifier.width(12.dp).fillMaxHeight(0.7f * frac).clip(RoundedCornerShape(999.dp)).background(if (row.o == 0 && row.rev == 0L) RpCanvas else if (isLast) RpPop else RpInk))
                                        Spacer(Modifier.height(4.dp))
                                        // Shows only the last two characters of d.
                                        Text(row.d.takeLast(2), color = if (isLast) RpInk else RalmelinColors.Slate400, fontSize = 9.sp, fontWeight = if (isLast) FontWeight.Bold else FontWeight.Normal)
                                    }
                                }
                            }
                        }
                    }

                    // Most sold
                    if (s.top.isNotEmpty()) {
                        AdminSectionCard {
                            Text("Produk Terpopuler", color = RpInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                            Spacer(Modifier.height(8.dp))
                            // Items are ranked in the order received. Only the first gets the
                            // accent badge.
                            s.top.forEachIndexed { idx, item ->
                                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                                        Box(modifier = Modifier.size(22.dp).clip(CircleShape).background(if (idx == 0) RpPop else RpCanvas), contentAlignment = Alignment.Center) { Text("${idx + 1}", color = if (idx == 0) Color.White else RpInk, fontSize = 11.sp, fontWeight = FontWeight.Black) }
                                        Spacer(Modifier.width(10.dp))
                                        Text(item.name, color = RpInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                    // Shows n with an "x" and u with "org", as sent by the server.
                                    Text("${item.n}x (${item.u} org)", color = RalmelinColors.Slate500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                                // Dividers go only between rows, never after the last one.
                                if (idx < s.top.lastIndex) HorizontalDivider(color = RpCanvas)
                            }
                        }
                    }

                    // Sources + devices
                    if (s.sources.isNotEmpty() || s.devices.isNotEmpty()) {
                        // Each card has weight 1f. When only one list is non-empty, that single
                        // card takes the full row width.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            if (s.sources.isNotEmpty()) AdminSectionCard(Modifier.weight(1f)) {
                                Text("Sumber", color = RpInk, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                                Spacer(Modifier.height(6.dp))
                                // Only the first six sources are listed. A blank key is shown as
                                // "Langsung".
                                s.sources.take(6).forEach { src ->
                                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(src.k.ifBlank { "Langsung" }, color = RalmelinColors.Slate600, fontSize = 12.sp); Text("${src.n}", color = RpInk, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold) }
                                }
                            }
                            if (s.devices.isNotEmpty()) AdminSectionCard(Modifier.weight(1f)) {
                                Text("Perangkat", color = RpInk, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                                Spacer(Modifier.height(6.dp))
                                // Same six-row cap as sources. A blank device key is shown as
                                // "Lainnya".
                                s.devices.take(6).forEach { dev ->
                                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(dev.k.ifBlank { "Lainnya" }, color = RalmelinColors.Slate600, fontSize = 12.sp); Text("${dev.n}", color = RpInk, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold) }
                                }
                            }
                        }
                    }

                }
            }
        }
    }
}

// Kartu bento untuk satu angka statistik: judul, nilai, dan keterangan.
@Composable
private fun StatBentoTile(title: String, value: String, subtitle: String, bg: Color, valueColor: Color = RpInk, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(22.dp)
    // The caller's modifier is chained first, so the weight from the parent Row sizes the whole
    // tile, including shadow and padding.
    Column(modifier = modifier.shadow(2.dp, shape, ambientColor = Color(0x12000000), spotColor = Color(0x12000000)).clip(shape).background(bg).padding(14.dp)) {
        Text(title, color = RalmelinColors.Slate500, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(value, color = valueColor, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(2.dp))
        // The subtitle is forced to one line and ellipsized, so tiles with different subtitles
        // keep the same height.
        Text(subtitle, color = RalmelinColors.Slate500, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Draws one funnel step as a label and count over a full-width track, with a filled bar
 * proportional to count divided by maxCount.
 */
@Composable
private fun FunnelRow(label: String, count: Int, maxCount: Int, color: Color) {
    // Clamped to 0..1, so a count above maxCount or below zero cannot overflow or invert the bar.
    // For example, 30 of 200 gives 0.15, and 5 of 200 gives 0.025 before the sliver minimum
    // applies.
    val frac = (count.toFloat() / maxCount).coerceIn(0f, 1f)
    Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, color = RpInk, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Text(count.toString(), color = RpInk, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(5.dp))
        Box(
            Modifier.fillMaxWidth().height(9.dp).clip(RoundedCornerShape(999.dp)).background(RpCanvas),
        ) {
            // Non-zero counts always show a small visible sliver of the bar.
            Box(
                Modifier.fillMaxWidth(if (count == 0) 0f else frac.coerceAtLeast(0.04f))
                    .fillMaxHeight().clip(RoundedCornerShape(999.dp)).background(color),
            )
        }
    }
}

/**
 * Builds the badge text for the percent change of cur against prev. A zero prev is handled first
 * so the division below never divides by zero.
 */
private fun deltaText(cur: Long, prev: Long): String = when {
    prev == 0L -> if (cur > 0) "Naik dari 0" else "Periode lalu: 0"
    else -> {
        // Integer percent, truncated toward zero. For example, 120 against 100 gives +20, 80
        // against 100 gives -20, and 100 against 101 gives -0.99, which truncates to 0 and shows
        // "Stabil".
        val diff = ((cur - prev) * 100.0 / prev).toInt()
        // The minus sign for a drop comes from the number itself, so only the rise case adds a
        // "+".
        when { diff > 0 -> "+$diff% vs lalu"; diff < 0 -> "$diff% vs lalu"; else -> "Stabil" }
    }
}
