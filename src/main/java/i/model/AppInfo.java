/*
 * Gson fills these public fields from JSON keys of identical spelling; missing keys stay null, 0
 * or false.
 */
package i.model;

// The app's notice and settings, as the verification server answers them
public class AppInfo {
    public long Time;
    public String Code, Msg, Title, Hint, TextColor, UpdataMsg, Url, WebUrl;
    public boolean UpdateMode, Sy, Web;
}
