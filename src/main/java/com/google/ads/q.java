/*
 * Handles a close request by calling a() on the WebView when it is an h; any other WebView only
 * produces a logged message.
 */
package com.google.ads;

import android.webkit.WebView;

import java.util.HashMap;

public final class q implements n { @Override public final void a(d manager, HashMap params, WebView webview) {
        boolean isAdWebView = webview instanceof h;
        if (isAdWebView) {
            ((h) webview).a();
        } else {
            com.google.ads.util.a.b("Trying to close WebView that isn't an AdWebView");
        }
    } }
