/*
 * Robolectric tests of single stages through the Game harness. They cover stage select, a photo
 * made into a puzzle, and what a clear saves and draws. They also cover time running out and
 * pausing. Tests read the view's private fields by name, read SaveDatabase, and check the drawn
 * screen pixel by pixel.
 */
package jp.melnozo.superslidepuzzle00;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageTest {
    private Game game = new Game();

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void stageSelectRefusesALockedStagePicksAnOpenOneAndRotatesItsPreview() {
        game.tap(300, 620);
        game.waitFor(2);
        // Before savedState[0] is set, this tap leaves the stage at 1. Once it is 1, the same tap
        // selects stage 2 and loads image 2.
        game.tap(123, 198);
        assertEquals(1, (int) game.field("currentStage"));
        ((int[]) game.field("savedState"))[0] = 1;
        game.tap(123, 198);
        game.waitFor(2);
        assertEquals(2, (int) game.field("currentStage"));
        assertEquals(2, (int) game.field("loadedImage"));
        Bitmap before = game.field("puzzleBitmap");
        int corner = before.getPixel(0, before.getHeight() - 1);
        // Rotating the preview moves the old bottom-left pixel to the top-left, as a quarter turn
        // clockwise does.
        game.tap(112, 492);
        game.waitFor(2);
        assertEquals(corner, ((Bitmap) game.field("puzzleBitmap")).getPixel(0, 0));
    }

    @Test
    public void myPhotoBecomesThePuzzleCroppedSquareFromTheMiddle() throws Exception {
        game.tap(300, 620);
        game.waitFor(2);
        // This tap asks for a photo with ACTION_PICK; the result is fed back below.
        game.tap(100, 630);
        Intent pick = shadowOf(game.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The photo is 200 x 300, so the middle square skips (300 - 200) / 2 = 50 rows top and
        // bottom, giving Rect(0, 50, 200, 250). Tiles of 40 px are a fifth of its 200 px side.
        Bitmap photo = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://photos/1");
        shadowOf(game.activity.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(game.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        game.waitUntil(() -> (int) game.field("loadedImage") == 100);
        game.waitFor(2);
        assertEquals(new Rect(0, 50, 200, 250), game.field("puzzleSrc"));
        assertEquals(40f, (float) game.field("tileSize"), 0f);
    }

    @Test
    public void aPickedFileThatIsNoImageLeavesStageSelectAsItWas() {
        game.tap(300, 620);
        game.waitFor(2);
        Uri uri = Uri.parse("content://photos/2");
        shadowOf(game.activity.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream("not an image".getBytes()));
        // Runs the loader on the test thread with bytes that decode to no image. Stage select
        // (state 2) and the stage 1 image must both stay as they were.
        game.activity.imageIntent = new Intent().setData(uri);
        new ImageLoader(game.activity).run();
        assertEquals(2, game.view.state);
        assertTrue(isImage(R.drawable.puzzle1));
    }

    @Test
    public void stagePickedAgainAfterThePhotoCreditsShowsItsOwnImage() {
        ((int[]) game.field("savedState"))[0] = 1;
        game.tap(300, 620);
        game.waitFor(2);
        game.tap(123, 198);
        game.waitFor(2);
        // Back, then a tap and a wait, open the photo credits; a second back returns before stage
        // 2 is chosen again, which must load puzzle2.
        game.key(KeyEvent.KEYCODE_BACK);
        game.tap(90, 460);
        game.waitFor(51);
        game.key(KeyEvent.KEYCODE_BACK);
        game.waitFor(0);
        game.tap(300, 620);
        game.waitFor(2);
        game.tap(123, 198);
        game.waitFor(2);
        assertTrue(isImage(R.drawable.puzzle2));
    }

    private boolean isImage(int id) {
        return ((Bitmap) game.field("puzzleBitmap")).sameAs(
                BitmapFactory.decodeResource(game.activity.getResources(), id));
    }

    // Plays stage 1 from one move before solved; the clear screen then waits for a tap.
    private void clearStageOneIn2m15s() {
        game.startStage(1);
        game.arrange(new int[] {1, 2, 1});
        // 135 s on the clock before the last move makes the clear time 2 min 15 s, as the helper's
        // name says.
        game.advance(Duration.ofSeconds(135));
        game.swipeCell(2, 1, 0, 1);
        // Waits for pressed to drop back to 0 before the test reads what the clear saved.
        game.waitUntil(() -> (int) game.field("pressed") == 0);
    }

    @Test
    public void stageClearedRecordsTimeAndStarsAndOpensTheNextStage() {
        clearStageOneIn2m15s();
        // The first clear saves this row for stage 1, sets the first state value to 1 and draws
        // "New record!" in red.
        assertArrayEquals(new int[] {1, 2, 1, 5, 4}, SaveDatabase.loadStages()[0]);
        assertEquals(1, SaveDatabase.loadState()[0]);
        assertTrue("New record! in red", has(Color.RED));
        // The tap leaves the clear screen for stage select, and the opened stage stays.
        game.tap(240, 400);
        game.waitFor(2);
        assertEquals(1, ((int[]) game.field("savedState"))[0]);
    }

    @Test
    public void slowerClearKeepsTheRecordAndTheStagesOpened() {
        // Seeds a faster record for stage 1 and a later finished stage. Both are then copied into
        // the view, because the view holds copies it has already read.
        SaveDatabase.saveStage(1, 0, 3, 0, 5);
        SaveDatabase.setStageFlag(1);
        SaveDatabase.saveFinishedStage(5);
        ReflectionHelpers.setField(game.view, "recordTimes", SaveDatabase.loadStages());
        ReflectionHelpers.setField(game.view, "savedState", SaveDatabase.loadState());
        clearStageOneIn2m15s();
        // The slower clear must leave the saved row and the finished stage of 5 untouched, and
        // draw the old record in grey rather than red.
        assertArrayEquals(new int[] {1, 0, 3, 0, 5}, SaveDatabase.loadStages()[0]);
        assertEquals(5, SaveDatabase.loadState()[0]);
        assertFalse(has(Color.RED));
        assertTrue("old record in grey", has(Color.rgb(200, 200, 200)));
    }

    // Looks for the colour where the clear screen writes "New record!" or the old record.
    private boolean has(int color) {
        // x from 115 to 299 and y from 172 to 209 bound the record text on the clear screen.
        for (int x = 115; x < 300; x++) {
            for (int y = 172; y < 210; y++) {
                if (game.screen().getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    @Test
    public void timeRunningOutGoesBackToStageSelect() {
        game.startStage(1);
        // 301 s is enough for this stage's clock to run out, per the test's name. The pieces are
        // cleared and no record is saved.
        game.advance(Duration.ofSeconds(301));
        game.waitFor(2);
        assertTrue(((List<?>) game.field("pieces")).isEmpty());
        assertEquals(0, SaveDatabase.loadStages()[0][0]);
    }

    @Test
    public void pauseKeepsTheClockStillAndRetireGoesToStageSelect() {
        game.startStage(1);
        game.key(KeyEvent.KEYCODE_MENU);
        // The menu key pauses the game (state 101), and ten minutes then pass while it is paused.
        game.waitFor(101);
        game.advance(Duration.ofMinutes(10));
        game.key(KeyEvent.KEYCODE_MENU);
        game.waitFor(11);
        game.pause(300);
        assertEquals(11, game.view.state);
        // The gauge still at its full width of 400 shows that the paused minutes did not count.
        assertEquals(400, game.timer().gaugeRect.width());
        // An activity pause moves the paused game to state 103, and resume returns it to 101
        // rather than to play.
        game.controller.pause();
        assertEquals(103, game.view.state);
        game.controller.resume();
        assertEquals(101, game.view.state);
        // Back, then the positive button, retires to stage select and clears the pieces.
        game.key(KeyEvent.KEYCODE_BACK);
        game.press(DialogInterface.BUTTON_POSITIVE);
        game.waitFor(2);
        assertTrue(((List<?>) game.field("pieces")).isEmpty());
    }
}
