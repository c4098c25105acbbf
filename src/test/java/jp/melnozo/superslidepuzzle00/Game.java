package jp.melnozo.superslidepuzzle00;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as its host does: launches SuperSlidePuzzle, gives PuzzleView its surface and
 * passes a user's taps, swipes, keys and dialog buttons on.
 */
final class Game {
    final ActivityController<SuperSlidePuzzle> controller;
    final SuperSlidePuzzle activity;
    final PuzzleView view;
    final ShadowBitmapSurfaceView.BitmapHolder holder;

    Game() {
        controller = Robolectric.buildActivity(SuperSlidePuzzle.class).setup();
        activity = controller.get();
        view = activity.puzzleView;
        holder = (ShadowBitmapSurfaceView.BitmapHolder) view.getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    /** Ends the game thread, as the host does when the surface goes. */
    void stop() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
    }

    Bitmap screen() {
        return holder.screen;
    }

    void tap(float x, float y) {
        swipe(x, y, x, y);
    }

    void swipe(float x, float y, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    /** Presses a button of the dialog on screen, e.g. DialogInterface.BUTTON_POSITIVE. */
    void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the host's clock on, which the play clock runs by. */
    void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    void waitFor(int state) {
        waitUntil(() -> view.state == state);
    }

    void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out in state " + view.state);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the game thread draw what it is on. */
    void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    /** From the title through stage select and START into play of the given stage. */
    void startStage(int stage) {
        tap(300, 620);
        waitFor(2);
        ReflectionHelpers.setField(view, "currentStage", stage);
        tap(340, 480);
        waitFor(11);
    }

    /** From the title through stage select's SCORE ATTACK and the limit dialog (10 min) into play. */
    void startScoreAttack() {
        tap(300, 620);
        waitFor(2);
        tap(360, 630);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(21);
    }

    PuzzleTimer timer() {
        return field("timer");
    }

    static float cellX(int column) {
        return 12 + (column - 0.5f) * 91.2f;
    }

    static float cellY(int row) {
        return 75 + (row + 0.5f) * 91.2f;
    }

    /** Swipes from a board cell by one cell (dx, dy) and waits until no tile moves. */
    void swipeCell(int column, int row, int dx, int dy) {
        swipe(cellX(column), cellY(row), cellX(column + dx), cellY(row + dy));
        waitStill();
    }

    void waitStill() {
        waitUntil(() -> {
            for (Object tile : (List<?>) field("pieces")) {
                if (((Tile) tile).state >= 1 && ((Tile) tile).state <= 8) return false;
            }
            return true;
        });
    }

    Tile tile(int index) {
        return (Tile) ((List<?>) field("pieces")).get(index);
    }

    /**
     * Pauses play, puts every tile home but those given as {index, column, row}, and plays on.
     */
    void arrange(int[]... moved) {
        int play = view.state;
        key(KeyEvent.KEYCODE_MENU);
        waitFor(101);
        CellGrid grid = field("cellGrid");
        for (int row = 1; row <= 6; row++) {
            for (int column = row == 1 ? 2 : 1; column <= 5; column++) grid.cells[row][column] = 80;
        }
        for (int i = 0; i < 25; i++) {
            tile(i).column = i % 5 + 1;
            tile(i).row = i / 5 + 2;
        }
        for (int[] move : moved) {
            tile(move[0]).column = move[1];
            tile(move[0]).row = move[2];
        }
        for (int i = 0; i < 25; i++) {
            tile(i).state = 10;
            tile(i).updatePosition();
            grid.setCell(tile(i).column, tile(i).row, i);
        }
        key(KeyEvent.KEYCODE_MENU);
        waitFor(play);
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) {
        return (T) ReflectionHelpers.getField(view, name);
    }

    void save(String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            synchronized (screen()) {
                screen().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
