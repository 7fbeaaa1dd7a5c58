package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import id.ralmelin.admin.data.*
import kotlinx.coroutines.CoroutineScope
import android.content.Context

// TEMPORARY STUB: replaced by the real screen.

internal val ApInk = Color(0xFF111111)
internal val ApPop = Color(0xFFFF6A00)
internal val ApCanvas = Color(0xFFF6F5F2)
internal val ACCENT_PRESETS = listOf("#0ea5e9")
@Composable
fun AppearanceScreen(api: RalmelinApi, onBack: () -> Unit, onSaved: (StoreDto) -> Unit) {}
internal fun saveCheckout(scope: CoroutineScope, api: RalmelinApi, saving: MutableState<Boolean>, deliveries: MutableState<List<CheckoutDeliveryDto>>, payments: MutableState<List<CheckoutPaymentDto>>, deletedCustomIds: MutableState<Set<String>>, texts: MutableState<Map<String, String>>, showNote: MutableState<Boolean>, showPromo: MutableState<Boolean>, accent: MutableState<String>, buttonShape: MutableState<String>, uniqueCode: MutableState<UniqueCodeDto>, logoBarUrl: MutableState<String>, logoHomeUrl: MutableState<String>, hasLogoBar: MutableState<Boolean>, hasLogoHome: MutableState<Boolean>, notice: MutableState<String>, noticeIsError: MutableState<Boolean>, showAddPayment: MutableState<Boolean>, newPayLabel: MutableState<String>, newPayBank: MutableState<String>, newPayNo: MutableState<String>, newPayName: MutableState<String>, newPayNote: MutableState<String>, newQrisPayload: MutableState<String>, newQrisMerchant: MutableState<String>, payment: Map<String, String>?) {}
