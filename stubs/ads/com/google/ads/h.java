// Stand-in for a part of the ads SDK: an ad service is not rebuilt here.
package com.google.ads;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * The web view an ad is shown in.
 */
public final class h extends WebView {

    public h(Context context) {
        super(context);
    }

    /**
     * Closes the ad: hides and destroys its web view.
     */
    public void a() {
        setVisibility(View.GONE);
        destroy();
    }
}
