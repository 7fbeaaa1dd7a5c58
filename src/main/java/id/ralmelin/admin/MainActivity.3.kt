package id.ralmelin.admin

import android.Manifest
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import id.ralmelin.admin.data.OrderDto
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.printer.BluetoothPrinter
import id.ralmelin.admin.ui.theme.RalmelinColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
private fun setPendingBluetoothAction(
    pendingBluetoothAction: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    function: (() -> Unit)?,
) {
    pendingBluetoothAction.value = function
}

@OptIn(ExperimentalMaterial3Api::class)
private fun onBluetoothPermissionResult(
    ctx: android.content.Context,
    pendingBluetoothAction: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    grants: Map<String, Boolean>,
) {
    // Every requested permission must be granted. An empty map also counts as granted, because
    // all() is true on no entries.
    val granted = grants.values.all { it }
    if (granted) {
        pendingBluetoothAction.value?.invoke()
    } else {
        Toast.makeText(ctx, "Izin Bluetooth diperlukan untuk mencetak struk", Toast.LENGTH_SHORT).show()
    }
    // Cleared after both outcomes, so a later grant never reruns a stale action. There is one
    // slot: a second request before the result overwrites the first action.
    setPendingBluetoothAction(pendingBluetoothAction, null)
}

@OptIn(ExperimentalMaterial3Api::class)
private fun ensureBluetoothPermission(
    ctx: android.content.Context,
    btPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingBluetoothAction: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    onGranted: () -> Unit,
) {
    if (BluetoothPrinter.hasConnectPermission(ctx)) { onGranted(); return }
    // The BLUETOOTH_CONNECT and BLUETOOTH_SCAN runtime permissions exist only from Android 12 (S).
    // Older versions run the action directly without asking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Stored before launching so the result callback can find the action to run once the user
        // answers.
        setPendingBluetoothAction(pendingBluetoothAction, onGranted)
        btPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            )
        )
    } else {
        onGranted()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
private fun printOrderNow(
    ctx: android.content.Context,
    scope: CoroutineScope,
    printerPair: androidx.compose.runtime.State<Pair<String?, String?>>,
    showPrinterPicker: androidx.compose.runtime.MutableState<Boolean>,
    store: androidx.compose.runtime.State<StoreDto>,
    btPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingBluetoothAction: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    order: OrderDto,
) {
    ensureBluetoothPermission(ctx, btPermissionLauncher, pendingBluetoothAction) {
        val mac = printerPair.value.first
        // A null or blank address means no printer is chosen yet, so open the picker instead of
        // printing.
        if (mac.isNullOrBlank()) {
            Toast.makeText(ctx, "Pilih printer Bluetooth di Pengaturan dulu", Toast.LENGTH_SHORT).show()
            showPrinterPicker.value = true
        } else {
            // The store is read when the print starts, not when the permission was first
            // requested.
            scope.launch { printReceipt(ctx, mac, order, store.value) }
        }
    }
}

/** The settings tab also stays highlighted while one of its subpages (summary, subscription) is open. */
private fun isTabSelected(
    isSettingsSubpage: Boolean,
    currentTab: MutableState<MainTab>,
    tab: MainTab,
): Boolean =
    currentTab.value == tab || tab == MainTab.PENGATURAN &&
        (currentTab.value == MainTab.RINGKASAN || currentTab.value == MainTab.LANGGANAN || isSettingsSubpage)

@Composable
private fun TabIcon(
    tab: MainTab,
    selected: Boolean,
    pendingCount: Int,
) {
    val content: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            tab.icon,
            contentDescription = tab.label,
            modifier = Modifier.size(24.dp),
        )
    }
    // The badge shows only on the orders tab and only for a positive count. Zero or less shows the
    // plain icon.
    if (tab == MainTab.PESANAN && pendingCount > 0) {
        BadgedBox(
            badge = {
                Badge(
                    containerColor = RalmelinColors.orange500,
                    contentColor = Color.White,
                ) {
                    Text(pendingCount.toString())
                }
            }
        ) { content() }
    } else {
        content()
    }
}
