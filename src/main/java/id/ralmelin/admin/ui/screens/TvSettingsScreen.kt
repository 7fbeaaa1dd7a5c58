package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import id.ralmelin.admin.data.*
import kotlinx.coroutines.CoroutineScope
import android.content.Context

// TEMPORARY STUB: replaced by the real screen.

@Composable
fun TvSettingsScreen(api: RalmelinApi, onBack: () -> Unit) {}
internal fun applyConfig(mode: MutableState<String>, tema: MutableState<String>, bentuk: MutableState<String>, gaya: MutableState<String>, detik: MutableState<String>, qr: MutableState<Boolean>, sembunyiHabis: MutableState<Boolean>, selectedIds: MutableState<Set<Int>>, pJam: MutableState<Boolean>, pStatus: MutableState<Boolean>, pPromo: MutableState<Boolean>, wifiNama: MutableState<String>, wifiSandi: MutableState<String>, pTeks: MutableState<String>, config: TvConfigDto) {}
