/*
 * Plain static fields with no synchronisation; each is null until something assigns it.
 */
package i;

// State that Api and CApi share: the device id, the card and the card's expiry
public class Type {
    public static String Imei;
    public static String Card;
    public static String Time;
}
