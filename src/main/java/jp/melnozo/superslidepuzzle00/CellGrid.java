/*
 * Keeps an 8-row by 7-column int grid, read as cells[row][column], with 90 on the border and at
 * row 1, column 1 and 80 elsewhere, and lets callers read a cell's neighbour in one of four
 * directions or overwrite cells.
 */
package jp.melnozo.superslidepuzzle00;

public final class CellGrid {
	public int[][] cells =  {
	    	{90,90,90,90,90,90,90},
	    	{90,90,80,80,80,80,90},
	    	{90,80,80,80,80,80,90},
	    	{90,80,80,80,80,80,90},
	    	{90,80,80,80,80,80,90},
	    	{90,80,80,80,80,80,90},
	    	{90,80,80,80,80,80,90},
	    	{90,90,90,90,90,90,90}
	    };
    
    public int[] walls;

    CellGrid() {
    }

	// direction: 1 = up, 2 = right, 3 = down, 4 = left
	public int getNeighbour(int column, int row, int direction) {
		int neighbour = 0;
		// A direction outside 1 to 4 returns 0; asking for the side that leaves the grid from an
		// edge cell throws ArrayIndexOutOfBoundsException.
		if(direction == 1) {
			neighbour = cells[row - 1][column];
		} else if(direction == 2) {
			neighbour = cells[row][column + 1];
		} else if(direction == 3) {
			neighbour = cells[row + 1][column];
		} else if(direction == 4) {
			neighbour = cells[row][column - 1];
		}
		return neighbour;
	}

    public void setCell(int column, int row, int value) {
		cells[row][column] = value;
    }
    
    public void setCellUnlessTile(int column, int row, int value) {
    	// Only values below 0 or above 50 are replaced; a cell holding 0 through 50 keeps its
    	// value.
    	if(cells[row][column] < 0 || cells[row][column] > 50) {
     		cells[row][column] = value;
		}
    }
}
