/*
 * Gson maps JSON keys onto these fields by exact name; missing keys stay null or 0.
 */
package i.model;

// The server's answer to a card's login
public class LoginInfo {
    public long Time;
    public String Code, Msg, Key, Token, Expire_Time;
}
