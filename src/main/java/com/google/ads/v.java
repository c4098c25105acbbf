package com.google.ads;

import android.webkit.WebView;

import java.util.HashMap;

/**
 * Logs the received url and passes it with the drt flag to the c from manager.g().
 */
public final class v implements n { @Override public final void a(d manager, HashMap params, WebView webview) {
        String url = (String) params.get("url");
        String afmaNotifyDt = (String) params.get("afma_notify_dt");
        // Only the exact string "1" enables the flag; a missing or other value disables it.
        boolean drtInclude = "1".equals(params.get("drt_include"));
        com.google.ads.util.a.c("Received ad url: <\"url\": \"" + url + "\", \"afmaNotifyDt\": \"" + afmaNotifyDt + "\">");
        c adLoader = manager.g();
        // With no c present the url is dropped after logging.
        if (adLoader != null) {
            adLoader.a(drtInclude);
            adLoader.b(url);
        }
    } }
