/*
 * Shows the bundled help page full screen in a WebView with no title bar. The Japanese page is
 * chosen only when the default locale equals Locale.JAPAN exactly (language ja, country JP); every
 * other locale gets the English page.
 */
package jp.melnozo.superslidepuzzle00;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import java.util.Locale;

public class ManualActivity extends Activity {
	WebView webview;
	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = this;
		webview = new WebView(this);
		if(Locale.JAPAN.equals(Locale.getDefault())) {
			webview.loadUrl("file:///android_asset/manualja.html");
		} else {
			webview.loadUrl("file:///android_asset/manual.html");
		}
		setContentView(webview);
	}
}
