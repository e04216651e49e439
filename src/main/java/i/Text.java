/*
 * Every caller asking this view whether it has focus gets true, including TextView's own check for
 * whether a marquee may scroll.
 */
package i;

import android.content.Context;
import android.widget.TextView;

// A TextView whose marquee keeps running while another view holds the focus
public class Text extends TextView {
    public Text(Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
