/*
 * Keeps at most one loading dialog alive in a static field. show replaces any dialog still
 * showing, and hide dismisses it and forgets it. Both touch a Dialog, so they belong on the UI
 * thread.
 */
package i;

import android.app.ProgressDialog;
import android.content.Context;

// The modal progress dialog shown while the server is asked
public class Loading {
    private static ProgressDialog dialog;

    public static void show(Context context) {
        hide();
        dialog = new ProgressDialog(context);
        dialog.setMessage("加载中…");
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog is already gone, so a second hide is harmless.
        dialog = null;
    }
}
