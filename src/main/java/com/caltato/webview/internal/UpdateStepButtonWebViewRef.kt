/*
 * Exposes one fragment's webView as a bound property reference that reads and writes it directly.
 */
package com.caltato.webview.internal

import android.webkit.WebView
import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound mutable reference to [WebViewFragment]'s webView property. */
internal class UpdateStepButtonWebViewRef(fragment: WebViewFragment) : MutablePropertyReference0Impl(
    fragment, WebViewFragment::class.java, "webView",
    "getWebView()Landroid/webkit/WebView;", 0
) {
    override fun get(): Any? {
        return (this.receiver as WebViewFragment).webView
    }

    /**
     * Null clears the field; a value that is not a WebView throws ClassCastException.
     */
    override fun set(value: Any?) {
        (this.receiver as WebViewFragment).webView = value as WebView?
    }
}
