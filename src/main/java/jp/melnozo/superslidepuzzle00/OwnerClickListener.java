package jp.melnozo.superslidepuzzle00;

import android.content.DialogInterface;

final class OwnerClickListener implements DialogInterface.OnClickListener {
    final SuperSlidePuzzle owner;

    OwnerClickListener(SuperSlidePuzzle owner) {
        this.owner = owner;
    }

    /**
     * OK of the congratulations dialog: hands the typed name on to be stored and submitted;
     * which is ignored.
     */
    public void onClick(DialogInterface dialog, int which) {
        SuperSlidePuzzle.submitEnteredName(owner);
    }
}
