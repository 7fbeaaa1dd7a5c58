package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import id.ralmelin.admin.data.*
import kotlinx.coroutines.CoroutineScope
import android.content.Context

// TEMPORARY STUB: replaced by the real screen.

internal val QrInk = Color(0xFF111111)
internal val QrPop = Color(0xFFFF6A00)
internal val QrCanvas = Color(0xFFF6F5F2)
@Composable
fun TablesQrScreen(api: RalmelinApi, onBack: () -> Unit) {}
