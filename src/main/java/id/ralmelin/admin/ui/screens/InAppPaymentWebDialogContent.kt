/*
 * Shows an invoice's payment page in a full-screen WebView below a white header built from the
 * invoice and the dismiss and status-check callbacks. The WebView's client writes the shared
 * pageLoading state on page start and finish, and this content reads it to show or hide a thin
 * progress bar. Links whose scheme is not http or https never load in the WebView and are handed
 * to any app on the device that can view them.
 */
package id.ralmelin.admin.ui.screens

import android.content.Context
import android.content.Intent
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import id.ralmelin.admin.data.SubInvoiceDto
import id.ralmelin.admin.ui.theme.RalmelinColors

internal class InAppPaymentWebDialogContent(
    private val onDismiss: () -> Unit,
    private val onCheckStatus: () -> Unit,
    private val ctx: Context,
    private val invoice: SubInvoiceDto,
    private val pageLoading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header comes first in the column, so it stays fixed above the progress bar and
            // the WebView, which takes the remaining height.
            Surface(color = Color.White, shadowElevation = 2.dp) {
                InAppPaymentWebDialogSurfaceContent(
                    onDismiss = onDismiss,
                    onCheckStatus = onCheckStatus,
                    invoice = invoice,
                )
            }
            // True from onPageStarted until onPageFinished, so each new navigation inside the
            // WebView shows the bar again.
            if (pageLoading.value) {
                LinearProgressIndicator(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = RalmelinColors.Orange500,
                    trackColor = RalmelinColors.SurfaceMuted,
                )
            }
            // The factory closure captures these locals, so the client writes to this state object
            // and starts activities with this context.
            val composeInvoice = invoice
            val composePageLoadingState = pageLoading
            val composeCtx = ctx
            // The WebView factory is rebuilt only when the callbacks, context or invoice change
            val factory =
                remember(onDismiss, onCheckStatus, ctx, invoice) {
                    { c: Context ->
                        WebView(c).apply {
                            // JavaScript and DOM storage are enabled for the payment page.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            // Plain-http resources requested by an https page are blocked.
                            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            webViewClient =
                                object : WebViewClient() {
                                    override fun onPageStarted(
                                        view: WebView?,
                                        url: String?,
                                        favicon: android.graphics.Bitmap?,
                                    ) {
                                        composePageLoadingState.value = true
                                    }

                                    override fun onPageFinished(
                                        view: WebView?,
                                        url: String?,
                                    ) {
                                        composePageLoadingState.value = false
                                    }

                                    override fun shouldOverrideUrlLoading(
                                        view: WebView?,
                                        request: android.webkit.WebResourceRequest?,
                                    ): Boolean {
                                        // Returning true consumes the navigation, and false lets
                                        // the WebView load it. For example, an https link returns
                                        // false and opens in place, while a link with a custom app
                                        // scheme goes to startActivity and is consumed.
                                        val u = request?.url
                                        val s = u?.toString().orEmpty()
                                        val scheme = u?.scheme?.lowercase().orEmpty()
                                        // A null request gives an empty scheme, so it also takes
                                        // this branch; runCatching discards any failure to start
                                        // an activity, such as no app handling the link, and the
                                        // WebView stays on its page.
                                        if (!(scheme == "http" || scheme == "https")) {
                                            runCatching { composeCtx.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(s))) }
                                            return true
                                        }
                                        return false
                                    }
                                }
                            // The link loads once, when the factory creates the WebView;
                            // AndroidView gets no update block, so recomposition does not reload
                            // it.
                            loadUrl(composeInvoice.linkBayar)
                        }
                    }
                }
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = factory,
            )
        }
    }
}
