/*
 * Builds the web-view screen from a layout and a GpmWebViewConfiguration, wires up its buttons,
 * and reports page events to the listener. GpmWebView sets configuration, schemeList and listener
 * before adding the fragment. onCreateView reads configuration at once, so the lateinit read
 * throws if it is not set first. setUp configures the main WebView and, through recursion, each
 * window a page opens, stacking those windows in the same container. The back and forward buttons
 * and the title are refreshed after steps, finished loads and title changes.
 */
package com.caltato.webview.internal

import android.app.Fragment
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.caltato.webview.GpmWebView
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewListener
import com.caltato.webview.GpmWebViewStyle
import com.dorvalix.technology.R

/** The web-view screen that GpmWebView adds over the game's Activity: a navigation bar over the WebView. */
class WebViewFragment : Fragment() {
    var backButton: View? = null
    var forwardButton: View? = null
    var webView: WebView? = null
    var titleView: TextView? = null
    lateinit var configuration: GpmWebViewConfiguration
    /**
     * Prefixes of URLs that go to the listener instead of loading; when the list is empty, every
     * URL loads normally.
     */
    var schemeList: List<String> = emptyList()
    var listener: GpmWebViewListener? = null
    /**
     * Last title the page reported, shown only when no title is configured.
     */
    private var pageTitle: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.webview_fragment, container, false)
        if (configuration.style == GpmWebViewStyle.POPUP) {
            // POPUP insets the screen by 32 dp on each side; at density 2.0 that is 64 px.
            val margin = (32 * resources.displayMetrics.density).toInt()
            (root.layoutParams as ViewGroup.MarginLayoutParams).setMargins(margin, margin, margin, margin)
        }
        root.find<View>(R.id.navigation_bar).apply {
            visibility = shownIf(configuration.isNavigationBarVisible)
            setBackgroundColor(configuration.navigationBarColor)
        }
        backButton = root.find<View>(R.id.back_button).apply {
            visibility = shownIf(configuration.isBackButtonVisible)
            setOnClickListener { goBack() }
        }
        forwardButton = root.find<View>(R.id.forward_button).apply {
            visibility = shownIf(configuration.isForwardButtonVisible)
            setOnClickListener { goForward() }
        }
        root.find<View>(R.id.close_button).setOnClickListener { GpmWebView.close(activity) }
        titleView = root.find(R.id.title_view)
        // The cache is cleared here, before GpmWebView.show starts the first load.
        webView = root.find<WebView>(R.id.web_view).also {
            setUp(it, root.find(R.id.web_view_container))
            if (configuration.isClearCache) {
                it.clearCache(true)
            }
        }
        // Sets the title and button states before any page has loaded.
        updateTitle()
        updateStepButton()
        return root
    }

    /**
     * Throws if the layout lacks the id, so a missing view fails at creation rather than later.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun shownIf(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

    /** Settings and clients of the WebView and of each window that its pages open. */
    private fun setUp(view: WebView, windows: ViewGroup) {
        view.settings.javaScriptEnabled = true
        // Both settings follow the one flag; without setSupportMultipleWindows, a page's window
        // requests never reach onCreateWindow.
        view.settings.setSupportMultipleWindows(configuration.supportMultipleWindows)
        view.settings.javaScriptCanOpenWindowsAutomatically = configuration.supportMultipleWindows
        view.webViewClient = object : WebViewClient() {
            @Deprecated("Still the one that both forms of the call reach")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (schemeList.none { url.startsWith(it) }) {
                    return false
                }
                listener?.onSchemeEvent(url, null)
                return true
            }

            // Buttons are refreshed here because a finished load may have changed the history.
            override fun onPageFinished(view: WebView, url: String) {
                listener?.onPageLoadEvent(url)
                updateStepButton()
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                pageTitle = title
                updateTitle()
            }

            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                // Each new window is another WebView with the same setup, so its schemes and
                // nested windows behave like the main view's. It is added on top in the container
                // and then handed back to the page through the transport message.
                val window = WebView(view.context)
                setUp(window, windows)
                windows.addView(window)
                (resultMsg.obj as WebView.WebViewTransport).webView = window
                resultMsg.sendToTarget()
                return true
            }

            override fun onCloseWindow(window: WebView) {
                // The main WebView is never removed here; only windows added by onCreateWindow are
                // detached and destroyed.
                if (window !== webView) {
                    windows.removeView(window)
                    window.destroy()
                }
            }
        }
    }

    /**
     * Each step is followed by a button refresh, so the enabled states match the new history
     * position.
     */
    fun goBack() {
        webView?.goBack()
        updateStepButton()
    }

    fun goForward() {
        webView?.goForward()
        updateStepButton()
    }

    /** Back and forward are enabled only when the web view can step that way. */
    fun updateStepButton() {
        // Returns without changes when the reference yields no WebView.
        val view = UpdateStepButtonWebViewRef(this).get() as WebView? ?: return
        (UpdateStepButtonBackButtonRef(this).get() as View?)?.isEnabled = view.canGoBack()
        (UpdateStepButtonForwardButtonRef(this).get() as View?)?.isEnabled = view.canGoForward()
    }

    /** The configured title, or the page's own where none is configured. */
    fun updateTitle() {
        // A configured title wins even after the page reports its own: configured Shop and page
        // Page shows Shop, and with no configured title Page shows.
        val title = configuration.title
        (UpdateTitleTextViewRef(this).get() as TextView?)?.text = if (title.isNullOrEmpty()) pageTitle else title
    }
}
