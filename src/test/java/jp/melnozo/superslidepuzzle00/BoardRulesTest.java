/*
 * Robolectric tests of how tiles slide on the board. Each test enters a stage through Game, places
 * tiles with arrange, and swipes or taps by one cell. Tiles are found by their index in pieces. A
 * tile's home is column i % 5 + 1 and row i / 5 + 2, so tile 17's home is (3, 5).
 */
package jp.melnozo.superslidepuzzle00;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardRulesTest {
    private Game game = new Game();

    @After
    public void stop() {
        game.stop();
    }

    /**
     * The message names the tile's index, so a failure shows which tile is out of place.
     */
    private void assertAt(int index, int column, int row) {
        assertEquals("column of " + index, column, game.tile(index).column);
        assertEquals("row of " + index, row, game.tile(index).row);
    }

    @Test
    public void tappedTileShowsItsHomeAndSlidesUntilATileOrTheEdgeStopsIt() {
        game.startStage(1);
        game.arrange(new int[] {12, 2, 1}, new int[] {17, 4, 1});
        game.tap(Game.cellX(4), Game.cellY(1));
        assertEquals(11, game.tile(17).state);
        game.pause(200);
        // Tile 17's home (3, 5) is expected to be shown in yellow after the tap.
        assertEquals(Color.YELLOW, game.screen().getPixel((int) Game.cellX(3), (int) Game.cellY(5)));
        // Tiles 12 and 17 have left column 3, rows 4 and 5. Tile 7 slides down from (3, 3) until
        // tile 22 at its home (3, 6) stops it at row 5.
        game.swipeCell(3, 3, 0, 1);
        assertAt(7, 3, 5);
        // The board edge stops tile 17 at column 5, and it comes to rest with state 10.
        game.swipeCell(4, 1, 1, 0);
        assertAt(17, 5, 1);
        assertEquals(10, game.tile(17).state);
    }

    @Test
    public void exitSendsTheTileToTheMenuCellWhichGivesItBack() {
        game.startStage(1);
        game.arrange(new int[] {12, 3, 1});
        // Tile 12 swiped left reaches (1, 1) with state 0, and the test expects 24 moves left
        // after this single move.
        game.swipeCell(3, 1, 0, -1);
        assertAt(12, 1, 1);
        assertEquals(0, game.tile(12).state);
        assertEquals(24, (int) game.field("movesLeft"));
        game.tap(Game.cellX(1), Game.cellY(1));
        game.waitStill();
        assertAt(12, 5, 1);
        assertEquals(10, game.tile(12).state);
    }

    @Test
    public void arrowTurnsASlidingTile() {
        game.startStage(1);
        // Tile 13 starts at (5, 1), is swiped down and ends at (4, 4); the test expects the slide
        // to turn on its way.
        game.arrange(new int[] {4, 2, 1}, new int[] {9, 3, 1}, new int[] {14, 4, 1}, new int[] {13, 5, 1});
        game.swipeCell(5, 1, 0, 1);
        assertAt(13, 4, 4);
    }

    @Test
    public void stopTrapHoldsATileForItsTime() {
        game.startStage(3);
        game.arrange(new int[] {16, 2, 1}, new int[] {17, 3, 1});
        game.swipeCell(4, 5, -1, 0);
        assertAt(18, 2, 5);
        // On stage 3, tile 18 (home (4, 5)) stops at (2, 5) with state 61, and a second swipe does
        // not move it.
        assertEquals(61, game.tile(18).state);
        game.swipeCell(2, 5, 1, 0);
        assertAt(18, 2, 5);
        // Setting startTime to 0 makes the hold's time appear to have passed, so the tile should
        // return to state 10.
        ReflectionHelpers.setField(game.tile(18), "startTime", 0L);
        game.waitUntil(() -> game.tile(18).state == 10);
    }

    @Test
    public void pushSwitchPassesABlockedSlideOn() {
        game.startStage(5);
        game.arrange(new int[] {17, 2, 1});
        game.swipeCell(4, 5, -1, 0);
        assertAt(18, 3, 5);
        assertEquals(1, (int) game.field("pushMode"));
        // Tile 8 stays at (4, 3) while tile 13 moves from its home (4, 4) into (4, 5), the cell
        // tile 18 left empty.
        game.swipeCell(4, 3, 0, 1);
        assertAt(8, 4, 3);
        assertAt(13, 4, 5);
        assertTrue(game.tile(13).state == 10);
    }
}
