/*
 * Models one square of the picture: the rectangle it is cut from, the grid cell it occupies, its
 * on-screen rect and a state machine that animates a slide to a neighbouring cell. Before
 * startSlide, state holds a direction 1 to 4 (up, right, down, left); startSlide adds 4 and fixes
 * the target, each advanceSlide call moves half a tile, and on arrival applyAction, driven by
 * mode, sets the new cell, state and return code. On screen, column c and row r sit at (c - 1) *
 * tileSize + leftMargin and r * tileSize + topOffset.
 */
package jp.melnozo.superslidepuzzle00;

import android.graphics.Rect;
import android.graphics.RectF;

public final class Tile {
	public int index;
	public int state;
	public int mode;
	public Rect bounds;
	public RectF rect;
	public int push;
	
	/**
	 * For index 0 to 24, home cells cover columns 1 to 5 and rows 2 to 6.
	 */
	private int homeColumn;
	public int column;
	private int targetColumn;
	private int homeRow;
	public int row;
	private int targetRow;
	private float scale;
	
	private float x;
	private float targetX;
	private float leftMargin;
	private float y;
	private float targetY;
	private float topOffset;
	private float tileSize;
	/**
	 * Half a tile, so a slide normally finishes on the second advanceSlide call.
	 */
	private float slideStep;
	
	private long startTime;
	private long duration;

    /**
     * E.g. index 7 with unit 100, left 0 and top 0 is cut from (200,100)-(300,200) of the image
     * and starts at column 3, row 3.
     */
    Tile(int index, float unit, float cellWidth, float scaleFactor, int top, int left) {
    	// scale starts at 0 on every new tile, so this block always runs. unit is the tile's size
    	// in the image, cellWidth its size on screen.
    	if(scale == 0) {
    		scale = scaleFactor;
    		tileSize = cellWidth;
    		slideStep = tileSize / 2;
    		// The grid's screen offsets grow with scaleFactor; scale 2 puts it 150 down and 24 in.
    		topOffset = 75 * scale;
    		leftMargin = 12 * scale;
    	}
    	this.index = index;
    	if(index <= 4) {
    		this.bounds = new Rect((int)(index * unit + left),
    				(int)top,
    				(int)((index + 1) * unit + left),
    				(int)(top + unit)
    		);
    		homeColumn = index + 1;
    		homeRow = 2;
		} else if(index <= 9) {
    		this.bounds = new Rect((int)((index - 5) * unit + left),
    				(int)(top + unit),
    				(int)(((index - 5) + 1) * unit + left),
    				(int)(2 * unit + top)
    		);
    		homeColumn = (index - 5) + 1;
    		homeRow = 3;
		} else if(index <= 14) {
    		this.bounds = new Rect((int)((index - 10) * unit + left),
    				(int)(2 * unit + top),
    				(int)(((index - 10) + 1) * unit + left),
    				(int)(3 * unit + top)
    		);
    		homeColumn = (index - 10) + 1;
    		homeRow = 4;
		} else if(index <= 19) {
    		this.bounds = new Rect((int)((index - 15) * unit + left),
    				(int)(3 * unit + top),
    				(int)(((index - 15) + 1) * unit + left),
    				(int)(4 * unit + top)
    		);
    		homeColumn = (index - 15) + 1;
    		homeRow = 5;
		} else {
    		this.bounds = new Rect((int)((index - 20) * unit + left),
    				(int)(4 * unit + top),
    				(int)(((index - 20) + 1) * unit + left),
    				(int)(5 * unit + top)
    		);
    		homeColumn = (index - 20) + 1;
    		homeRow = 6;
		}
    	column = homeColumn;
    	row = homeRow;
    	x = (column - 1) * tileSize + leftMargin;
    	y = (row - 1) * tileSize + tileSize + topOffset;
    	rect = new RectF(x, y, x + tileSize, y + tileSize);
    	// Every new tile starts at 10, the same value reset and checkTimeout set and isSettled
    	// requires.
    	state = 10;
    }

	public void updatePosition() {
    	x = (column - 1) * tileSize + leftMargin;
    	y = (row - 1) * tileSize + tileSize + topOffset;
    	rect = new RectF(x, y, x + tileSize, y + tileSize);
    }

	public void setState(int state) {
    	this.state = state;
    }

    /**
     * A match also sets state to 11; a miss leaves state unchanged.
     */
    public boolean hitAt(int column, int row) {
		if(column == this.column && row == this.row) {
			state = 11;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only a tile in state 0 counts as free: it moves to state 2 and false is returned; any other
	 * state returns true and is left as is.
	 */
	public boolean checkBlocked() {
    	if(state == 0) {
    		state = 2;
    		return false;
    	} else {
    		return true;
    	}
	}
    
    public void startSlide() {
		state += 4;
		if(state == 5) {
			targetColumn = column;
			targetRow = row - 1;
		} else if(state == 6) {
			targetColumn = column + 1;
			targetRow = row;
		} else if(state == 7) {
			targetColumn = column;
			targetRow = row + 1;
		} else if(state == 8) {
			targetColumn = column - 1;
			targetRow = row;
		}
		targetX = (targetColumn - 1) * tileSize + leftMargin;
		// Uses the constructor's row formula, so the target lines up with a cell.
		targetY = targetRow * tileSize + topOffset;
	}
    
	/**
	 * E.g. tileSize 80 moving up from y 240 goes to 200, then to 160, which reaches targetY, so
	 * applyAction runs; until arrival this returns 0.
	 */
	public int advanceSlide(){
		if(state == 5) {
			y -= slideStep;
			if(y <= targetY) {
				rect = new RectF(targetX, targetY, targetX + tileSize, targetY + tileSize);
				return applyAction();
			} else {
				rect = new RectF(targetX, y, targetX + tileSize, y + tileSize);
			}
		} else if(state == 6) {
			x += slideStep;
			if(x >= targetX) {
				rect = new RectF(targetX, targetY, targetX + tileSize, targetY + tileSize);
				return applyAction();
			} else {
				rect = new RectF(x, targetY, x + tileSize, targetY + tileSize);
			}
		} else if(state == 7) {
			y += slideStep;
			if(y >= targetY) {
				rect = new RectF(targetX, targetY, targetX + tileSize, targetY + tileSize);
				return applyAction();
			} else {
				rect = new RectF(targetX, y, targetX + tileSize, y + tileSize);
			}
		} else if(state == 8) {
			x -= slideStep;
			if(x <= targetX) {
				rect = new RectF(targetX, targetY, targetX + tileSize, targetY + tileSize);
				return applyAction();
			} else {
				rect = new RectF(x, targetY, x + tileSize, targetY + tileSize);
			}
		}
		return 0;
	}

	// Settles the tile at its target; the mode decides the new state and the returned code
	private int applyAction() {
		int res = 2;
		// 41 to 44 and 51 to 54 land and set state 1 to 4, returning 41 or 1; 71, 81 and the
		// default undo startSlide's +4; 61 starts a 10000 ms timer for checkTimeout; 1 returns 2.
		// Every case but the default resets mode to 0.
		switch(mode) {
			case 1:
				// The tile goes to column 1, row 1 instead of the target, while rect keeps the
				// target position from advanceSlide until updatePosition runs.
				column = 1;
				row = 1;
				x = leftMargin;
				y = tileSize + topOffset;
				state = 0;
				mode = 0;
				break;
			case 41:
				x = targetX;
				y = targetY;
				column = targetColumn;
				row = targetRow;
				state = 1;
				mode = 0;
				res = 41;
				break;
			case 42:
				x = targetX;
				y = targetY;
				column = targetColumn;
				row = targetRow;
				state = 2;
				mode = 0;
				res = 41;
				break;
			case 43:
				x = targetX;
				y = targetY;
				column = targetColumn;
				row = targetRow;
				state = 3;
				mode = 0;
				res = 41;
				break;
			case 44:
				x = targetX;
				y = targetY;
				column = targetColumn;
				row = targetRow;
				state = 4;
				mode = 0;
				res = 41;
				break;
			case 51:
				x = targetX;
				y = targetY;
				column = targetColumn;
				row = targetRow;
				state = 1;
				mode = 0;
				res = 1;
				break;
			case 52:
				x = targetX;
				y = targetY;
				column = targetColumn;
				row = targetRow;
				state = 2;
				mode = 0;
				res = 1;
				break;
			case 53:
				x = targetX;
				y = targetY;
				column = targetColumn;
				row = targetRow;
				state = 3;
				mode = 0;
				res = 1;
				break;
			case 54:
				x = targetX;
				y = targetY;
				column = targetColumn;
				row = targetRow;
				state = 4;
				mode = 0;
				res = 1;
				break;
            case 61:
                x = targetX;
                y = targetY;
                column = targetColumn;
                row = targetRow;
                state = 61;
                mode = 0;
                startTime = System.currentTimeMillis();
                duration = 10000;
                res = 61;
                break;
			case 71:
				x = targetX;
				y = targetY;
				column = targetColumn;
				row = targetRow;
				state -= 4;
				mode = 0;
				res = 71;
				break;
			case 81:
				x = targetX;
				y = targetY;
				column = targetColumn;
				row = targetRow;
				state -= 4;
				mode = 0;
				res = 81;
				break;
			default:
				x = targetX;
				y = targetY;
				column = targetColumn;
				row = targetRow;
				state -= 4;
				res = 1;
		}
		return res;
    }

    /**
     * Before any mode 61 landing both times are 0, so the first call sets state 10 at once.
     */
    public void checkTimeout() {
		long now = System.currentTimeMillis();
		if(duration <= (now - startTime)){
			state = 10;
		}
	}

	/**
	 * A tile at column 1, row 1 returns to state 0, the only state checkBlocked treats as free;
	 * every other tile returns to 10.
	 */
	public void reset() {
		push = 0;
		if(column == 1 && row == 1) {
			state = 0;
		} else {
			state = 10;
		}
    }

    /**
     * Screen rectangle of the home cell, by the same formula updatePosition uses for the current
     * cell.
     */
    public RectF getHomeRect() {
        return new RectF(
				(homeColumn - 1) * tileSize + leftMargin,
				homeRow * tileSize + topOffset,
				homeColumn * tileSize + leftMargin,
				homeRow * tileSize + tileSize + topOffset
		);
    }
    
	/**
	 * A tile still sliding or timing counts only once it is back at state 10.
	 */
	public boolean isSettled() {
		if(state == 10 && column == homeColumn && row == homeRow) {
			return true;
		} else {
			return false;
		}
	}
}
