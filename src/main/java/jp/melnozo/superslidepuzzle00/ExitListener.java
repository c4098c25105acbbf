/*
 * Dialog button handler that ends the whole app by killing its own process, whatever button was
 * chosen.
 */
package jp.melnozo.superslidepuzzle00;

import android.content.DialogInterface;

final class ExitListener implements DialogInterface.OnClickListener {
    final SuperSlidePuzzle owner;

    ExitListener(SuperSlidePuzzle owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
