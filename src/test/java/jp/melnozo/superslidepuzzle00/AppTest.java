/*
 * End-to-end tests that run the whole app through Game. They tap in design coordinates, press keys
 * and dialog buttons, then check saved settings, drawn pixels, started activities and the end of
 * the process. Native graphics mode makes the rendered screen bitmap readable pixel by pixel.
 * JUnit creates a new instance for each test, so each test gets its own Game, and the @After
 * method stops its game thread.
 */
package jp.melnozo.superslidepuzzle00;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Process;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    private Game game = new Game();

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void startDrawsTheTitleWithTheDefaultsSaved() {
        // State 0 is the title. The pause gives the game thread time to draw before any pixels are
        // read.
        game.waitFor(0);
        game.pause(300);
        assertEquals("guest", SaveDatabase.loadName());
        // The last three saved values match the background colour checked at (10, 720) below.
        assertArrayEquals(new int[] {3, 0, 51, 255}, SaveDatabase.loadStyleColors());
        // the PLAY panel of the title, on the blue theme's background
        assertTrue(Color.red(game.screen().getPixel(300, 620)) > 150);
        assertEquals(Color.rgb(0, 51, 255), game.screen().getPixel(10, 720));
    }

    @Test
    public void bannerLoadsAnAdAtStart() {
        // Waits on the main looper until the banner shows the ad loaded at start-up.
        game.waitUntil(() -> "AD".contentEquals(game.activity.adView.getText()));
        // The puzzle view is the frame's first child and the banner its second, so the banner is
        // drawn on top.
        assertEquals(0, game.activity.layout.indexOfChild(game.view));
        assertEquals(1, game.activity.layout.indexOfChild(game.activity.adView));
    }

    @Test
    public void photoCreditsWrapStepOpenThePageAndClose() {
        game.tap(90, 460);
        game.waitFor(51);
        // From image 1, this tap wraps back to 26, and the tap at (440, 660) wraps forward from 26
        // to 1.
        game.tap(30, 660);
        game.waitFor(51);
        assertEquals(26, (int) game.field("selectedImage"));
        game.tap(240, 170);
        Intent page = shadowOf(game.activity).getNextStartedActivity();
        assertEquals("http://www.flickr.com/photos/photographer-v/1000000026/", page.getDataString());
        game.tap(440, 660);
        game.waitFor(51);
        assertEquals(1, (int) game.field("selectedImage"));
        game.tap(240, 660);
        game.waitFor(0);
    }

    @Test
    public void manualShowsTheEnglishOrJapanesePage() {
        Locale locale = Locale.getDefault();
        try {
            game.tap(90, 540);
            Intent manual = shadowOf(game.activity).getNextStartedActivity();
            assertEquals(ManualActivity.class.getName(), manual.getComponent().getClassName());
            assertEquals("file:///android_asset/manual.html", loadedPage(manual));
            // The locale is changed after the intent was built, so the page chosen follows the
            // locale at the moment ManualActivity starts. The finally block restores the locale so
            // other tests are unaffected.
            Locale.setDefault(Locale.JAPAN);
            assertEquals("file:///android_asset/manualja.html", loadedPage(manual));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private static String loadedPage(Intent intent) {
        // Creates and sets up the activity from the captured intent, then reads the URL its
        // WebView loaded.
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
        return shadowOf((WebView) manual.webview).getLastLoadedUrl();
    }

    @Test
    public void themeColourPickedIsSavedAndDrawnAndCancelKeepsIt() {
        game.waitFor(0);
        game.tap(90, 630);
        // Picking item 1 and pressing OK saves 2 as the first style value and draws rgb(0, 204,
        // 102). Picking item 3 and pressing Cancel leaves that value as it was.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        game.press(DialogInterface.BUTTON_POSITIVE);
        game.waitFor(0);
        game.pause(300);
        assertEquals(2, SaveDatabase.loadStyleColors()[0]);
        assertEquals(Color.rgb(0, 204, 102), game.screen().getPixel(10, 720));
        game.tap(90, 630);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        game.press(DialogInterface.BUTTON_NEGATIVE);
        game.waitFor(0);
        assertEquals(2, SaveDatabase.loadStyleColors()[0]);
    }

    @Test
    public void backOnTheTitleAsksAndOkEndsTheProcess() {
        game.waitFor(0);
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        game.press(DialogInterface.BUTTON_POSITIVE);
        // Pressing OK on the back dialog kills the app's own process, which ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
