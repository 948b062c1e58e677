/*
 * Drives the web-view plug-in end to end under Robolectric, as the game would. Requests are JSON
 * WebViewMessage payloads sent through GpmCommunicatorPlugin in the GPM_WEBVIEW domain, and every
 * response lands in replies in arrival order. After each async request the main looper is idled,
 * so posted work finishes before the asserts; sync requests return their answer directly. Each
 * test inspects the screen through the Activity's views and the WebView's shadow. The After step
 * closes any open screen so that GpmWebView's one-screen rule does not carry over between tests.
 */
package com.caltato.webviewplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.caltato.webview.GpmWebView;
import com.caltato.webviewplugin.vo.WebViewMessage;
import com.dorvalix.technology.R;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpmWebViewPluginTest {
    /**
     * Style 0 with the navigation bar and both step buttons shown; tests edit this string to vary
     * a single option.
     */
    private static final String CONFIGURATION = "{\"style\":0,\"navigationBarColor\":\"#FF0000\","
            + "\"isNavigationBarVisible\":true,\"isBackButtonVisible\":true,\"isForwardButtonVisible\":true}";
    private final Gson gson = new Gson();
    /**
     * Assertion indexes count every response since the Before step, including open results.
     */
    private final List<GpmCommunicatorMessage> replies = new ArrayList<>();
    private Activity activity;

    @Before
    public void startTheGame() {
        // setup() takes the Activity through its start, so the fragment has a running host to
        // attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The bridge throws for a domain with no receiver, so every request relies on this
        // construction having registered GPM_WEBVIEW.
        new GpmWebViewPlugin();
        // The handler is set again for each test, so responses go to this test's own list.
        GpmCommunicatorPlugin.setResponseHandler(replies::add);
    }

    @After
    public void closeTheWebView() {
        // Closing with no screen open does nothing, so this also works after tests that already
        // closed.
        GpmWebView.close(activity);
    }

    /**
     * Callback 1 is the id that an open result must echo, as in assertReply(0, "callback", 1,
     * null) after a show.
     */
    private GpmCommunicatorMessage request(String scheme, String data) {
        final WebViewMessage message = new WebViewMessage();
        message.scheme = "gpmwebview://" + scheme;
        message.data = data;
        message.callback = 1;
        return new GpmCommunicatorMessage("GPM_WEBVIEW", gson.toJson(message), "");
    }

    private void send(String scheme, String data) {
        GpmCommunicatorPlugin.sendRequestAsync(request(scheme, data));
        // Runs whatever the request posted to the main looper before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String ask(String scheme) {
        // Sync queries answer at once; the tests expect the strings true or false as data.
        return GpmCommunicatorPlugin.sendRequestSync(request(scheme, null)).data;
    }

    private void show(String scheme, String data, String configuration) {
        send(scheme, "{\"data\":" + gson.toJson(data) + ",\"schemeList\":[\"myapp://\"],\"closeCallback\":2,"
                + "\"schemeEvent\":3,\"pageLoadCallback\":4,\"configuration\":" + configuration + "}");
    }

    private WebViewMessage reply(int index) {
        return gson.fromJson(replies.get(index).data, WebViewMessage.class);
    }

    /**
     * Checks the domain, the prefixed scheme, the echoed callback id and the data, and that no
     * error was set.
     */
    private void assertReply(int index, String scheme, int callback, String data) {
        final WebViewMessage reply = reply(index);
        assertEquals("GPM_WEBVIEW", replies.get(index).domain);
        assertEquals("gpmwebview://" + scheme, reply.scheme);
        assertEquals(callback, reply.callback);
        assertEquals(data, reply.data);
        assertNull(reply.error);
    }

    /**
     * Returns null once the fragment is removed, which the close checks rely on.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private ShadowWebView webView() {
        return shadowOf((WebView) view(R.id.web_view));
    }

    @Test
    public void showUrlRequestReachesThePluginThroughTheCommunicatorAndOpens() {
        show("showUrl", "https://example.com/", CONFIGURATION);
        assertEquals("https://example.com/", webView().getLastLoadedUrl());
        assertReply(0, "callback", 1, null);
    }

    @Test
    public void showHtmlFileLoadsTheFileWithFileAccess() {
        show("showHtmlFile", "/sdcard/page.html", CONFIGURATION);
        assertEquals("file:///sdcard/page.html", webView().getLastLoadedUrl());
        assertTrue(((WebView) view(R.id.web_view)).getSettings().getAllowFileAccess());
        assertReply(0, "callback", 1, null);
    }

    @Test
    public void showHtmlStringShowsTheHtml() {
        // The quotes check that the HTML survives JSON escaping on its way in.
        show("showHtmlString", "<p>\"hi\"</p>", CONFIGURATION);
        assertEquals("<p>\"hi\"</p>", webView().getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", webView().getLastLoadDataWithBaseURL().mimeType);
        assertReply(0, "callback", 1, null);
    }

    @Test
    public void openFailsWithoutActivityOrDataOrWhenOneIsOpen() {
        // Four opens in a row give replies 0 to 3: missing activity, empty data, success, and
        // already open.
        UnityPlayer.currentActivity = null;
        show("showUrl", "https://example.com/", CONFIGURATION);
        UnityPlayer.currentActivity = activity;
        show("showUrl", "", CONFIGURATION);
        show("showUrl", "https://example.com/", CONFIGURATION);
        show("showHtmlString", "<p>second</p>", CONFIGURATION);
        assertTrue(reply(0).error.contains("activity is null"));
        assertTrue(reply(1).error.contains("data is null or empty"));
        assertNull(reply(2).error);
        assertTrue(reply(3).error.contains("already open"));
        // The refused second open must leave the first page in place, with no HTML load at all.
        assertEquals("https://example.com/", webView().getLastLoadedUrl());
        assertNull(webView().getLastLoadDataWithBaseURL());
    }

    @Test
    public void closeRemovesTheWebViewAndSendsTheCloseCallback() {
        show("showUrl", "https://example.com/", CONFIGURATION);
        send("close", null);
        assertNull(view(R.id.web_view));
        // The close reply comes at index 1, after the open result, and echoes closeCallback 2.
        assertReply(1, "closeCallback", 2, null);
        assertEquals("3", reply(1).extra);
        // With the screen closed, canGoBack answers false.
        assertEquals("false", ask("canGoBack"));
    }

    @Test
    public void executeJavaScriptRunsTheScriptInTheOpenWebView() {
        show("showUrl", "https://example.com/", CONFIGURATION);
        send("executeJavaScript", "{\"script\":\"document.title\"}");
        // Only the script text reaches the WebView; no result comes back to the game here.
        assertEquals("document.title", webView().getLastEvaluatedJavascript());
        assertTrue(((WebView) view(R.id.web_view)).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void navigationRequestsFollowTheHistory() {
        show("showUrl", "https://example.com/a", CONFIGURATION);
        // Two pushed entries put the view at b with a behind it. goBack moves to a, which turns
        // back false and forward true, and goForward returns to b.
        webView().pushEntryToHistory("https://example.com/a");
        webView().pushEntryToHistory("https://example.com/b");
        assertEquals("true", ask("canGoBack"));
        assertEquals("false", ask("canGoForward"));
        send("goBack", null);
        assertEquals("false", ask("canGoBack"));
        assertEquals("true", ask("canGoForward"));
        // The forward button follows too, because goBack refreshes the step buttons.
        assertTrue(view(R.id.forward_button).isEnabled());
        send("goForward", null);
        assertEquals("true", ask("canGoBack"));
        assertEquals("false", ask("canGoForward"));
    }

    @Test
    public void pageLoadAndSchemeEventsReachTheGame() {
        show("showUrl", "https://example.com/", CONFIGURATION);
        final WebView webView = view(R.id.web_view);
        webView().getWebViewClient().onPageFinished(webView, "https://example.com/");
        assertTrue(webView().getWebViewClient().shouldOverrideUrlLoading(webView, "myapp://buy?id=7"));
        assertFalse(webView().getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/next"));
        assertReply(1, "pageLoadCallback", 4, "https://example.com/");
        assertReply(2, "schemeEvent", 3, "myapp://buy?id=7");
        assertEquals(3, replies.size());
    }

    @Test
    public void stepButtonsFollowTheHistoryAndCloseButtonCloses() {
        show("showUrl", "https://example.com/a", CONFIGURATION);
        final View back = view(R.id.back_button);
        final View forward = view(R.id.forward_button);
        // Back starts disabled because there is no history at open.
        assertFalse(back.isEnabled());
        webView().pushEntryToHistory("https://example.com/a");
        webView().pushEntryToHistory("https://example.com/b");
        // Pushing history does not touch the buttons; this onPageFinished call is what refreshes
        // them.
        webView().getWebViewClient().onPageFinished(view(R.id.web_view), "https://example.com/b");
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        back.performClick();
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals("https://example.com/b", ((WebView) view(R.id.web_view)).getUrl());
        view(R.id.close_button).performClick();
        assertNull(view(R.id.web_view));
        // Reply 2, because the onPageFinished call above produced reply 1.
        assertReply(2, "closeCallback", 2, null);
    }

    @Test
    public void configurationTakesEffect() {
        // A cookie set before the open must be gone afterwards, because isClearCookie clears
        // cookies before the fragment exists.
        CookieManager.getInstance().setCookie("https://example.com/", "a=1");
        // Style 1 with a title and clearing of cookies and cache. isForwardButtonVisible is left
        // out, and the test expects the forward button to be gone in that case.
        show("showUrl", "https://example.com/", "{\"style\":1,\"navigationBarColor\":\"#00FF00\",\"title\":\"Shop\","
                + "\"isNavigationBarVisible\":true,\"isBackButtonVisible\":true,\"isClearCookie\":true,"
                + "\"isClearCache\":true,\"supportMultipleWindows\":true}");
        final WebView webView = view(R.id.web_view);
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"));
        assertTrue(webView().wasClearCacheCalled());
        assertTrue(webView.getSettings().supportMultipleWindows());
        // #00FF00 is expected to arrive as the opaque ARGB value 0xFF00FF00.
        assertEquals(0xFF00FF00, ((ColorDrawable) view(R.id.navigation_bar).getBackground()).getColor());
        assertEquals(View.VISIBLE, view(R.id.back_button).getVisibility());
        assertEquals(View.GONE, view(R.id.forward_button).getVisibility());
        webView().getWebChromeClient().onReceivedTitle(webView, "Page");
        // The configured Shop stays even though the page reported Page.
        assertEquals("Shop", ((TextView) view(R.id.title_view)).getText().toString());
        final ViewGroup screen = (ViewGroup) view(R.id.navigation_bar).getParent();
        // Style 1 is expected to give the inset popup layout.
        assertTrue(((ViewGroup.MarginLayoutParams) screen.getLayoutParams()).leftMargin > 0);

        // The second open sets no title, cache clearing or multiple windows, so the page title
        // shows and the margins are 0.
        send("close", null);
        show("showUrl", "https://example.com/", CONFIGURATION.replace("\"isNavigationBarVisible\":true", "\"isNavigationBarVisible\":false"));
        assertEquals(View.GONE, view(R.id.navigation_bar).getVisibility());
        assertFalse(webView().wasClearCacheCalled());
        assertFalse(((WebView) view(R.id.web_view)).getSettings().supportMultipleWindows());
        webView().getWebChromeClient().onReceivedTitle(view(R.id.web_view), "Page");
        assertEquals("Page", ((TextView) view(R.id.title_view)).getText().toString());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) ((View) view(R.id.navigation_bar).getParent()).getLayoutParams()).leftMargin);
    }

    @Test
    public void newWindowOpensOverThePageAndClosesWithIt() {
        // Replacing the opening brace puts supportMultipleWindows:true at the front of the
        // configuration object.
        show("showUrl", "https://example.com/", CONFIGURATION.replace("{", "{\"supportMultipleWindows\":true,"));
        final WebView webView = view(R.id.web_view);
        final ViewGroup windows = view(R.id.web_view_container);
        // The transport and message mimic what WebView passes to onCreateWindow; the main-looper
        // handler gives sendToTarget a destination.
        final WebView.WebViewTransport transport = webView.new WebViewTransport();
        final Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(webView().getWebChromeClient().onCreateWindow(webView, false, true, message));
        // The container holds the main view at index 0 and the new window at index 1.
        assertEquals(2, windows.getChildCount());
        assertEquals(transport.getWebView(), windows.getChildAt(1));
        // The window's own chrome client, set by the recursive setUp, removes it and leaves the
        // main view.
        shadowOf(transport.getWebView()).getWebChromeClient().onCloseWindow(transport.getWebView());
        assertEquals(1, windows.getChildCount());
        assertEquals(webView, windows.getChildAt(0));
    }
}
