/*
 * Applies the stored colorIndex as a background theme, shifted by one so list item 0 becomes theme
 * 1.
 */
package jp.melnozo.superslidepuzzle00;

import android.content.DialogInterface;

final class StageSelectListener implements DialogInterface.OnClickListener {
    final SuperSlidePuzzle owner;

    StageSelectListener(SuperSlidePuzzle owner) {
        this.owner = owner;
    }
    
    public void onClick(DialogInterface dialog, int which) {
    	owner.puzzleView.setBackgroundTheme(owner.colorIndex + 1);
    }
}
