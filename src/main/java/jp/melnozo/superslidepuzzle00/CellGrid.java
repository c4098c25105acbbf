package jp.melnozo.superslidepuzzle00;

public final class CellGrid {
	/**
	 * Indexed [row][column], 8 rows by 7 columns. Columns 1-5 and rows 1-6 keep every neighbour
	 * lookup inside the border.
	 */
	public int[][] weights =  {
	    	{90,90,90,90,90,90,90},
	    	{90,90,80,80,80,80,90},
	    	{90,80,80,80,80,80,90},
	    	{90,80,80,80,80,80,90},
	    	{90,80,80,80,80,80,90},
	    	{90,80,80,80,80,80,90},
	    	{90,80,80,80,80,80,90},
	    	{90,90,90,90,90,90,90}
	    };
    
    public int[] history;

    CellGrid() {
    }

	// direction: 1 = up, 2 = right, 3 = down, 4 = left
	public int getWeight(int column, int row, int direction) {
		int weight = 0;
		if(direction == 1) {
			weight = weights[row - 1][column];
		} else if(direction == 2) {
			weight = weights[row][column + 1];
		} else if(direction == 3) {
			weight = weights[row + 1][column];
		} else if(direction == 4) {
			weight = weights[row][column - 1];
		}
		return weight;
	}

    public void setWeight(int column, int row, int value) {
		weights[row][column] = value;
    }
    
    /**
     * Only values below 0 or above 50 are overwritten. Values from 0 to 50 are kept.
     */
    public void setWeightIfUnset(int column, int row, int value) {
    	if(weights[row][column] < 0 || weights[row][column] > 50) {
     		weights[row][column] = value;
		}
    }
}
