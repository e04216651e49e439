/*
 * Filled by Gson from same-named JSON keys; absent keys stay null or 0.
 */
package i.model;

// The card that the server has bound to this device
public class CardInfo {
    public long Time;
    public String Code, Msg;
}
