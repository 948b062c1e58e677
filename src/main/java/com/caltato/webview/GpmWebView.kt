/*
 * Opens, drives and closes one web-view screen over a given Activity, for callers on any thread.
 * The three show functions differ only in how they load content. show checks the input, refuses a
 * second screen while fragment is set, attaches the screen, loads the content and then reports
 * success. The fragment field is the shared state: show sets it, close clears it, and the script
 * and navigation calls act on it or do nothing when it is null. Every access to it runs on the
 * main thread through onUiThread.
 */
package com.caltato.webview

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.caltato.webview.internal.WebViewFragment
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

/**
 * Shows one web view at a time over the game's Activity. The game calls from its own thread; the
 * view and WebView work runs on the UI thread.
 */
object GpmWebView {
    private var fragment: WebViewFragment? = null

    @JvmStatic
    fun showUrl(
        activity: Activity?, data: String?, configuration: GpmWebViewConfiguration,
        schemeList: List<String>?, listener: GpmWebViewListener
    ) = show(activity, data, configuration, schemeList, listener) { webView, url -> webView.loadUrl(url) }

    @JvmStatic
    fun showHtmlFile(
        activity: Activity?, data: String?, configuration: GpmWebViewConfiguration,
        schemeList: List<String>?, listener: GpmWebViewListener
    ) = show(activity, data, configuration, schemeList, listener) { webView, path ->
        webView.settings.allowFileAccess = true
        webView.loadUrl(Uri.fromFile(File(path)).toString())
    }

    @JvmStatic
    fun showHtmlString(
        activity: Activity?, data: String?, configuration: GpmWebViewConfiguration,
        schemeList: List<String>?, listener: GpmWebViewListener
    ) = show(activity, data, configuration, schemeList, listener) { webView, html ->
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    private fun show(
        activity: Activity?, data: String?, configuration: GpmWebViewConfiguration,
        schemeList: List<String>?, listener: GpmWebViewListener, load: (WebView, String) -> Unit
    ) {
        // Checked on the caller's thread before any UI work. An empty string counts as missing
        // data, and a null activity is reported first when both are missing.
        if (activity == null || data.isNullOrEmpty()) {
            listener.onOpenEvent(GpmWebViewException(if (activity == null) "activity is null" else "data is null or empty"))
            return
        }
        onUiThread {
            // Only one screen at a time: a second open is reported as an error and the first
            // screen keeps its page.
            if (fragment != null) {
                listener.onOpenEvent(GpmWebViewException("a web view is already open"))
                return@onUiThread
            }
            if (configuration.isClearCookie) {
                CookieManager.getInstance().removeAllCookies(null)
            }
            val shown = WebViewFragment()
            shown.configuration = configuration
            shown.schemeList = schemeList.orEmpty()
            shown.listener = listener
            // commitNow runs the fragment's view creation before it returns, so the webView!!
            // below finds the view that onCreateView built.
            activity.fragmentManager.beginTransaction().add(android.R.id.content, shown).commitNow()
            fragment = shown
            load(shown.webView!!, data)
            listener.onOpenEvent(null)
        }
    }

    @JvmStatic
    fun close(activity: Activity?) = onUiThread {
        // With nothing open this returns without sending a close event; a null activity falls back
        // to the fragment's own.
        val shown = fragment ?: return@onUiThread
        fragment = null
        (activity ?: shown.activity).fragmentManager.beginTransaction().remove(shown).commitNow()
        shown.listener?.onCloseEvent(null)
    }

    @JvmStatic
    fun executeJavaScript(activity: Activity?, script: String?) = onUiThread {
        // A null script or no open screen makes this do nothing; the script's result is discarded.
        fragment?.webView?.evaluateJavascript(script ?: return@onUiThread, null)
    }

    @JvmStatic
    fun canGoBack() = onUiThread { fragment?.webView?.canGoBack() ?: false }

    @JvmStatic
    fun canGoForward() = onUiThread { fragment?.webView?.canGoForward() ?: false }

    @JvmStatic
    fun goBack() = onUiThread { fragment?.goBack() }

    @JvmStatic
    fun goForward() = onUiThread { fragment?.goForward() }

    /**
     * On the main thread the block runs inline, because posting and then waiting there would wait
     * on the thread that must run it. From any other thread it is posted as a FutureTask, and
     * get() blocks until it finishes, returning its value or rethrowing its failure inside
     * ExecutionException.
     */
    private fun <T> onUiThread(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return block()
        }
        val task = FutureTask(Callable { block() })
        Handler(Looper.getMainLooper()).post(task)
        return task.get()
    }
}
