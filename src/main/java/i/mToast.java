/*
 * Wraps toasts, treating a null context as a signal to end the process instead.
 */
package i;

import android.content.Context;
import android.widget.Toast;

public class mToast {
    // Shows msg as a short toast; with no context Api has found tampering, and the app ends
    public static void Show(Context context, String msg) {
        if (context == null) {
            // Ends the process immediately, so the return after it is not normally reached.
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
