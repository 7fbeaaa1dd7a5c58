package id.ralmelin.admin

import android.content.Context
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.OfflineStore
import id.ralmelin.admin.data.SessionManager

private suspend fun logoutSuspend(api: RalmelinApi, context: Context, manager: SessionManager) {
    // A failed server logout is ignored; local data is cleared regardless
    try {
        api.logout()
    } catch (e: Exception) {
    }
    // Local stores are cleared only after the server call has returned or thrown.
    OfflineStore.clearAll(context)
    manager.clear()
}
