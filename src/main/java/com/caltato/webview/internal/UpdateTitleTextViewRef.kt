/*
 * Exposes one fragment's titleView as a bound property reference that reads and writes it
 * directly.
 */
package com.caltato.webview.internal

import android.widget.TextView
import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound mutable reference to [WebViewFragment]'s titleView property. */
internal class UpdateTitleTextViewRef(fragment: WebViewFragment) :
    MutablePropertyReference0Impl(
        fragment, WebViewFragment::class.java, "titleView",
        "getTitleView()Landroid/widget/TextView;", 0
    ) {
    override fun get(): Any? {
        return (this.receiver as WebViewFragment).titleView
    }

    /**
     * Null clears the title view; a non-TextView value throws ClassCastException from the cast.
     */
    override fun set(value: Any?) {
        (this.receiver as WebViewFragment).titleView = value as TextView?
    }
}
