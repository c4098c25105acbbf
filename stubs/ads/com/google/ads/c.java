// Stand-in for a part of the ads SDK: an ad service is not rebuilt here.
package com.google.ads;

import android.webkit.WebView;

/**
 * The ad loader: loads an ad URL into its web view.
 */
public final class c {
    private final WebView webView;
    /** Whether the drt flag goes with the ad. */
    public boolean drt;

    public c(WebView webView) {
        this.webView = webView;
    }

    public void a(boolean drt) {
        this.drt = drt;
    }

    public void b(String url) {
        webView.loadUrl(url);
    }
}
