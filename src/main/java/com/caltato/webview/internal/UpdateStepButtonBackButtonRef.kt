/*
 * Exposes one fragment's backButton as a bound property reference that reads and writes it
 * directly.
 */
package com.caltato.webview.internal

import android.view.View
import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound mutable reference to [WebViewFragment]'s backButton property. */
internal class UpdateStepButtonBackButtonRef(fragment: WebViewFragment) : MutablePropertyReference0Impl(
    fragment, WebViewFragment::class.java, "backButton",
    "getBackButton()Landroid/view/View;", 0
) {
    override fun get(): Any? {
        return (this.receiver as WebViewFragment).backButton
    }

    /**
     * A null value clears the button; any non-View value fails the cast with ClassCastException.
     */
    override fun set(value: Any?) {
        (this.receiver as WebViewFragment).backButton = value as View?
    }
}
