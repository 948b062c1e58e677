package com.caltato.webview

/** Events of the open web view. A null exception means success. */
interface GpmWebViewListener {
    fun onOpenEvent(e: GpmWebViewException?)

    fun onCloseEvent(e: GpmWebViewException?)

    fun onSchemeEvent(scheme: String, e: GpmWebViewException?)

    fun onPageLoadEvent(url: String)
}
