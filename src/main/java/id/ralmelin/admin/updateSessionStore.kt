/*
 * Passes the updated store record straight to the session manager's updateStore.
 */
package id.ralmelin.admin

import id.ralmelin.admin.data.SessionManager
import id.ralmelin.admin.data.StoreDto

suspend fun updateSessionStore(session: SessionManager, updated: StoreDto) {
    session.updateStore(updated)
}
