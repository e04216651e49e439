/*
 * The value lives in the private preferences file "Card" under key "Card".
 */
package i;

import android.content.Context;
import android.content.SharedPreferences;

// Keeps the card that last passed
public class Utis {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("Card", Context.MODE_PRIVATE);
    }

    public static String Read(Context context) {
        // Gives "" when no card has been saved yet.
        return prefs(context).getString("Card", "");
    }

    public static void Writer(Context context, String card) {
        // apply writes to disk in the background, but a later Read in the same process sees the
        // new value at once.
        prefs(context).edit().putString("Card", card).apply();
    }
}
