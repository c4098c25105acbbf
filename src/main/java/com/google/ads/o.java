package com.google.ads;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;

/**
 * Answers with a map from each listed URL to whether an installed activity can handle it.
 */
public final class o implements n { @Override public final void a(d manager, HashMap params, WebView webview) {
        String urls = (String) params.get("urls");
        // A missing urls parameter is only logged, and no reply is sent at all.
        if (urls == null) {
            com.google.ads.util.a.e("Could not get the urls param from canOpenURLs gmsg.");
            return;
        }
        String[] urlArray = urls.split(",");
        HashMap results = new HashMap();
        PackageManager pm = webview.getContext().getPackageManager();
        String[] pair;
        String action;
        Intent intent;
        for (String url : urlArray) {
            // each entry is "uri" or "uri;action", the action defaulting to VIEW
            pair = url.split(";", 2);
            String uri = pair[0];
            action = pair.length >= 2 ? pair[1] : Intent.ACTION_VIEW;
            Uri data = Uri.parse(uri);
            intent = new Intent(action, data);
            // Only activities accepting the default category count. Results are keyed by the raw
            // entry, so repeated entries collapse into one key.
            results.put(url, Boolean.valueOf(pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null));
        }
        a.a(webview, results);
    } }
