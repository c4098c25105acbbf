/*
 * One-method handler contract receiving a d, a parameter map and the source WebView.
 */
package com.google.ads;

import android.webkit.WebView;

import java.util.HashMap;

public interface n { void a(d d, HashMap params, WebView webView); }
