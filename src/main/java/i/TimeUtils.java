/*
 * Parses with the device's default time zone and locale. Text that does not match the pattern
 * throws ParseException.
 */
package i;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimeUtils {
    // "yyyy-MM-dd HH:mm:ss" to epoch milliseconds
    public static long dateToStamp(String time) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
    }
}
