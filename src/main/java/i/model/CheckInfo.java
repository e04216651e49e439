/*
 * Gson sets these fields from matching JSON keys; absent ones stay at null or 0.
 */
package i.model;

// The server's answer to the re-check of a granted token
public class CheckInfo {
    public long Time;
    public String Code;
}
