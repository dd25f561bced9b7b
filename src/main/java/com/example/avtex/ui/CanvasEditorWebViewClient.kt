/*
 * Mirrors WebView page loads into two Compose states: a start sets loading and clears any earlier
 * error, a finish clears loading, and a main-frame error clears loading and sets the error flag.
 */
package com.example.avtex.ui

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class CanvasEditorWebViewClient internal constructor(
    private val webViewLoading: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        webViewLoading.value = true
        hasError.value = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        webViewLoading.value = false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Subresource failures are ignored; a null request still counts as main-frame, since null
        // == false is false.
        if (request?.isForMainFrame == false) return
        webViewLoading.value = false
        hasError.value = true
    }
}
