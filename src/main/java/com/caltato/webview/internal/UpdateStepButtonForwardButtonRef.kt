/*
 * Exposes one fragment's forwardButton as a bound property reference that reads and writes it
 * directly.
 */
package com.caltato.webview.internal

import android.view.View
import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound mutable reference to [WebViewFragment]'s forwardButton property. */
internal class UpdateStepButtonForwardButtonRef(fragment: WebViewFragment) :
    MutablePropertyReference0Impl(
        fragment, WebViewFragment::class.java, "forwardButton",
        "getForwardButton()Landroid/view/View;", 0
    ) {
    /**
     * The receiver is the constructor's fragment, so each read returns that instance's current
     * forwardButton.
     */
    override fun get(): Any? {
        return (this.receiver as WebViewFragment).forwardButton
    }

    override fun set(value: Any?) {
        (this.receiver as WebViewFragment).forwardButton = value as View?
    }
}
