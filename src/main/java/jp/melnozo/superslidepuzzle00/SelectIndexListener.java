/*
 * Stores the index of the tapped list item in the owner's colorIndex; StageSelectListener later
 * adds 1 to it.
 */
package jp.melnozo.superslidepuzzle00;

import android.content.DialogInterface;

final class SelectIndexListener implements DialogInterface.OnClickListener {
    final SuperSlidePuzzle owner;

    SelectIndexListener(SuperSlidePuzzle owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
    	owner.colorIndex = which;
    }
}
