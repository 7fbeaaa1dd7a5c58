package id.ralmelin.admin

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.OfflineStore
import id.ralmelin.admin.data.SessionManager
import id.ralmelin.admin.data.StoreDto
import kotlinx.coroutines.launch

enum class MainTab { KASIR, PENGATURAN, LANGGANAN }

@Composable
fun RalmelinAppRoot() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = remember { SessionManager(ctx) }
    val api = remember { RalmelinApi() }

    // Until the session flow emits, the initial null makes the login screen render.
    val token by session.tokenFlow.collectAsState(initial = null)
    val store by session.storeFlow.collectAsState(initial = null)
    val savedEmail by session.savedEmailFlow.collectAsState(initial = null)
    val printerPair by session.printerFlow.collectAsState(initial = null)

    var authChecked by remember { mutableStateOf(false) }
    var loginLoading by remember { mutableStateOf(false) }
    var loginError by remember { mutableStateOf<String?>(null) }
    var showRegister by remember { mutableStateOf(false) }

    // The effect runs after the first composition, so the splash shows for at least one frame
    // before the token is read.
    LaunchedEffect(Unit) {
        authChecked = true
    }

    if (!authChecked) {
        RalmelinSplashScreen()
        return
    }

    if (token == null) {
        if (showRegister) {
            RegisterScreen(
                api = api,
                onRegistered = { newToken, email, newStore ->
                    scope.launch {
                        session.saveAuth(newToken, email, newStore)
                        showRegister = false
                    }
                },
                onBackToLogin = { showRegister = false }
            )
        } else {
            LoginScreen(
                savedEmail = savedEmail,
                isLoading = loginLoading,
                error = loginError,
                onLogin = { email, password, rememberMe ->
                    loginLoading = true
                    loginError = null
                    scope.launch {
                        try {
                            val res = api.login(email, password)
                            session.saveAuth(res.token, email, res.store, rememberMe = rememberMe)
                        } catch (e: Exception) {
                            // A null message clears the error text.
                            loginError = e.message
                        } finally {
                            // Loading is reset on both success and failure.
                            loginLoading = false
                        }
                    }
                },
                onRegisterClick = { showRegister = true }
            )
        }
        return
    }

    // These states are remembered only while a token exists, so after logging out and back in they
    // start again at KASIR.
    var currentTab by remember { mutableStateOf(MainTab.KASIR) }
    // Tab to return to when leaving the subscription page
    var subReturnTab by remember { mutableStateOf(MainTab.KASIR) }

    // Any tab other than KASIR and PENGATURAN counts as a settings subpage.
    val isSettingsSubpage = currentTab != MainTab.KASIR && currentTab != MainTab.PENGATURAN

    // Disabled on KASIR so system back falls through and leaves the screen.
    BackHandler(enabled = currentTab != MainTab.KASIR) {
        // LANGGANAN goes back to the tab saved when it was opened, which may be KASIR or
        // PENGATURAN.
        currentTab = if (currentTab == MainTab.LANGGANAN) {
            subReturnTab
        } else if (isSettingsSubpage) {
            MainTab.PENGATURAN
        } else {
            MainTab.KASIR
        }
    }

    var pendingCount by remember { mutableStateOf(0) }
    var isOnline by remember { mutableStateOf(true) }
    val pendingSyncCount by OfflineStore.pendingCountFlow(ctx).collectAsState(initial = 0)
    var syncingOffline by remember { mutableStateOf(false) }

    fun runOfflineSync(showToastIfEmpty: Boolean = false) {
        // Ignore requests while a sync is already running
        if (syncingOffline) return
        scope.launch {
            syncingOffline = true
            try {
                val res = OfflineStore.syncPending(ctx, api)
                if (res.synced > 0) {
                    Toast.makeText(ctx, "${res.synced} transaksi offline berhasil disinkronkan", Toast.LENGTH_SHORT).show()
                } else if (showToastIfEmpty && res.remaining == 0) {
                    Toast.makeText(ctx, "Semua transaksi sudah tersinkron", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs even if syncPending throws, so later sync requests are not blocked.
                syncingOffline = false
            }
        }
    }

    var showPrinterPicker by remember { mutableStateOf(false) }
    // Action to run once a Bluetooth printer has been chosen
    var pendingBluetoothAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    // A picked printer runs the pending action once and then clears it; dismissing only hides the
    // picker, and the next request replaces the action.
    RalmelinMainApp(
        session = session,
        api = api,
        store = store,
        printer = printerPair,
        currentTab = currentTab,
        onTabChange = { tab ->
            if (tab == MainTab.LANGGANAN) subReturnTab = currentTab
            currentTab = tab
        },
        pendingCount = pendingCount,
        onPendingCountChange = { pendingCount = it },
        pendingSyncCount = pendingSyncCount,
        isOnline = isOnline,
        onOnlineChange = { isOnline = it },
        syncingOffline = syncingOffline,
        onSyncOffline = { runOfflineSync(showToastIfEmpty = true) },
        showPrinterPicker = showPrinterPicker,
        onRequestPrinter = { action ->
            pendingBluetoothAction = action
            showPrinterPicker = true
        },
        onPrinterPicked = {
            showPrinterPicker = false
            pendingBluetoothAction?.invoke()
            pendingBluetoothAction = null
        },
        onPrinterPickerDismiss = { showPrinterPicker = false }
    )
}
