package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import id.ralmelin.admin.billing.PlayBillingManager

// Releases the billing connection when the screen leaves composition.
class BillingDisposableEffect(
    private val billingManager: PlayBillingManager,
) : DisposableEffectResult {
    /**
     * Compose also calls this when the effect's keys change, not only on exit.
     */
    override fun dispose() {
        billingManager.destroy()
    }
}
