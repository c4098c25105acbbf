/*
 * Holds one cell of a board five columns wide and six rows high. The constructor turns a cell
 * index into 1-based grid coordinates and screen bounds. setupForStage picks the cell's numeric
 * state for a stage, and updateSourceRect maps that state to a 92-pixel frame in a sprite strip.
 * After that, the state changes through tickAnimation (101 and 102 alternation), tickBlink
 * (variant and 135 alternation), advanceSprite (the 141 to 144 cycle) or the two toggles, and
 * these share the frameCounter, idleTicks, activeTicks and variant fields. tickAnimation and
 * tickBlink do not refresh srcRect, so a draw after them uses the frame set by the last method
 * that called updateSourceRect.
 */
package jp.melnozo.superslidepuzzle00;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * One obstacle cell of the board: an exit trap, arrow, stop trap or switch.
 * Encapsulates position, animation state and sprite management.
 */
public final class PuzzlePiece {

    // Cell index on the board
    private int index;

    // Grid coordinates (1-based)
    public int x, y;

    // Pixel bounds on screen
    public RectF bounds;

    // Current animation step
    public int state;

    // State restored after the 135 step, and animation timers
    private int variant, idleTicks, activeTicks, frameCounter;

    // Sprite source region
    public Rect srcRect;

    // Layout metrics
    private float scale = 0.0f;
    /**
     * Side length of one square cell in pixels, used for every edge of bounds.
     */
    private float cellSize;
    /**
     * Screen offsets added to every cell edge, derived from the scale factor in the constructor.
     */
    private float pad_x, pad_y;

    PuzzlePiece(int startIndex, float cellWidth, float scaleFactor) {
        // scale starts at 0 in every new instance, so this block runs on each construction. For
        // example, scaleFactor 2 gives pad_y 150 and pad_x 24.
        if (scale == 0.0f) {
            scale = scaleFactor;
            cellSize = cellWidth;
            pad_y = 75.0f * scale;
            pad_x = 12.0f * scale;
        }

        this.index = startIndex;
        state = 0;

        // Assign row/column based on index
        if (startIndex <= 4) {
            // Every row holds five consecutive indices, so in effect y = index / 5 + 1 and x =
            // index % 5 + 1. For example, index 7 gives x 3 and y 2, with left 2*cellSize+pad_x,
            // top 2*cellSize+pad_y, right 3*cellSize+pad_x and bottom 3*cellSize+pad_y. Top uses y
            // rather than y-1, so row 1 sits one cell below pad_y. An index above 29 matches no
            // branch and leaves x and y at 0 and bounds null. A negative index falls into this
            // first branch.
            this.x = startIndex + 1;
            this.y = 1;
            this.bounds = new RectF((this.x - 1) * cellSize + pad_x,
                    this.y * cellSize + pad_y,
                    this.x * cellSize + pad_x,
                    this.y * cellSize + cellSize + pad_y);
        } else if (startIndex <= 9) {
            this.x = startIndex - 5 + 1;
            this.y = 2;
            this.bounds = new RectF((this.x - 1) * cellSize + pad_x,
                    this.y * cellSize + pad_y,
                    this.x * cellSize + pad_x,
                    this.y * cellSize + cellSize + pad_y);
        } else if (startIndex <= 14) {
            this.x = startIndex - 10 + 1;
            this.y = 3;
            this.bounds = new RectF((this.x - 1) * cellSize + pad_x,
                    this.y * cellSize + pad_y,
                    this.x * cellSize + pad_x,
                    this.y * cellSize + cellSize + pad_y);
        } else if (startIndex <= 19) {
            this.x = startIndex - 15 + 1;
            this.y = 4;
            this.bounds = new RectF((this.x - 1) * cellSize + pad_x,
                    this.y * cellSize + pad_y,
                    this.x * cellSize + pad_x,
                    this.y * cellSize + cellSize + pad_y);
        } else if (startIndex <= 24) {
            this.x = startIndex - 20 + 1;
            this.y = 5;
            this.bounds = new RectF((this.x - 1) * cellSize + pad_x,
                    this.y * cellSize + pad_y,
                    this.x * cellSize + pad_x,
                    this.y * cellSize + cellSize + pad_y);
        } else if (startIndex <= 29) {
            this.x = startIndex - 25 + 1;
            this.y = 6;
            this.bounds = new RectF((this.x - 1) * cellSize + pad_x,
                    this.y * cellSize + pad_y,
                    this.x * cellSize + pad_x,
                    this.y * cellSize + cellSize + pad_y);
        }
    }

    /**
     * Frames are 92 by 92 pixels, placed left to right on one row, and the column follows the
     * state's last digit. A state ending in 1 uses column 0, 2 uses left 92, 3 uses left 184 and 4
     * uses left 276. States with no case, such as 0 and 102, and 135 with a variant outside 131 to
     * 134, leave srcRect unchanged.
     */
    private void updateSourceRect() {
        switch (state) {
            case 101:
            case 131:
            case 141:
            case 151:
            case 161:
            case 171:
            case 181:
                srcRect = new Rect(0, 0, 92, 92);
                break;
            case 132:
            case 142:
            case 152:
            case 172:
            case 182:
                srcRect = new Rect(92, 0, 92 + 92, 92);
                break;
            case 133:
            case 143:
            case 153:
                srcRect = new Rect(92 + 92, 0, 92 + 92 + 92, 92);
                break;
            case 134:
            case 144:
            case 154:
                srcRect = new Rect(92 + 92 + 92, 0, 92 + 92 + 92 + 92, 92);
                break;
            case 135:
                // State 135 reuses the frame of the state that tickBlink will restore, so the
                // picture depends on variant and not on 135 itself.
                if (variant == 131) {
                    srcRect = new Rect(0, 0, 92, 92);
                } else if (variant == 132) {
                    srcRect = new Rect(92, 0, 92 + 92, 92);
                } else if (variant == 133) {
                    srcRect = new Rect(92 + 92, 0, 92 + 92 + 92, 92);
                } else if (variant == 134) {
                    srcRect = new Rect(92 + 92 + 92, 0, 92 + 92 + 92 + 92, 92);
                }
                break;
        }
    }

    /**
     * Alternates the cell between 101 and 102, counting calls in frameCounter and resetting it at
     * each switch. With idleTicks 150, the 150th call after a reset moves 101 to 102.
     */
    public final void tickAnimation() {
        frameCounter++;
        if (state == 101) {
            if (frameCounter >= idleTicks) {
                state = 102;
                frameCounter = 0;
            }
        } else if (frameCounter >= activeTicks) {
            state = 101;
            frameCounter = 0;
        }
    }

    /**
     * Sets the cell's obstacle for the given stage,
     * depending on this cell's index.
     */
    public final void setupForStage(int stage) {
        // Only the listed index and stage pairs change state. Every other cell keeps its current
        // state, variant and timers.
        switch (stage) {
            // Stage values outside 1 to 18 match no case and change nothing.
            case 1:
                if (index == 19) { state = 154; updateSourceRect(); }
                break;
            case 2:
                if (index == 7)  { state = 151; updateSourceRect(); }
                else if (index == 19) { state = 154; updateSourceRect(); }
                break;
            case 3:
                if (index == 7)  { state = 151; updateSourceRect(); }
                else if (index == 19) { state = 154; updateSourceRect(); }
                else if (index == 21) { state = 161; updateSourceRect(); }
                break;
            case 4:
                if (index == 2)  { state = 141; updateSourceRect(); }
                else if (index == 15 || index == 19) { state = 161; updateSourceRect(); }
                else if (index == 23) { state = 151; updateSourceRect(); }
                break;
            case 5:
                if (index == 7)       { state = 143; updateSourceRect(); }
                else if (index == 16) { state = 154; updateSourceRect(); }
                else if (index == 18) { state = 152; updateSourceRect(); }
                else if (index == 22) { state = 171; updateSourceRect(); }
                break;
            case 6:
                if (index == 5 || index == 9 || index == 25 || index == 29) {
                    state = 181; updateSourceRect();
                } else if (index == 15 || index == 19) {
                    state = 141; updateSourceRect();
                }
                break;
            case 7:
                if (index == 7)       { state = 171; updateSourceRect(); }
                else if (index == 10 || index == 20) { state = 144; updateSourceRect(); }
                else if (index == 14 || index == 24) { state = 142; updateSourceRect(); }
                break;
            case 8:
                if (index == 7) { state = 181; updateSourceRect(); }
                else if (index == 10) {
                    // Timed cells also reset frameCounter and both timers, so their cycle restarts
                    // from zero whatever the previous stage left behind. Indices 10 and 24 use 150
                    // ticks, while 14 and 20 use 100.
                    state = 134; variant = 134; frameCounter = 0;
                    idleTicks = 150; activeTicks = 150; updateSourceRect();
                } else if (index == 14) {
                    state = 132; variant = 132; frameCounter = 0;
                    idleTicks = 100; activeTicks = 100; updateSourceRect();
                } else if (index == 20) {
                    state = 134; variant = 134; frameCounter = 0;
                    idleTicks = 100; activeTicks = 100; updateSourceRect();
                } else if (index == 24) {
                    state = 132; variant = 132; frameCounter = 0;
                    idleTicks = 150; activeTicks = 150; updateSourceRect();
                }
                break;
            case 9:
                if (index == 7 || index == 10 || index == 14 ||
                    index == 20 || index == 24 || index == 27) {
                    state = 161; updateSourceRect();
                } else if (index == 17) {
                    state = 181; updateSourceRect();
                } else if (index == 18) {
                    state = 141; updateSourceRect();
                }
                break;
            case 10:
                // Index 2 starts on the 131 frame and, under tickBlink, spends 150 ticks in each
                // phase.
                if (index == 2)       { state = 131; variant = 131; frameCounter = 0; idleTicks = 150; activeTicks = 150; updateSourceRect(); }
                else if (index == 11) { state = 144; updateSourceRect(); }
                else if (index == 13) { state = 152; updateSourceRect(); }
                else if (index == 21) { state = 154; updateSourceRect(); }
                else if (index == 23) { state = 142; updateSourceRect(); }
                break;
            case 11:
                if (index == 7 || index == 15) {
                    // Indices 7 and 15 start in 101 while 11 and 19 start in 102, and both periods
                    // are 150 ticks. Under tickAnimation the two pairs therefore stay in opposite
                    // phases.
                    state = 101; frameCounter = 0; idleTicks = 150; activeTicks = 150; updateSourceRect();
                } else if (index == 11 || index == 19) {
                    state = 102; frameCounter = 0; idleTicks = 150; activeTicks = 150; updateSourceRect();
                } else if (index == 9) { state = 171; updateSourceRect(); }
                break;
            case 12:
                if (index == 7 || index == 15) {
                    state = 101; frameCounter = 0; idleTicks = 150; activeTicks = 150; updateSourceRect();
                } else if (index == 11 || index == 19) {
                    state = 102; frameCounter = 0; idleTicks = 150; activeTicks = 150; updateSourceRect();
                } else if (index == 9)  { state = 153; updateSourceRect(); }
                else if (index == 21)   { state = 143; updateSourceRect(); }
                break;
            case 13:
                if (index == 13) { state = 181; updateSourceRect(); }
                break;
            case 14:
                if (index == 8)       { state = 101; frameCounter = 0; idleTicks = 100; activeTicks = 100; updateSourceRect(); }
                else if (index == 12) { state = 135; variant = 132; frameCounter = 0; idleTicks = 50; activeTicks = 50; updateSourceRect(); }
                else if (index == 16) { state = 102; frameCounter = 0; idleTicks = 100; activeTicks = 100; updateSourceRect(); }
                else if (index == 20) { state = 132; variant = 132; frameCounter = 0; idleTicks = 50; activeTicks = 50; updateSourceRect(); }
                break;
            case 15:
                if (index == 5 || index == 29)     { state = 141; updateSourceRect(); }
                else if (index == 11) { state = 142; updateSourceRect(); }
                else if (index == 17) { state = 143; updateSourceRect(); }
                else if (index == 23) { state = 144; updateSourceRect(); }
                break;
            case 16:
                if (index == 2)       { state = 101; frameCounter = 0; idleTicks = 50; activeTicks = 50; updateSourceRect(); }
                else if (index == 4)  { state = 181; updateSourceRect(); }
                else if (index == 9)  { state = 161; updateSourceRect(); }
                else if (index == 21) { state = 141; updateSourceRect(); }
                else if (index == 22) { state = 151; updateSourceRect(); }
                break;
            case 17:
                if (index == 4)       { state = 181; updateSourceRect(); }
                else if (index == 21) { state = 161; updateSourceRect(); }
                break;
            case 18:
                if (index == 6 || index == 9) {
                    state = 141; updateSourceRect();
                } else if (index == 12) {
                    state = 134; variant = 134; frameCounter = 0;
                    idleTicks = 50; activeTicks = 50; updateSourceRect();
                } else if (index == 19) { state = 161; updateSourceRect(); }
                else if (index == 23)   { state = 154; updateSourceRect(); }
                break;
        }
    }

    public final void advanceSprite() {
        // Steps one frame along 141, 142, 143, 144. Any state outside 141 to 143, including 144,
        // goes to 141; for example, 154 becomes 141 and shows column 0.
        if (state == 141) {
            state = 142; updateSourceRect();
        } else if (state == 142) {
            state = 143; updateSourceRect();
        } else if (state == 143) {
            state = 144; updateSourceRect();
        } else {
            state = 141; updateSourceRect();
        }
    }

    /**
     * The cell shows its variant frame for idleTicks, then state 135 for activeTicks, and then
     * restores variant. If variant was never set, the state restored is 0. srcRect is not
     * refreshed here.
     */
    public final void tickBlink() {
        // Counts calls since the last switch. With idleTicks 100, the 100th call after a reset
        // enters 135. With both timers at 0, the state flips on every call, because frameCounter
        // is at least 1 after the increment.
        frameCounter++;
        if (state == 135) {
            if (frameCounter >= activeTicks) {
                state = variant;
                frameCounter = 0;
            }
        } else {
            if (frameCounter >= idleTicks) {
                state = 135;
                frameCounter = 0;
            }
        }
    }

    /**
     * Returns 1 when the switch moves to 172 and 0 when it moves to 171. Any state other than 171
     * goes to 171.
     */
    public final int togglePushSwitch() {
        if (state == 171) {
            // updateSourceRect runs before the return, so srcRect already shows column 1 for 172
            // or column 0 for 171. Starting from 171, two calls return 1 and then 0.
            state = 172; updateSourceRect(); return 1;
        } else {
            state = 171; updateSourceRect(); return 0;
        }
    }

    /**
     * Returns 1 when the switch moves to 182 and 0 when it moves to 181. Any state other than 181
     * goes to 181.
     */
    public final int toggleFastSwitch() {
        if (state == 181) {
            // As with the push switch, the frame is refreshed before returning: column 1 for 182,
            // column 0 for 181. A cell that was in any other state, such as 0, first lands on 181
            // and returns 0.
            state = 182; updateSourceRect(); return 1;
        } else {
            state = 181; updateSourceRect(); return 0;
        }
    }
}
