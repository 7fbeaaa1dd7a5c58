/*
 * Shows the shared notice in a banner as a lazy list item; dismissing it sets the notice back to
 * null.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NoticeBannerItem(
    private val notice: MutableState<String?>,
    private val noticeIsError: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Dismissing clears only the notice text; the error flag keeps its last value.
        AdminNoticeBanner(notice.value, noticeIsError.value) { notice.value = null }
    }
}
