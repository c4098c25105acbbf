package jp.melnozo.superslidepuzzle00;

import android.content.DialogInterface;

final class StyleSelectListener implements DialogInterface.OnClickListener {
    final SuperSlidePuzzle owner;

    StyleSelectListener(SuperSlidePuzzle owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
    	// Only records the choice; ApplyStyleListener passes it to setTimeLimit.
    	owner.limitIndex = which;
    }
}
