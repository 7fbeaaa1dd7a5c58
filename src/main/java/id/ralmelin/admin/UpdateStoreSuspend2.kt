/*
 * Passes the store record straight to the session manager's updateStore as a suspending call.
 */
package id.ralmelin.admin

import id.ralmelin.admin.data.SessionManager
import id.ralmelin.admin.data.StoreDto

private suspend fun updateStoreSuspend(manager: SessionManager, dto: StoreDto) {
    manager.updateStore(dto)
}
