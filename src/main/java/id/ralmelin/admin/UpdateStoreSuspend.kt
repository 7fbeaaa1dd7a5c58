/*
 * Passes the store record to the session manager's updateStore, suspending until it returns.
 */
package id.ralmelin.admin

import id.ralmelin.admin.data.SessionManager
import id.ralmelin.admin.data.StoreDto

private suspend fun updateStoreSuspend(manager: SessionManager, dto: StoreDto) {
    manager.updateStore(dto)
}
