/*
 * Holds the display options that GpmWebView.show and the web-view screen read. The constructor and
 * every setter are private, so values come only through Builder. Builder writes into one instance
 * and build hands out that same instance, so builder calls made after build still change it.
 */
package com.caltato.webview

/** How the web view shows; built with [Builder] and read by the web-view screen. */
class GpmWebViewConfiguration private constructor() {
    var style = GpmWebViewStyle.FULLSCREEN
        private set
    var isClearCookie = false
        private set
    var isClearCache = false
        private set
    var isNavigationBarVisible = true
        private set
    /**
     * WebViewFragment passes this straight to setBackgroundColor, where the default 0 is fully
     * transparent ARGB.
     */
    var navigationBarColor = 0
        private set
    /**
     * A null or empty title lets the page's own title show instead.
     */
    var title: String? = null
        private set
    var isBackButtonVisible = true
        private set
    var isForwardButtonVisible = true
        private set
    /**
     * Drives both multiple-window support and script-opened windows in the fragment.
     */
    var supportMultipleWindows = false
        private set

    class Builder {
        private val configuration = GpmWebViewConfiguration()

        fun style(style: GpmWebViewStyle) = apply { configuration.style = style }

        fun isClearCookie(isClearCookie: Boolean) = apply { configuration.isClearCookie = isClearCookie }

        fun isClearCache(isClearCache: Boolean) = apply { configuration.isClearCache = isClearCache }

        fun isNavigationBarVisible(isNavigationBarVisible: Boolean) =
            apply { configuration.isNavigationBarVisible = isNavigationBarVisible }

        fun navigationBarColor(navigationBarColor: Int) = apply { configuration.navigationBarColor = navigationBarColor }

        fun title(title: String?) = apply { configuration.title = title }

        fun isBackButtonVisible(isBackButtonVisible: Boolean) =
            apply { configuration.isBackButtonVisible = isBackButtonVisible }

        fun isForwardButtonVisible(isForwardButtonVisible: Boolean) =
            apply { configuration.isForwardButtonVisible = isForwardButtonVisible }

        fun supportMultipleWindows(supportMultipleWindows: Boolean) =
            apply { configuration.supportMultipleWindows = supportMultipleWindows }

        fun build() = configuration
    }
}
