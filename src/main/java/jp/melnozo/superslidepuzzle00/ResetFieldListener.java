/*
 * Dialog handler that sets the puzzle view's state to 0, ignoring which button was chosen.
 */
package jp.melnozo.superslidepuzzle00;

import android.content.DialogInterface;

final class ResetFieldListener implements DialogInterface.OnClickListener {
    final SuperSlidePuzzle owner;

    ResetFieldListener(SuperSlidePuzzle owner) {
        this.owner = owner;
    }
    
    public void onClick(DialogInterface dialog, int which) {
    	owner.puzzleView.state = 0;
    }
}
