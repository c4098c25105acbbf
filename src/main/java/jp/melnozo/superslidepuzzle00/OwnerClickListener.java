package jp.melnozo.superslidepuzzle00;

import android.content.DialogInterface;

final class OwnerClickListener implements DialogInterface.OnClickListener {
    final SuperSlidePuzzle owner;

    OwnerClickListener(SuperSlidePuzzle owner) {
        this.owner = owner;
    }

    /**
     * Every button reopens the stage select dialog; which is ignored.
     */
    public void onClick(DialogInterface dialog, int which) {
        owner.showStageSelectDialog();
    }
}
