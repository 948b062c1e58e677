package com.caltato.webviewplugin.vo;

/** A request from the game or an event back to it, as JSON through Gson. */
public class WebViewMessage {
    public String scheme;
    public String data;
    public int callback;
    public String error;
    public String extra;
}
