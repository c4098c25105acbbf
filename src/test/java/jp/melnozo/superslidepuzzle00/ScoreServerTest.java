package jp.melnozo.superslidepuzzle00;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.ScoreServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoreServerTest {
    /**
     * The list draws the player's own row in this colour; the other rows in these tests are black.
     */
    private static final int PINK = 0xFFFF3399;
    private Game game = new Game();
    private HttpServer server;

    @After
    public void stop() {
        game.stop();
        // The last test never starts a server, so this field stays null there.
        if (server != null) server.stop(0);
    }

    private static void save(String name, int score, int minutes) throws Exception {
        // The URL gives no port, so it uses port 80, where the tests start the server.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1/slidepuzzle/save_score.php").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // id=0 lets the server hand out the next id, so in the ranking test A, B and C get ids
            // 1, 2 and 3.
            out.write(("name=" + name + "&score=" + score + "&minutes=" + minutes + "&pieces=0&id=0").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    private ListAdapter loadedList() {
        // The adapter stays null until the ranking has loaded, even when the ranking comes back
        // empty.
        game.waitUntil(() -> game.activity.listView.getAdapter() != null);
        return game.activity.listView.getAdapter();
    }

    private static int colour(Object row) {
        // Reads the colour of the first span that covers the row's first character.
        return ((Spanned) row).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    private void timeUp() {
        game.startScoreAttack();
        // Eleven minutes is past the 600 s a run starts with, so the clock runs out.
        game.advance(Duration.ofMinutes(11));
        game.waitFor(22);
        game.waitUntil(() -> (int) game.field("pendingFlag") == 1);
        // The tap leaves the waiting screen, after which the game checks the score with the
        // server.
        game.tap(240, 400);
    }

    @Test
    public void rankedScoreAsksForANameAndSubmitsItUnderNoName() throws Exception {
        server = ScoreServer.start(80);
        timeUp();
        int score = game.timer().totalScore;
        game.waitUntil(() -> "Congratulations!".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // An empty name is submitted, and both the list and SaveDatabase then show it as "No
        // name".
        game.activity.nameInput.setText("");
        game.press(DialogInterface.BUTTON_POSITIVE);
        game.waitFor(50);
        ListAdapter list = loadedList();
        assertEquals(1, list.getCount());
        assertEquals("1.  No name  " + score + " pt.", list.getItem(0).toString());
        assertEquals(PINK, colour(list.getItem(0)));
        assertEquals(1, SaveDatabase.loadState()[3]);
        assertEquals("No name", SaveDatabase.loadName());
    }

    @Test
    public void nameDialogShownAgainAfterTheQuitDialogSubmitsTheTypedName() throws Exception {
        server = ScoreServer.start(80);
        timeUp();
        game.waitUntil(() -> "Congratulations!".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The name dialog is declined, back is pressed and the next dialog is declined. After
        // that, showDialog(0) must still bring the name dialog back and submit what is typed.
        game.press(DialogInterface.BUTTON_NEGATIVE);
        game.key(KeyEvent.KEYCODE_BACK);
        game.press(DialogInterface.BUTTON_NEGATIVE);
        game.activity.showDialog(0);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Taro");
        game.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Taro", SaveDatabase.loadName());
    }

    @Test
    public void scoreOutsideTheTopTenOpensNoDialog() throws Exception {
        server = ScoreServer.start(80);
        // Ten scores of 99999 under 10 minutes fill the top ten, so only a score above 99999 would
        // pass the check, and the run's score does not.
        for (int i = 0; i < 10; i++) save("best", 99999, 10);
        timeUp();
        Dialog checking = ShadowDialog.getLatestDialog();
        // Waits for the checking dialog to close, then allows 300 ms in which no newer dialog may
        // appear.
        game.waitUntil(() -> !checking.isShowing());
        game.pause(300);
        assertSame(checking, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rankingListsTheChosenMinutesAndAnotherTabLoadsAnother() throws Exception {
        server = ScoreServer.start(80);
        save("A", 300, 10);
        save("B", 500, 10);
        save("C", 100, 5);
        // B was the second save and so has id 2, making it the player's own row, drawn pink; A
        // stays black.
        game.view.setPlayerId(2);
        // Opens the ranking for 10 minutes, which lists B and A with the best first; C was saved
        // under 5 minutes and is not shown.
        game.tap(90, 380);
        game.waitFor(50);
        ListAdapter list = loadedList();
        assertEquals(2, list.getCount());
        assertEquals("1.  B  500 pt.", list.getItem(0).toString());
        assertEquals(PINK, colour(list.getItem(0)));
        assertEquals(0xFF000000, colour(list.getItem(1)));
        // Another tab loads the 5-minute list. The wait needs a different adapter because the old
        // one is still set.
        game.tap(60, 170);
        game.waitUntil(() -> game.activity.listView.getAdapter() != null && game.activity.listView.getAdapter() != list);
        assertEquals("1.  C  100 pt.", loadedList().getItem(0).toString());
        // This tap closes the ranking and hides its layout.
        game.tap(240, 660);
        game.waitFor(0);
        assertEquals(View.INVISIBLE, game.activity.listLayout.getVisibility());
    }

    @Test
    public void rankingWithoutTheServerStaysEmptyAndCloses() {
        // With no server listening, an empty adapter is still set and the list can still be
        // closed.
        game.tap(90, 380);
        assertEquals(0, loadedList().getCount());
        game.tap(240, 660);
        game.waitFor(0);
        assertEquals(View.INVISIBLE, game.activity.listLayout.getVisibility());
    }
}
