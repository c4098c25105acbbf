package jp.melnozo.superslidepuzzle00;

import android.content.DialogInterface;

final class RestartListener implements DialogInterface.OnClickListener {
    final SuperSlidePuzzle owner;

    RestartListener(SuperSlidePuzzle owner) {
        this.owner = owner;
    }
    
    public void onClick(DialogInterface dialog, int which) {
    	// The retire dialog's OK: the view ends the run; which is ignored.
    	owner.puzzleView.retire();
    }
}
