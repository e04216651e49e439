/*
 * Schedules a one-shot re-prompt on the main thread for when a card runs out. Every call adds its
 * own pending task, and none cancels an earlier one.
 */
package i;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;

public class Check {
    // True once a card or a trial has passed
    public static boolean run;

    // When the card expires, asks for a card again
    public static void Run(final Context context, Date expiry) {
        // The delay is expiry minus now, clamped at 0. An expiry already past runs on the next
        // main-loop pass; one 60000 ms ahead fires after 60 s.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                run = false;
                Api.Show(context);
            }
        }, Math.max(0, expiry.getTime() - System.currentTimeMillis()));
    }
}
