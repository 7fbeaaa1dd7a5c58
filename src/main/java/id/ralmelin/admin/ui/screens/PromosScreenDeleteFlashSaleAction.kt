/*
 * Wraps a flash-sale delete as a plain () -> Unit so a click handler can start deleteFlashSale in
 * the given scope. invoke returns at once, and the request runs in the launched coroutine.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.MutableState
import id.ralmelin.admin.data.FlashSaleDto
import id.ralmelin.admin.data.RalmelinApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PromosScreenDeleteFlashSaleAction(
    private val scope: CoroutineScope,
    private val api: RalmelinApi,
    private val f: FlashSaleDto,
    private val busy: MutableState<Boolean>,
    private val flashes: MutableState<List<FlashSaleDto>>,
    private val notice: MutableState<String>,
    private val noticeIsError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { deleteFlashSale(api, f, busy, flashes, notice, noticeIsError) }
    }
}
