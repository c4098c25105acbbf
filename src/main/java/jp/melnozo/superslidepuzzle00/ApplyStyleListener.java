package jp.melnozo.superslidepuzzle00;

import android.content.DialogInterface;

final class ApplyStyleListener implements DialogInterface.OnClickListener {
    final SuperSlidePuzzle owner;

    ApplyStyleListener(SuperSlidePuzzle owner) {
        this.owner = owner;
    }
    
    public void onClick(DialogInterface dialog, int which) {
    	// The time limit comes from the index StyleSelectListener stored last, and is set before
    	// state becomes 5.
    	owner.puzzleView.setTimeLimit(owner.limitIndex);
    	owner.puzzleView.state = 5;
    }
}
