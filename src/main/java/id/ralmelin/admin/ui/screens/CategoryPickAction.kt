/*
 * Selecting a listed category turns custom-category mode off and copies that category's key into
 * the shared input state.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.MutableState
import id.ralmelin.admin.data.CategoryDto

internal class CategoryPickAction(
    private val cat: CategoryDto,
    private val useCustomCat: MutableState<Boolean>,
    private val catInput: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        useCustomCat.value = false
        catInput.value = cat.key
    }
}
