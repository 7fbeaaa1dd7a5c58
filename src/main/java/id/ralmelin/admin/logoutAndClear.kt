/*
 * Ends the session by calling server logout, then wiping offline data and the saved session.
 */
package id.ralmelin.admin

import android.content.Context

import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.OfflineStore
import id.ralmelin.admin.data.SessionManager

suspend fun logoutAndClear(api: RalmelinApi, context: Context, session: SessionManager) {
    // A failed server logout is swallowed so local clearing still runs.
    try { api.logout() } catch (e: Exception) { /* ignore */ }
    OfflineStore.clearAll(context)
    session.clear()
}
