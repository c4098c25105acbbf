/*
 * Tests of PuzzleTimer run on Robolectric. Its paused main looper moves SystemClock.uptimeMillis
 * only when idleFor is called, so every elapsed time in these tests is exact. The tests cover the
 * star steps and result arrays, the gauge's width and cap, what holds the clock, and the final
 * score.
 */
package jp.melnozo.superslidepuzzle00;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTimerTest {

    private static void advance(int seconds) {
        // This is the clock that PuzzleTimer reads through SystemClock.uptimeMillis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void starsAndBonusesFollowTheStageSteps() {
        // Each pair is {seconds taken, stars expected}, on both sides of every step. For 149 s,
        // (149 − 100) / 50 = 0 gives 4 stars; for 150 s the result is 1, giving 3 stars.
        int[][] steps = {{99, 5}, {100, 4}, {149, 4}, {150, 3}, {199, 3}, {200, 2}, {249, 2}, {250, 1}, {299, 1}, {300, 0}};
        for (int[] step : steps) {
            PuzzleTimer timer = new PuzzleTimer(1200, 1.0f, 20);
            timer.startTimer();
            advance(step[0]);
            timer.stopTimer();
            int[] result = timer.buildResultWithBonus();
            // The clock allows 1200 s. After 99 s, 1101 s are left and the score is 1101 + 500 =
            // 1601.
            int left = 1200 - step[0];
            int bonus = 10 * step[1];
            assertArrayEquals("after " + step[0] + " s", new int[] {step[0] / 60, step[0] % 60 / 10, step[0] % 10,
                    left, 100 * step[1], bonus / 60, bonus % 60 / 10, bonus % 10,
                    left + 100 * step[1], left / 60, left % 60 / 10, left % 10}, result);
            assertArrayEquals(result, timer.buildResultPreview());
            assertEquals(left + 100 * step[1], timer.totalScore);
            assertEquals(25, timer.bonusPoints);
        }
    }

    @Test
    public void gaugeRunsFromFullToEmptyAndIsCappedAfterABonus() {
        PuzzleTimer timer = new PuzzleTimer(300, 1.0f, 0);
        assertEquals(400, timer.gaugeRect.width());
        timer.startTimer();
        // Half of 300 s leaves a gauge 200 wide, whose right edge at scale 1 is 70 + 200 = 270.
        advance(150);
        assertFalse(timer.tickGauge());
        assertEquals(200, timer.gaugeRect.width());
        assertEquals(270f, timer.gaugeBounds.right, 0f);
        advance(150);
        assertTrue(timer.tickGauge());
        assertEquals(0, timer.gaugeRect.width());

        timer = new PuzzleTimer(300, 1.0f, 5);
        timer.startTimer();
        // Stopping at once counts 0 s, which earns 5 stars and adds 50 s on top of a full 300. The
        // gauge still stays at 400 because the share is capped at 1.
        timer.stopTimer();
        timer.buildResultWithBonus();
        timer.startTimer();
        assertFalse(timer.tickGauge());
        assertEquals(400, timer.gaugeRect.width());
    }

    @Test
    public void fastSwitchAndPauseScreenHoldTheClock() {
        PuzzleTimer timer = new PuzzleTimer(300, 1.0f, 0);
        timer.startTimer();
        advance(10);
        timer.pauseTimer();
        timer.phase = 1;
        advance(100);
        assertFalse(timer.tickGauge());
        timer.phase = 0;
        advance(5);
        timer.beginBreak();
        advance(60);
        timer.endBreak();
        advance(5);
        timer.stopTimer();
        // Only 10 + 5 + 5 = 20 s count, because the 100 s under phase 1 and the 60 s break are
        // skipped. That gives {0, 2, 0}.
        assertArrayEquals(new int[] {0, 2, 0}, timer.getTimeDigits());
    }

    @Test
    public void finalScoreAddsTimePiecesAndTheSpecial() {
        PuzzleTimer timer = new PuzzleTimer(600, 1.0f, 10);
        timer.bonusPoints = 50;
        timer.totalScore = 1000;
        timer.startTimer();
        advance(100);
        timer.stopTimer();
        // Time point 600 − 100 = 500; pieces 50 + 25 = 75, worth 750.
        assertArrayEquals(new int[] {500, 75, 750, 1000 + 500 + 750 + 10000}, timer.buildFinalScore());
    }
}
