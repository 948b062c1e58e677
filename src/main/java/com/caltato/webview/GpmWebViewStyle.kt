package com.caltato.webview

/** FULLSCREEN fills the game's Activity; POPUP shows the same screen inset from its edges. */
enum class GpmWebViewStyle {
    FULLSCREEN,
    POPUP
}
