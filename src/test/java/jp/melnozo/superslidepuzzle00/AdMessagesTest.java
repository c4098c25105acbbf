/*
 * Robolectric tests that call a on the ads library's classes o, q and v, passing a field map and a
 * view or loader. Each test then checks what that call left behind: the URL the WebView last
 * loaded, its visibility and whether it was destroyed, or the loader's drt flag. All results are
 * read through Robolectric shadows.
 */
package jp.melnozo.superslidepuzzle00;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.google.ads.c;
import com.google.ads.d;
import com.google.ads.h;
import com.google.ads.o;
import com.google.ads.q;
import com.google.ads.v;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdMessagesTest {
    /**
     * The Robolectric application context, used by every view these tests create.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void canOpenUrlsAnswersEachEntryAndNothingWithoutUrls() throws Exception {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Open";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=1")), store);
        WebView page = new WebView(context);
        HashMap<String, String> fields = new HashMap<>();
        fields.put("urls", "market://details?id=1,none://here");
        new o().a(null, fields, page);
        String call = shadowOf(page).getLastLoadedUrl();
        // The loaded URL has the form of a script call. The text between the first '(' and the
        // last ')' parses as a JSON object whose keys are the URLs given.
        JSONObject answer = new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
        assertTrue(answer.getBoolean("market://details?id=1"));
        assertFalse(answer.getBoolean("none://here"));

        WebView silent = new WebView(context);
        // With no urls field in the map, the test expects the page to load nothing at all.
        new o().a(null, new HashMap<>(), silent);
        assertNull(shadowOf(silent).getLastLoadedUrl());
    }

    @Test
    public void closeClosesOnlyAnAdWebView() {
        // The test expects an h view to be hidden and destroyed, while a plain WebView handed the
        // same call stays visible and is not destroyed.
        h ad = new h(context);
        WebView other = new WebView(context);
        new q().a(null, new HashMap<>(), ad);
        new q().a(null, new HashMap<>(), other);
        assertEquals(View.GONE, ad.getVisibility());
        assertTrue(shadowOf(ad).wasDestroyCalled());
        assertEquals(View.VISIBLE, other.getVisibility());
        assertFalse(shadowOf(other).wasDestroyCalled());
    }

    @Test
    public void adUrlGoesToTheLoaderWithTheDrtFlagOnlyForOne() {
        WebView adPage = new WebView(context);
        c loader = new c(adPage);
        HashMap<String, String> fields = new HashMap<>();
        fields.put("url", "http://ads.invalid/1");
        fields.put("drt_include", "1");
        // With drt_include "1" the flag comes out true, and with "true" it comes out false. The
        // url field is expected to be loaded into the loader's page.
        new v().a(new d(loader), fields, null);
        assertTrue(loader.drt);
        assertEquals("http://ads.invalid/1", shadowOf(adPage).getLastLoadedUrl());
        fields.put("drt_include", "true");
        new v().a(new d(loader), fields, null);
        assertFalse(loader.drt);
        // A d over a null loader must not throw; there is no assertion for this call.
        new v().a(new d(null), fields, null);
    }
}
