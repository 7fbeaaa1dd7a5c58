/*
 * Builds the Compose UI: MainActivity creates a SessionManager and API client and passes both to
 * RalmelinAppRoot, which picks a stage. It shows a spinner until the stored token is checked, then
 * login or registration without a token, a blocking subscription page for an inactive store, and
 * otherwise the tabbed shell. The shell owns state shared by all tabs: the current tab, a
 * pending-order badge fed by polling and screen callbacks, connectivity with an auto-draining
 * offline queue, and Bluetooth printing behind a permission request and printer picker. Saving or
 * clearing token and store in SessionManager recomposes into the matching stage.
 */
package id.ralmelin.admin

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Announcement
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CardMembership
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import id.ralmelin.admin.data.ApiClient
import id.ralmelin.admin.data.LoginRequest
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.OfflineStore
import id.ralmelin.admin.data.OrderDto
import id.ralmelin.admin.data.SessionManager
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.printer.BluetoothPrinter
import id.ralmelin.admin.ui.screens.AnnouncementsScreen
import id.ralmelin.admin.ui.screens.AppearanceScreen
import id.ralmelin.admin.ui.screens.CustomersScreen
import id.ralmelin.admin.ui.screens.HomeScreen
import id.ralmelin.admin.ui.screens.LoginScreen
import id.ralmelin.admin.ui.screens.OrdersScreen
import id.ralmelin.admin.ui.screens.PosScreen
import id.ralmelin.admin.ui.screens.ProductsScreen
import id.ralmelin.admin.ui.screens.PromosScreen
import id.ralmelin.admin.ui.screens.RegisterScreen
import id.ralmelin.admin.ui.screens.SettingsScreen
import id.ralmelin.admin.ui.screens.StatsScreen
import id.ralmelin.admin.ui.screens.StoreSettingsScreen
import id.ralmelin.admin.ui.screens.SubscriptionScreen
import id.ralmelin.admin.ui.screens.TablesQrScreen
import id.ralmelin.admin.ui.screens.TvSettingsScreen
import id.ralmelin.admin.ui.theme.RalmelinColors
import id.ralmelin.admin.ui.theme.RalmelinTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The session and API client are built once per onCreate, and ApiClient.create receives that same
 * session; both instances are then handed to every screen through RalmelinAppRoot.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = SessionManager(this)
        val api = ApiClient.create(session)
        setContent { RalmelinTheme { RalmelinAppRoot(session, api) } }
    }
}

/**
 * Each constant supplies the text shown in the top bar and navigation items, plus the icon used by
 * those items. Only KASIR, PESANAN, PRODUK and PENGATURAN appear in the bar or rail (see
 * mainTabs); the rest are reached through callbacks from the settings, summary or subscription
 * screens.
 */
enum class MainTab(val label: String, val icon: ImageVector) {
    KASIR("Kasir", Icons.Outlined.PointOfSale),
    PESANAN("Pesanan", Icons.AutoMirrored.Outlined.ReceiptLong),
    PRODUK("Produk", Icons.Outlined.Inventory2),
    PENGATURAN("Pengaturan", Icons.Outlined.Settings),
    RINGKASAN("Ringkasan", Icons.Outlined.Home),
    LANGGANAN("Langganan", Icons.Outlined.CardMembership),
    PELANGGAN("Pelanggan", Icons.Outlined.People),
    LAPORAN("Laporan", Icons.Outlined.BarChart),
    MEJA_QR("Meja & QR", Icons.Outlined.QrCode2),
    LAYAR_MENU("Layar Menu", Icons.Outlined.Tv),
    PROMO("Promo", Icons.Outlined.LocalOffer),
    PENGUMUMAN("Pengumuman", Icons.AutoMirrored.Outlined.Announcement),
    PROFIL_TOKO("Profil Toko", Icons.Outlined.Storefront),
    TAMPILAN_TOKO("Tampilan Toko", Icons.Outlined.Palette),
}

// ============================================================
// App root
// ============================================================

@Composable
fun RalmelinAppRoot(session: SessionManager, api: RalmelinApi) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The session flows start as null here, so before stored values arrive the token looks logged
    // out and the store looks absent; the authChecked gate below covers the token case at
    // start-up.
    val token by session.tokenFlow.collectAsState(initial = null as String?)
    val store by session.storeFlow.collectAsState(initial = null as StoreDto?)
    val savedEmail by session.savedEmailFlow.collectAsState(initial = "")
    // First is the saved printer address and second its display name, matching
    // savePrinter(address, name) in the picker; both null means no printer has been chosen yet.
    val printerPair by session.printerFlow.collectAsState(initial = null as String? to null as String?)

    var authChecked by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once while this root stays composed; authChecked only turns true
    // after getToken has returned.
    LaunchedEffect(Unit) { session.getToken(); authChecked = true }

    var loginLoading by remember { mutableStateOf(false) }
    var loginError by remember { mutableStateOf<String?>(null) }
    var showRegister by remember { mutableStateOf(false) }

    // While false the function returns early, so none of the state, effects or polling declared
    // further down exist yet.
    if (!authChecked) {
        Box(Modifier.fillMaxSize().background(RalmelinColors.BgPage), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = RalmelinColors.Sky500) }
        return
    }

    // A blank token counts the same as null. Saving a login or clearing the session changes
    // tokenFlow, which recomposes this function into the other branch.
    if (token.isNullOrBlank()) {
        if (showRegister) {
            RegisterScreen(api, onRegistered = { email, _, s ->
                scope.launch {
                    // The registered email becomes the saved email so LoginScreen is prefilled
                    // through savedEmailFlow; the password argument is ignored and no login
                    // happens, so the user still has to sign in.
                    session.setSavedEmail(email.trim())
                    showRegister = false
                    Toast.makeText(ctx, "Akun ${s.name} berhasil dibuat. Silakan masuk.", Toast.LENGTH_LONG).show()
                }
            }, onBack = { showRegister = false })
        } else {
            LoginScreen(
                initialEmail = savedEmail,
                isLoading = loginLoading,
                errorMsg = loginError,
                onLogin = { email, password, rememberMe ->
                    scope.launch {
                        // Clearing the previous error before the request keeps a stale message
                        // from showing during the new attempt.
                        loginLoading = true
                        loginError = null
                        try {
                            val res = api.login(LoginRequest(email = email.trim(), password = password))
                            val body = res.body()
                            val newToken = body?.token
                            // All three checks must pass: an HTTP success with no body or a blank
                            // token is reported the same way as wrong credentials. Only this path
                            // saves the session, and the resulting token change moves the UI past
                            // the login screen.
                            if (res.isSuccessful && body != null && !newToken.isNullOrBlank()) {
                                session.saveLogin(newToken, email.trim(), rememberMe, body.store)
                            } else {
                                loginError = "Email atau kata sandi salah."
                            }
                        } catch (e: Exception) {
                            // Any thrown exception, such as a network failure, gets this message,
                            // kept apart from a rejected login.
                            loginError = "Gagal terhubung ke server."
                        } finally {
                            // Placed in finally so the loading state resets after success,
                            // rejection and exception alike.
                            loginLoading = false
                        }
                    }
                },
                onGoToRegister = { loginError = null; showRegister = true },
            )
        }
        return
    }

    // Logged in. If the subscription has expired, block with subscribe gate.
    if (store != null && store?.isActive == false) {
        // Only an explicitly inactive store blocks: a null store or a null isActive falls through
        // to the main shell. The gate has no navigation and its back callback does nothing; it is
        // left only once onPaid or onRefresh writes a store whose isActive is no longer false.
        Surface(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(), color = RalmelinColors.BgPage) {
            SubscriptionScreen(api, showSubscribeBanner = true, onBack = { /* no back -- must subscribe */ }, onPaid = { s ->
                scope.launch { session.updateStore(s) }
            }, onRefresh = {
                scope.launch { session.refreshStore(api, ctx) }
            })
        }
        return
    }

    // Declared after the early returns, so the shell's tab state starts on KASIR when the shell is
    // shown.
    var currentTab by remember { mutableStateOf(MainTab.KASIR) }
    // Where the subscription page's back button returns to.
    var subReturnTab by remember { mutableStateOf(MainTab.PENGATURAN) }

    // Sub-pages opened from the Pengaturan menu; each has its own header and back action.
    val isSettingsSubpage = currentTab in setOf(
        MainTab.PELANGGAN, MainTab.LAPORAN, MainTab.MEJA_QR, MainTab.LAYAR_MENU,
        MainTab.PROMO, MainTab.PENGUMUMAN, MainTab.PROFIL_TOKO, MainTab.TAMPILAN_TOKO,
    )
    // Enabled only for the subscription page, the summary page and the settings sub-pages; on the
    // four main tabs the press falls through to the default back behaviour. Example: LAPORAN goes
    // back to PENGATURAN, LANGGANAN opened from RINGKASAN goes back to RINGKASAN, and RINGKASAN
    // itself goes to PENGATURAN.
    BackHandler(enabled = currentTab == MainTab.LANGGANAN || currentTab == MainTab.RINGKASAN || isSettingsSubpage) {
        // Settings sub-pages step back to the menu; the subscription page returns to where it was opened from.
        currentTab = when {
            isSettingsSubpage -> MainTab.PENGATURAN
            currentTab == MainTab.LANGGANAN -> subReturnTab
            else -> MainTab.PENGATURAN
        }
    }

    // Number shown on the PESANAN badge. It has three writers: the poll below replaces it,
    // OrdersScreen replaces it through onPendingChange, and PosScreen raises it by one for a new
    // order; the next poll overwrites any local increment.
    var pendingCount by remember { mutableStateOf(0) }

    // Offline-first: track connectivity, and auto-drain the local pending-order
    // queue the moment the network comes back.
    var isOnline by remember { mutableStateOf(OfflineStore.isCurrentlyOnline(ctx)) }
    // Size of the local queue of orders not yet sent to the server; together with isOnline it
    // drives the banner and the auto-sync effect.
    val pendingSyncCount by OfflineStore.pendingCountFlow.collectAsState()
    var syncingOffline by remember { mutableStateOf(false) }
    // The network callback is registered when the shell enters composition and unregistered in
    // onDispose when it leaves, for example when a logout sends the UI back to the login stage.
    DisposableEffect(Unit) {
        // Load the stored count once; the network callback only reports changes.
        OfflineStore.refreshPendingCount(ctx)
        val unregister = OfflineStore.registerNetworkCallback(ctx) { online -> isOnline = online }
        onDispose { unregister() }
    }

    // force marks a sync the user started: only then are "nothing to sync" and failures reported,
    // while automatic runs stay silent unless orders were sent. The syncingOffline flag makes any
    // call during a running sync return at once, so two syncs never overlap.
    fun runOfflineSync(force: Boolean) {
        if (syncingOffline) return
        syncingOffline = true
        scope.launch {
            try {
                // The result carries how many orders went out and the last error; when synced is
                // above zero, for example 2, the success toast is shown and lastError is not
                // reported even if other entries failed.
                val result = OfflineStore.syncPending(ctx, api)
                val synced = result.synced
                if (synced > 0) {
                    Toast.makeText(ctx, "Sinkronisasi: $synced transaksi offline berhasil dikirim ke server.", Toast.LENGTH_SHORT).show()
                } else if (force && result.lastError != null) {
                    Toast.makeText(ctx, "Sinkronisasi gagal: ${result.lastError}", Toast.LENGTH_SHORT).show()
                } else if (force) {
                    Toast.makeText(ctx, "Tidak ada pesanan offline yang perlu disinkronkan.", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // A thrown exception is only reported for a manual sync; automatic failures stay
                // silent and are retried when the effect below fires again.
                if (force) Toast.makeText(ctx, "Sinkronisasi gagal: ${e.message ?: e.toString()}", Toast.LENGTH_SHORT).show()
            } finally {
                // Reloading the count in finally updates pendingSyncCount whether the sync worked
                // or not, and the flag is cleared afterwards, which unlocks the guard and the
                // Sinkron button.
                OfflineStore.refreshPendingCount(ctx)
                syncingOffline = false
            }
        }
    }

    // Re-keyed on both values, so it fires when the network returns and whenever the queue size
    // changes. Example: 3 queued, a sync sends 2, the count drops to 1, the effect runs again and
    // retries the remaining order while online.
    LaunchedEffect(isOnline, pendingSyncCount) {
        if (isOnline && pendingSyncCount > 0) runOfflineSync(false)
    }

    // Bluetooth printing: global so any tab can print a fresh order ticket.
    var showPrinterPicker by remember { mutableStateOf(false) }
    // Holds the action waiting on the permission dialog; it is set just before the request and
    // cleared in the result callback whether or not it ran.
    var pendingBluetoothAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    val btPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        // Run the action that waited for the permission, or tell the user why nothing happened.
        if (grants.values.all { it }) {
            // Only the requested permissions appear in grants, so this checks just the ones that
            // were missing; a denial drops the waiting action without running it.
            pendingBluetoothAction?.invoke()
        } else {
            Toast.makeText(ctx, "Izin Bluetooth dibutuhkan untuk mencetak ke Printer Bluetooth. Aktifkan lewat Pengaturan > Aplikasi.", Toast.LENGTH_LONG).show()
        }
        pendingBluetoothAction = null
    }

    fun ensureBluetoothPermission(onGranted: () -> Unit) {
        // From Android 12 (API level S) Bluetooth connect and scan are runtime permissions; on
        // older versions the list is empty, so missing is empty and the action runs immediately.
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            emptyList()
        }
        val missing = needed.filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
        // When every needed permission is held the action runs synchronously; otherwise it is
        // parked and only runs later from the launcher callback if all requested permissions are
        // granted.
        if (missing.isEmpty()) {
            onGranted()
        } else {
            pendingBluetoothAction = onGranted
            btPermissionLauncher.launch(missing.toTypedArray())
        }
    }

    // Shared by the POS and orders tabs. With no saved printer address it opens the picker and
    // returns without printing; with one it prints the order together with the current store, and
    // the Result from BluetoothPrinter decides which toast appears.
    fun printOrderNow(order: OrderDto) {
        ensureBluetoothPermission {
            val mac = printerPair.first
            if (mac.isNullOrBlank()) {
                showPrinterPicker = true
            } else {
                scope.launch {
                    val r = BluetoothPrinter.printOrder(ctx, mac, store, order)
                    Toast.makeText(ctx, if (r.isSuccess) "Struk terkirim ke printer" else "Gagal: ${r.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Global poll for new orders → drives the Pesanan (Antrean) badge.
    LaunchedEffect(token) {
        // Restarted whenever token changes and repeats until cancelled. A success with ok true
        // sets the badge; 401 clears the session and stops the loop, sending the UI back to login;
        // 403 fetches the subscription and saves its store, so an inactive store brings up the
        // gate. Other codes and thrown exceptions are ignored and polling continues.
        while (true) {
            try {
                val res = api.notifPoll()
                if (res.isSuccessful && res.body()?.ok == true) {
                    pendingCount = res.body()!!.pendingCount
                } else if (res.code() == 401) {
                    session.clear()
                    break
                } else if (res.code() == 403) {
                    // Subscription expired: re-fetch store so gate appears.
                    runCatching { api.subscription() }.getOrNull()?.body()?.store?.let { s -> session.updateStore(s) }
                }
            } catch (_: Exception) {}
            // The wait follows every attempt, including failed ones, so errors are retried every
            // 25 seconds instead of in a tight loop.
            delay(25_000L)
        }
    }

    // Adaptive navigation: bottom bar on phones, side rail ≥600dp.
    val configuration = LocalConfiguration.current
    // Example: a phone reporting 411dp gets the bottom bar, while a tablet reporting 800dp gets
    // the side rail.
    val isWide = configuration.screenWidthDp >= 600
    // Only these four appear in the bar or rail; every other tab is reached through callbacks from
    // screens.
    val mainTabs = listOf(MainTab.KASIR, MainTab.PESANAN, MainTab.PRODUK, MainTab.PENGATURAN)
    // Cap content width on wide screens; the main work tabs stay full width.
    val maxContentWidth = if (currentTab == MainTab.KASIR || currentTab == MainTab.PESANAN || currentTab == MainTab.PRODUK) Dp.Unspecified else 720.dp

    Scaffold(
        topBar = {
            Surface(color = Color.White, shadowElevation = 1.dp) {
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Shows empty text while no store is saved; the weight pushes the current tab
                    // label to the right edge.
                    Text(store?.name ?: "", fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(currentTab.label, fontSize = 13.sp, color = RalmelinColors.Slate600)
                }
            }
        },
        bottomBar = {
            if (!isWide) {
                // Drawn only on narrow screens; the wide layout places the rail inside the content
                // row instead.
                NavigationBar(modifier = Modifier.shadow(elevation = 8.dp), containerColor = Color.White, tonalElevation = 0.dp) {
                    mainTabs.forEach { tab ->
                        val selected = tab == currentTab || (tab == MainTab.PENGATURAN && isSettingsSubpage)
                        // PENGATURAN stays highlighted while a settings sub-page is open, since
                        // those pages have no item of their own in mainTabs.
                        NavigationBarItem(
                            selected = selected,
                            onClick = { currentTab = tab },
                            icon = {
                                BadgedBox(badge = {
                                    if (tab == MainTab.PESANAN && pendingCount > 0) Badge { Text(pendingCount.toString(), fontSize = 10.sp) }
                                }) {
                                    Icon(tab.icon, contentDescription = tab.label)
                                }
                            },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
        containerColor = RalmelinColors.BgPage,
    ) { innerPadding ->
        Row(Modifier.fillMaxSize().padding(innerPadding)) {
            if (isWide) {
                // Same items, selection rule and badge as the bottom bar, placed to the left of
                // the content on wide screens.
                NavigationRail(modifier = Modifier.fillMaxHeight().shadow(elevation = 4.dp), containerColor = Color.White) {
                    mainTabs.forEach { tab ->
                        val selected = tab == currentTab || (tab == MainTab.PENGATURAN && isSettingsSubpage)
                        NavigationRailItem(
                            selected = selected,
                            onClick = { currentTab = tab },
                            icon = {
                                BadgedBox(badge = {
                                    if (tab == MainTab.PESANAN && pendingCount > 0) Badge { Text(pendingCount.toString(), fontSize = 10.sp) }
                                }) {
                                    Icon(tab.icon, contentDescription = tab.label)
                                }
                            },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
            // TopCenter alignment keeps the width-capped column horizontally centred on wide
            // screens.
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
                // For KASIR, PESANAN and PRODUK the width is unspecified and the column fills the
                // row; every other tab is limited to 720dp while still filling narrower screens.
                Column(Modifier.fillMaxHeight().then(if (maxContentWidth == Dp.Unspecified) Modifier.fillMaxWidth() else Modifier.widthIn(max = maxContentWidth).fillMaxWidth())) {
                    // Offline / pending-sync banner.
                    if (!isOnline || pendingSyncCount > 0) {
                        // Offline takes priority: the dark bar appears whenever disconnected, even
                        // with zero queued orders, while the lighter bar appears online only while
                        // orders remain queued.
                        Surface(modifier = Modifier.fillMaxWidth(), color = Color(if (!isOnline) 0xFF111111 else 0xFFFFEDE0)) {
                            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    if (!isOnline) "Offline — $pendingSyncCount transaksi menunggu sinkron" else "$pendingSyncCount transaksi offline belum tersinkron",
                                    fontSize = 13.sp,
                                    color = if (!isOnline) Color.White else RalmelinColors.Slate600,
                                    modifier = Modifier.weight(1f),
                                )
                                // The manual button is offered only while online with queued
                                // orders, and it is disabled during any sync, including an
                                // automatic one.
                                if (isOnline && pendingSyncCount > 0) {
                                    TextButton(onClick = { runOfflineSync(true) }, enabled = !syncingOffline) {
                                        Text(if (syncingOffline) "Menyinkron…" else "Sinkron")
                                    }
                                }
                            }
                        }
                    }
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Every MainTab value has its own branch, so each tab maps to exactly one
                    // screen.
                    when (currentTab) {
                        // Only orders with status pending or waiting raise the badge; any other
                        // status leaves it unchanged.
                        MainTab.KASIR -> PosScreen(api,
                            onOrderCreated = { order -> if (order.status in listOf("pending", "waiting")) pendingCount += 1 },
                            onPrint = { order -> printOrderNow(order) })
                        MainTab.PESANAN -> OrdersScreen(api,
                            onPendingChange = { pendingCount = it },
                            onPrint = { order -> printOrderNow(order) })
                        MainTab.PRODUK -> ProductsScreen(api)
                        // Opening the subscription page from here records RINGKASAN as its return
                        // tab, so its back button and the system back both come back here.
                        MainTab.RINGKASAN -> HomeScreen(api,
                            onOpenPos = { currentTab = MainTab.KASIR },
                            onOpenOrders = { currentTab = MainTab.PESANAN },
                            onOpenSubscription = { subReturnTab = MainTab.RINGKASAN; currentTab = MainTab.LANGGANAN })
                        // Non-blocking form of the gate; back returns to subReturnTab. Paying or
                        // refreshing writes the store into the session, so a store whose isActive
                        // becomes false would switch the UI to the blocking gate above.
                        MainTab.LANGGANAN -> SubscriptionScreen(api, showSubscribeBanner = false,
                            onBack = { currentTab = subReturnTab },
                            onPaid = { s ->
                                scope.launch { session.updateStore(s) }
                            },
                            onRefresh = {
                                scope.launch { session.refreshStore(api, ctx) }
                            })
                        // Each settings sub-page's back callback returns to PENGATURAN, matching
                        // what the BackHandler does for the same tabs.
                        MainTab.PELANGGAN -> CustomersScreen(api, onBack = { currentTab = MainTab.PENGATURAN })
                        MainTab.LAPORAN -> StatsScreen(api, onBack = { currentTab = MainTab.PENGATURAN })
                        MainTab.MEJA_QR -> TablesQrScreen(api, onBack = { currentTab = MainTab.PENGATURAN })
                        MainTab.LAYAR_MENU -> TvSettingsScreen(api, onBack = { currentTab = MainTab.PENGATURAN })
                        MainTab.PROMO -> PromosScreen(api, onBack = { currentTab = MainTab.PENGATURAN })
                        MainTab.PENGUMUMAN -> AnnouncementsScreen(api, onBack = { currentTab = MainTab.PENGATURAN })
                        // The saved store is written into the session so the top-bar name and
                        // every other reader of storeFlow update.
                        MainTab.PROFIL_TOKO -> StoreSettingsScreen(api, onBack = { currentTab = MainTab.PENGATURAN }, onStoreUpdated = { s: StoreDto ->
                            scope.launch { session.updateStore(s) }
                        })
                        MainTab.TAMPILAN_TOKO -> AppearanceScreen(api, onBack = { currentTab = MainTab.PENGATURAN }, onSaved = { s: StoreDto ->
                            scope.launch { session.updateStore(s) }
                        })
                        // The settings menu only switches currentTab or calls the shared helpers
                        // in this function for printer choice, test printing and logout.
                        MainTab.PENGATURAN -> SettingsScreen(
                            store = store,
                            printerName = printerPair.second,
                            onOpenSummary = { currentTab = MainTab.RINGKASAN },
                            onOpenCustomers = { currentTab = MainTab.PELANGGAN },
                            onOpenStats = { currentTab = MainTab.LAPORAN },
                            onOpenTables = { currentTab = MainTab.MEJA_QR },
                            onOpenTv = { currentTab = MainTab.LAYAR_MENU },
                            onOpenPromo = { currentTab = MainTab.PROMO },
                            onOpenAnnouncements = { currentTab = MainTab.PENGUMUMAN },
                            onOpenStore = { currentTab = MainTab.PROFIL_TOKO },
                            onOpenAppearance = { currentTab = MainTab.TAMPILAN_TOKO },
                            onOpenSubscription = { subReturnTab = MainTab.PENGATURAN; currentTab = MainTab.LANGGANAN },
                            onPickPrinter = {
                                ensureBluetoothPermission { showPrinterPicker = true }
                            },
                            onTestPrint = {
                                ensureBluetoothPermission {
                                    // Same rule as printOrderNow: with no saved address the picker
                                    // opens instead of printing.
                                    val mac = printerPair.first
                                    if (mac.isNullOrBlank()) {
                                        showPrinterPicker = true
                                    } else {
                                        scope.launch { printTestSuspend(ctx, mac, store) }
                                    }
                                }
                            },
                            onLogout = {
                                scope.launch {
                                    // runCatching keeps a failed server logout from stopping the
                                    // local clearing; clearing the session last blanks the token
                                    // and returns the UI to the login screen.
                                    runCatching { api.logout() }
                                    OfflineStore.clearAll(ctx)
                                    session.clear()
                                }
                            },
                        )
                    }
                    }
                }
            }
        }
    }

    // Dialog drawn over whichever tab is open. The bonded device list is read when the dialog
    // opens; because this block leaves composition when closed, reopening reads the list again.
    if (showPrinterPicker) {
        val devices = remember(showPrinterPicker) { BluetoothPrinter.bondedDevices(ctx) }
        AlertDialog(
            onDismissRequest = { showPrinterPicker = false },
            confirmButton = { TextButton(onClick = { showPrinterPicker = false }) { Text("Tutup") } },
            title = { Text("Pilih Printer", fontWeight = FontWeight.Bold) },
            text = {
                if (devices.isEmpty()) {
                    Text("Tidak ada perangkat Bluetooth yang terpasang (paired). Pastikan Bluetooth menyala dan pasangkan printer di Pengaturan Bluetooth HP terlebih dahulu.", fontSize = 13.sp, color = RalmelinColors.Slate600)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each entry destructures to name then address; the row whose address
                        // equals the saved one is highlighted.
                        devices.forEach { (name, address) ->
                            val selected = printerPair.first == address
                            Surface(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    scope.launch {
                                        // Saving changes printerFlow, so the highlight and the
                                        // printer name in settings update; the dialog closes only
                                        // after the save finishes. Choosing a printer does not
                                        // resume the print that opened the dialog.
                                        session.savePrinter(address, name)
                                        showPrinterPicker = false
                                        Toast.makeText(ctx, "Printer $name dipilih.", Toast.LENGTH_SHORT).show()
                                    }
                                },
                                shape = RoundedCornerShape(10.dp),
                                color = if (selected) RalmelinColors.Sky50 else Color.White,
                                border = BorderStroke(1.dp, if (selected) RalmelinColors.Sky500 else RalmelinColors.Border),
                            ) {
                                PrinterRowContent(selected, name, address)
                            }
                        }
                    }
                }
            },
            containerColor = Color.White,
        )
    }
}
