// Stand-in for a part of the ads SDK: an ad service is not rebuilt here.
package com.google.ads;

import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Hands a message to the ad's page.
 */
public final class a {
    private a() {
    }

    /**
     * The map reaches the page in the web view as a JSON object.
     */
    public static void a(WebView webView, HashMap map) {
        webView.loadUrl("javascript:receiveMessage(" + new JSONObject(map) + ");");
    }
}
