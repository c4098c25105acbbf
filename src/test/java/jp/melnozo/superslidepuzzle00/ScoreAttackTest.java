/*
 * Robolectric tests that play score attack through the Game harness. Each test starts a run,
 * solves the board with one move, and waits for the clear screen's pending flag. It then checks
 * the score, round count and time gauge that the timer holds. A fresh Game is built for each test
 * and stopped after it.
 */
package jp.melnozo.superslidepuzzle00;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoreAttackTest {
    private Game game = new Game();

    @After
    public void stop() {
        game.stop();
    }

    /**
     * Arranges the board one move from solved and makes that move, so a round clears without play.
     */
    private void solve() {
        game.arrange(new int[] {1, 2, 1});
        game.swipeCell(2, 1, 0, 1);
    }

    @Test
    public void clearedRoundShowsItsScoreAndTheNextRoundCarriesTheTimeOver() {
        game.startScoreAttack();
        game.advance(Duration.ofSeconds(135));
        solve();
        game.waitFor(24);
        game.waitUntil(() -> (int) game.field("pendingFlag") == 1);
        // 465 s left and 4 stars: 465 + 400 points, 40 s bonus
        assertEquals(865, game.timer().totalScore);
        game.tap(240, 400);
        game.waitFor(21);
        assertEquals(1, game.timer().roundCount);
        assertEquals(2, (int) game.field("currentStage"));
        assertNotEquals(0, game.timer().roundImages[1]);
        // The 465 s carried over plus the 40 s bonus give 505 s out of 600, and 400 * 505 / 600 =
        // 336 in integer division.
        assertEquals(400 * 505 / 600, game.timer().gaugeRect.width());
    }

    @Test
    public void roundEighteenClearedShowsTheFinalScore() {
        game.startScoreAttack();
        // A roundCount of 17 makes the next clear the eighteenth round.
        game.timer().roundCount = 17;
        solve();
        game.waitFor(26);
        game.waitUntil(() -> (int) game.field("pendingFlag") == 1);
        // 600 s left, 25 pieces at 10 points, and the special
        assertEquals(600 + 250 + 10000, game.timer().totalScore);
        game.tap(240, 400);
        game.waitFor(0);
    }
}
