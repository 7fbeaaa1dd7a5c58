package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.StatsResponse
import id.ralmelin.admin.data.extractErrorMessage
import id.ralmelin.admin.ui.theme.RalmelinColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val RpInk = Color(0xFF111111)

// Memuat laporan untuk periode yang diminta (bawaan: periode terpilih) ke dalam state layar.
private fun load(
    scope: CoroutineScope,
    selectedPeriod: MutableState<String>,
    api: RalmelinApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<StatsResponse?>,
    period: String = selectedPeriod.value,
) {
    scope.launch {
        loading.value = true
        // Only the error is cleared here. On failure, data keeps the last successful report.
        error.value = null
        try {
            val res = api.stats(period)
            val body = res.body()
            // A 2xx response whose body is missing or has ok false still goes to the error branch.
            if (res.isSuccessful && body != null && body.ok) {
                data.value = body
            } else {
                error.value = extractErrorMessage(res, "Gagal memuat laporan (${res.code()})")
            }
        } catch (e: Exception) {
            error.value = "Koneksi bermasalah: ${e.message}"
        } finally {
            // Runs on success, error response and exception alike, so the loading flag never stays
            // set.
            loading.value = false
        }
    }
}

// Kartu bento untuk satu angka statistik: judul, nilai, dan keterangan.
@Composable
private fun StatBentoTile(title: String, value: String, subtitle: String, bg: Color, valueColor: Color = RpInk, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(22.dp)
    // Shadow comes before clip so it draws outside the rounded shape. The background is applied
    // after clip so the fill follows the corners, and padding last keeps the content inside the
    // fill.
    Column(modifier = modifier.shadow(2.dp, shape, ambientColor = Color(0x12000000), spotColor = Color(0x12000000)).clip(shape).background(bg).padding(14.dp)) {
        Text(title, color = RalmelinColors.Slate500, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(value, color = valueColor, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(2.dp))
        Text(subtitle, color = RalmelinColors.Slate500, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
