package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.Composable
import id.ralmelin.admin.data.StoreDto

/**
 * Content that renders [SettingsStore] with the captured store and actions.
 */
fun SettingsStoreContent(
    store: StoreDto,
    name: String,
    onEdit: () -> Unit,
    onOpenStore: () -> Unit,
    onManageTeam: () -> Unit,
    onDeliverySettings: () -> Unit,
    onIndoDeliveryArea: () -> Unit,
    onStoreCustomization: () -> Unit,
    onSubscription: () -> Unit,
    onQrImages: () -> Unit,
    onTutorials: () -> Unit,
    onNotifications: () -> Unit,
    onVoice: () -> Unit,
    onAppLock: () -> Unit,
    onPrivacy: () -> Unit
): @Composable () -> Unit = {
    SettingsStore(
        store,
        name,
        onEdit,
        onOpenStore,
        onManageTeam,
        onDeliverySettings,
        onIndoDeliveryArea,
        onStoreCustomization,
        onSubscription,
        onQrImages,
        onTutorials,
        onNotifications,
        onVoice,
        onAppLock,
        onPrivacy
    )
}
