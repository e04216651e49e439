/*
 * Fields are filled by Gson from identically named keys; absent keys stay null or 0.
 */
package i.model;

// The server's answer to a trial
public class TrialInfo {
    public long Time;
    public String Code, Msg, Key, Token, Expire_Time;
}
