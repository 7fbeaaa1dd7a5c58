package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import id.ralmelin.admin.data.*
import kotlinx.coroutines.CoroutineScope
import android.content.Context

// TEMPORARY STUB: replaced by the real screen.

@Composable
fun SubscriptionScreen(api: RalmelinApi, showSubscribeBanner: Boolean, onBack: () -> Unit, onPaid: (StoreDto) -> Unit, onRefresh: () -> Unit) {}
internal fun showNotice(bannerMsg: MutableState<String>, bannerIsError: MutableState<Boolean>, text: String, isError: Boolean = false) {}
internal fun loadSubscription(scope: CoroutineScope, api: RalmelinApi, loading: MutableState<Boolean>, error: MutableState<String>, data: MutableState<SubscriptionResponse?>, onStoreUpdated: (StoreDto) -> Unit, activeQrisModal: MutableState<SubInvoiceDto?>, bannerMsg: MutableState<String>, bannerIsError: MutableState<Boolean>, force: Boolean = false) {}
@Composable
internal fun InAppPaymentWebDialogSurfaceContent(onDismiss: () -> Unit, onCheckStatus: () -> Unit, invoice: SubInvoiceDto) {}
