/*
 * Connects Unity to GpmWebView through GpmCommunicatorPlugin: the constructor registers one
 * receiver under a fixed domain, and every incoming message carries a JSON string that is decoded
 * into a WebViewMessage whose scheme selects a handler. Only the two history queries go through
 * the sync path and return a reply; everything else goes through the async path and returns
 * nothing directly. The three show methods decode a second JSON layer into ShowWebView, build a
 * GpmWebViewConfiguration from it, and attach a listener. That listener turns every webview event
 * into a WebViewMessage tagged with a callback scheme and a caller-supplied id, and pushes it back
 * with sendResponseMessage. Messages reach this class only after an instance has been constructed.
 */
package com.caltato.webviewplugin;

import android.graphics.Color;

import com.google.gson.Gson;
import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.Interface.GpmCommunicatorReceiver;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.caltato.webview.GpmWebView;
import com.caltato.webview.GpmWebViewConfiguration;
import com.caltato.webview.GpmWebViewException;
import com.caltato.webview.GpmWebViewListener;
import com.caltato.webview.GpmWebViewStyle;
import com.caltato.webviewplugin.vo.WebViewMessage;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Unity 연동을 위하여 Java 코드에서 GpmWebView 를 호출 해줍니다.
 *
 * unity 에서 넘어온 JSON string 을 매개변수로 변환하여 GpmWebView 의 target method 에 전달합니다.
 * GpmWebView 의 callback 리스너에 전달된 값은 다시 callback 을 호출하여 unity 로 전달합니다.
 *
 * GpmWebViewPlugin 을 wrapping class 에서 초기화 후 필요한 target 에 대한 method 를 지정하여 호출하면 됩니다.
 */
public class GpmWebViewPlugin {

    /**
     * Used both as the receiver key at registration and as the domain of every outgoing message,
     * so the Unity side must address requests to this same string and filter responses by it.
     */
    private final String DOMAIN = "GPM_WEBVIEW";

    /**
     * Registration is the constructor's only work; until an instance exists, GPM_WEBVIEW requests
     * have no handler here.
     */
    public GpmWebViewPlugin() {
        GpmCommunicatorPlugin.addReceiver(DOMAIN, new GpmCommunicatorReceiver() {
            @Override
            public void onRequestMessageAsync(GpmCommunicatorMessage message) {
                onAsyncMessage(message);
            }

            @Override
            public GpmCommunicatorMessage onRequestMessageSync(GpmCommunicatorMessage message) {
                return onSyncMessage(message);
            }
        });
    }

    /**
     * Values compared against WebViewMessage.scheme in the dispatch switches. CAN_GO_BACK and
     * CAN_GO_FORWARD are matched only in onSyncMessage; the rest are matched only in
     * onAsyncMessage. A scheme sent on the wrong path falls through both switches and is ignored.
     */
    private class ApiScheme {
        public static final String SHOW_URL              = "gpmwebview://showUrl";
        public static final String SHOW_HTML_FILE        = "gpmwebview://showHtmlFile";
        public static final String SHOW_HTML_STRING      = "gpmwebview://showHtmlString";
        public static final String CLOSE                 = "gpmwebview://close";
        public static final String EXECUTE_JAVASCRIPT    = "gpmwebview://executeJavaScript";
        public static final String SET_FILE_DOWNLOAD_PATH= "gpmwebview://setFileDownloadPath";
        public static final String CAN_GO_BACK           = "gpmwebview://canGoBack";
        public static final String CAN_GO_FORWARD        = "gpmwebview://canGoForward";
        public static final String GO_BACK               = "gpmwebview://goBack";
        public static final String GO_FORWARD            = "gpmwebview://goForward";
    }

    /**
     * Written into outgoing messages so the Unity side can tell which listener event produced a
     * response; none of these values is ever dispatched on incoming messages.
     */
    private class CallbackScheme {
        public static final String CALLBACK             = "gpmwebview://callback";
        public static final String CLOSE_CALLBACK       = "gpmwebview://closeCallback";
        public static final String SCHEME_EVENT_CALLBACK= "gpmwebview://schemeEvent";
        public static final String PAGE_LOAD_CALLBACK   = "gpmwebview://pageLoadCallback";
    }

    /**
     * message.data must be a JSON object with a non-null scheme, since a Java switch on a null
     * String throws NullPointerException. For any scheme other than the two history queries the
     * method returns null.
     */
    public GpmCommunicatorMessage onSyncMessage(GpmCommunicatorMessage message) {
        GpmCommunicatorMessage responseMessage = null;
        final WebViewMessage webViewMessage = new Gson().fromJson(message.data, WebViewMessage.class);
        switch (webViewMessage.scheme) {
            case ApiScheme.CAN_GO_BACK:
                responseMessage = canGoBack();
                break;
            case ApiScheme.CAN_GO_FORWARD:
                responseMessage = canGoForward();
                break;
        }
        return responseMessage;
    }

    /**
     * Unknown schemes match no case and are dropped without any reply, so the caller gets no
     * signal that a request was not handled.
     */
    public void onAsyncMessage(GpmCommunicatorMessage message) {
        final WebViewMessage webViewMessage = new Gson().fromJson(message.data, WebViewMessage.class);
        switch (webViewMessage.scheme) {
            case ApiScheme.SHOW_URL:
                showUrl(webViewMessage);
                break;
            case ApiScheme.SHOW_HTML_FILE:
                showHtmlFile(webViewMessage);
                break;
            case ApiScheme.SHOW_HTML_STRING:
                showHtmlString(webViewMessage);
                break;
            case ApiScheme.CLOSE:
                close();
                break;
            case ApiScheme.EXECUTE_JAVASCRIPT:
                executeJavaScript(webViewMessage);
                break;
            case ApiScheme.SET_FILE_DOWNLOAD_PATH:
                setFileDownloadPath();
                break;
            case ApiScheme.GO_BACK:
                goBack();
                break;
            case ApiScheme.GO_FORWARD:
                goForward();
                break;
        }
    }

    /**
     * Filled by Gson from the JSON keys of the same names. style is an ordinal index into
     * GpmWebViewStyle.values(), so 0 selects the first declared constant. navigationBarColor is a
     * string for Color.parseColor, for example "#FF336699" or "#336699".
     */
    private class Configuration {
        public int style;
        public boolean isClearCookie;
        public boolean isClearCache;
        public boolean isNavigationBarVisible;
        public String navigationBarColor;
        public String title;
        public boolean isBackButtonVisible;
        public boolean isForwardButtonVisible;
        public boolean supportMultipleWindows;
    }

    /**
     * Shape of the nested payload shared by all three show methods. data is handed to GpmWebView
     * unchanged, so it is a URL, an HTML file path or raw HTML depending on which show method
     * runs. The four int fields are ids chosen by the Unity side; this class never interprets them
     * and only copies them into callback messages so each response can be matched to its Unity
     * handler.
     */
    private class ShowWebView {
        public Configuration configuration;
        public String data;
        public List<String> schemeList;
        public int callback             = -1;
        public int closeCallback        = -1;
        public int schemeEvent          = -1;
        public int pageLoadCallback     = -1;
    }

    public void showUrl(final WebViewMessage webViewMessage) {
        // webViewMessage.data is itself a JSON string, decoded a second time here. The
        // configuration object must be present, style must be a valid ordinal and the colour
        // string must parse; otherwise an exception is thrown before GpmWebView.showUrl runs, so
        // no listener exists and no callback ever reaches Unity.
        final ShowWebView showWebView = new Gson().fromJson(webViewMessage.data, new ShowWebView().getClass());
        final GpmWebViewConfiguration configuration = new GpmWebViewConfiguration.Builder()
                .style(GpmWebViewStyle.values()[showWebView.configuration.style])
                .isClearCookie(showWebView.configuration.isClearCookie)
                .isClearCache(showWebView.configuration.isClearCache)
                .isNavigationBarVisible(showWebView.configuration.isNavigationBarVisible)
                .navigationBarColor(Color.parseColor(showWebView.configuration.navigationBarColor))
                .title(showWebView.configuration.title)
                .isBackButtonVisible(showWebView.configuration.isBackButtonVisible)
                .isForwardButtonVisible(showWebView.configuration.isForwardButtonVisible)
                .supportMultipleWindows(showWebView.configuration.supportMultipleWindows)
                .build();

        // The listener outlives this call. It keeps references to webViewMessage and showWebView,
        // so every later event still reports the ids from the request that opened this webview.
        GpmWebView.showUrl(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, new GpmWebViewListener() {
            @Override
            public void onOpenEvent(GpmWebViewException e) {
                // Open-result callback. Unlike the other three events it takes its id from the
                // outer webViewMessage.callback, not from ShowWebView. error stays unset on
                // success, so Unity can treat a present error as a failure to open.
                final WebViewMessage message = new WebViewMessage();
                message.scheme = CallbackScheme.CALLBACK;
                message.callback = webViewMessage.callback;
                if (e != null) {
                    message.error = e.toString();
                }
                GpmCommunicatorPlugin.sendResponseMessage(new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(message), ""));
            }

            // Close callback. extra carries the scheme-event id as a decimal string, for example
            // schemeEvent 7 becomes "7", so the close response also names the scheme handler that
            // belonged to this webview.
            @Override
            public void onCloseEvent(GpmWebViewException e) {
                final WebViewMessage message = new WebViewMessage();
                message.scheme = CallbackScheme.CLOSE_CALLBACK;
                message.callback = showWebView.closeCallback;
                message.extra = Integer.toString(showWebView.schemeEvent);
                if (e != null) {
                    message.error = e.toString();
                }
                GpmCommunicatorPlugin.sendResponseMessage(new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(message), ""));
            }

            // Fired for a URL scheme GpmWebView matched; the matched scheme string travels in data
            // and the response is routed by the schemeEvent id.
            @Override
            public void onSchemeEvent(String scheme, GpmWebViewException e) {
                final WebViewMessage message = new WebViewMessage();
                message.scheme = CallbackScheme.SCHEME_EVENT_CALLBACK;
                message.callback = showWebView.schemeEvent;
                message.data = scheme;
                if (e != null) {
                    message.error = e.toString();
                }
                GpmCommunicatorPlugin.sendResponseMessage(new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(message), ""));
            }

            // Sent once per page load reported by GpmWebView, with the loaded URL in data. This
            // event has no exception argument, so error is never set.
            @Override
            public void onPageLoadEvent(String url) {
                final WebViewMessage message = new WebViewMessage();
                message.scheme = CallbackScheme.PAGE_LOAD_CALLBACK;
                message.callback = showWebView.pageLoadCallback;
                message.data = url;
                GpmCommunicatorPlugin.sendResponseMessage(new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(message), ""));
            }
        });
    }

    /**
     * Same decoding, configuration and callback wiring as showUrl; only the GpmWebView entry point
     * differs, so showWebView.data is read as an HTML file location. Any change to the message
     * format has to be made in all three show methods.
     */
    public void showHtmlFile(final WebViewMessage webViewMessage) {
        final ShowWebView showWebView = new Gson().fromJson(webViewMessage.data, new ShowWebView().getClass());
        final GpmWebViewConfiguration configuration = new GpmWebViewConfiguration.Builder()
                .style(GpmWebViewStyle.values()[showWebView.configuration.style])
                .isClearCookie(showWebView.configuration.isClearCookie)
                .isClearCache(showWebView.configuration.isClearCache)
                .isNavigationBarVisible(showWebView.configuration.isNavigationBarVisible)
                .navigationBarColor(Color.parseColor(showWebView.configuration.navigationBarColor))
                .title(showWebView.configuration.title)
                .isBackButtonVisible(showWebView.configuration.isBackButtonVisible)
                .isForwardButtonVisible(showWebView.configuration.isForwardButtonVisible)
                .supportMultipleWindows(showWebView.configuration.supportMultipleWindows)
                .build();

        GpmWebView.showHtmlFile(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, new GpmWebViewListener() {
            @Override
            public void onOpenEvent(GpmWebViewException e) {
                final WebViewMessage message = new WebViewMessage();
                message.scheme = CallbackScheme.CALLBACK;
                message.callback = webViewMessage.callback;
                if (e != null) {
                    message.error = e.toString();
                }
                GpmCommunicatorPlugin.sendResponseMessage(new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(message), ""));
            }

            @Override
            public void onCloseEvent(GpmWebViewException e) {
                final WebViewMessage message = new WebViewMessage();
                message.scheme = CallbackScheme.CLOSE_CALLBACK;
                message.callback = showWebView.closeCallback;
                message.extra = Integer.toString(showWebView.schemeEvent);
                if (e != null) {
                    message.error = e.toString();
                }
                GpmCommunicatorPlugin.sendResponseMessage(new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(message), ""));
            }

            @Override
            public void onSchemeEvent(String scheme, GpmWebViewException e) {
                final WebViewMessage message = new WebViewMessage();
                message.scheme = CallbackScheme.SCHEME_EVENT_CALLBACK;
                message.callback = showWebView.schemeEvent;
                message.data = scheme;
                if (e != null) {
                    message.error = e.toString();
                }
                GpmCommunicatorPlugin.sendResponseMessage(new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(message), ""));
            }

            @Override
            public void onPageLoadEvent(String url) {
                final WebViewMessage message = new WebViewMessage();
                message.scheme = CallbackScheme.PAGE_LOAD_CALLBACK;
                message.callback = showWebView.pageLoadCallback;
                message.data = url;
                GpmCommunicatorPlugin.sendResponseMessage(new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(message), ""));
            }
        });
    }

    /**
     * Third copy of the showUrl flow; here showWebView.data is raw HTML text passed to
     * GpmWebView.showHtmlString.
     */
    public void showHtmlString(final WebViewMessage webViewMessage) {
        final ShowWebView showWebView = new Gson().fromJson(webViewMessage.data, new ShowWebView().getClass());
        final GpmWebViewConfiguration configuration = new GpmWebViewConfiguration.Builder()
                .style(GpmWebViewStyle.values()[showWebView.configuration.style])
                .isClearCookie(showWebView.configuration.isClearCookie)
                .isClearCache(showWebView.configuration.isClearCache)
                .isNavigationBarVisible(showWebView.configuration.isNavigationBarVisible)
                .navigationBarColor(Color.parseColor(showWebView.configuration.navigationBarColor))
                .title(showWebView.configuration.title)
                .isBackButtonVisible(showWebView.configuration.isBackButtonVisible)
                .isForwardButtonVisible(showWebView.configuration.isForwardButtonVisible)
                .supportMultipleWindows(showWebView.configuration.supportMultipleWindows)
                .build();

        GpmWebView.showHtmlString(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, new GpmWebViewListener() {
            @Override
            public void onOpenEvent(GpmWebViewException e) {
                final WebViewMessage message = new WebViewMessage();
                message.scheme = CallbackScheme.CALLBACK;
                message.callback = webViewMessage.callback;
                if (e != null) {
                    message.error = e.toString();
                }
                GpmCommunicatorPlugin.sendResponseMessage(new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(message), ""));
            }

            @Override
            public void onCloseEvent(GpmWebViewException e) {
                final WebViewMessage message = new WebViewMessage();
                message.scheme = CallbackScheme.CLOSE_CALLBACK;
                message.callback = showWebView.closeCallback;
                message.extra = Integer.toString(showWebView.schemeEvent);
                if (e != null) {
                    message.error = e.toString();
                }
                GpmCommunicatorPlugin.sendResponseMessage(new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(message), ""));
            }

            @Override
            public void onSchemeEvent(String scheme, GpmWebViewException e) {
                final WebViewMessage message = new WebViewMessage();
                message.scheme = CallbackScheme.SCHEME_EVENT_CALLBACK;
                message.callback = showWebView.schemeEvent;
                message.data = scheme;
                if (e != null) {
                    message.error = e.toString();
                }
                GpmCommunicatorPlugin.sendResponseMessage(new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(message), ""));
            }

            @Override
            public void onPageLoadEvent(String url) {
                final WebViewMessage message = new WebViewMessage();
                message.scheme = CallbackScheme.PAGE_LOAD_CALLBACK;
                message.callback = showWebView.pageLoadCallback;
                message.data = url;
                GpmCommunicatorPlugin.sendResponseMessage(new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(message), ""));
            }
        });
    }

    /**
     * Closing through GpmWebView goes through its listener, so the close callback registered by
     * whichever show method opened the view is what reports the result to Unity.
     */
    public void close() {
        GpmWebView.close(UnityPlayer.currentActivity);
    }

    /**
     * Payload of EXECUTE_JAVASCRIPT: webViewMessage.data is a JSON object whose script key holds
     * the code to run.
     */
    private class ExecuteJavaScript {
        public String script;
    }

    /**
     * Fire-and-forget: nothing comes back to Unity from this path, so any script result has to
     * reach Unity another way, for example through a page load or a matched scheme.
     */
    public void executeJavaScript(WebViewMessage webViewMessage) {
        final ExecuteJavaScript executeJavaScript = new Gson().fromJson(webViewMessage.data, ExecuteJavaScript.class);
        GpmWebView.executeJavaScript(UnityPlayer.currentActivity, executeJavaScript.script);
    }

    /**
     * SET_FILE_DOWNLOAD_PATH is routed here from onAsyncMessage, but the request payload is not
     * even passed in, so any path the caller sends is discarded.
     */
    public void setFileDownloadPath() {
        // 현재 아무 동작도 하지 않습니다.
    }

    /**
     * The answer is sent as the bare string "true" or "false" in the data field, not as a JSON
     * WebViewMessage like the async callbacks, so the Unity side must parse this reply
     * differently. No activity is passed, unlike close and executeJavaScript.
     */
    public GpmCommunicatorMessage canGoBack() {
        return new GpmCommunicatorMessage(DOMAIN, Boolean.toString(GpmWebView.canGoBack()), "");
    }

    public GpmCommunicatorMessage canGoForward() {
        return new GpmCommunicatorMessage(DOMAIN, Boolean.toString(GpmWebView.canGoForward()), "");
    }

    /**
     * Returns no result; whether a step back was possible can be checked first through the sync
     * canGoBack request.
     */
    public void goBack() {
        GpmWebView.goBack();
    }

    /**
     * Mirrors goBack. Callers that need to know whether a step forward exists must ask
     * canGoForward on the sync path first.
     */
    public void goForward() {
        GpmWebView.goForward();
    }
}
