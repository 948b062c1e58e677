/*
 * Error handed to listener events; it carries only a message.
 */
package com.caltato.webview

class GpmWebViewException(message: String) : Exception(message)
