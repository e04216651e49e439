/*
 * Each public method names an endpoint and a model class, then hands off to Ask. Ask runs Get on a
 * fresh thread and reports through the Answer callback. Get builds a GET URL from Api.conf,
 * Type.Imei, the caller's Time and any name/value pairs, then lets Gson read the JSON body into
 * the model. Every request shares Type's static fields. Login also writes Type.Card before
 * sending.
 */
package i;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.Gson;

import i.model.AppInfo;
import i.model.CardInfo;
import i.model.CheckInfo;
import i.model.LoginInfo;
import i.model.TrialInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Talks to the verification server named by Api.conf: "server" (its address) and "app" (the app's id)
public class CApi {
    /**
     * Exactly one of Result or Error is called per request. Both run on Ask's worker thread, not
     * the UI thread; the exception is Init's package-lookup failure, which calls Error on the
     * caller's thread.
     */
    interface Answer<T> { void Result(T msg); void Error(String msg); }
    public interface App_Info extends Answer<AppInfo> {}
    public interface Card_Info extends Answer<CardInfo> {}
    public interface Trial_Info extends Answer<TrialInfo> {}
    public interface Login_Info extends Answer<LoginInfo> {}
    public interface Check_Info extends Answer<CheckInfo> {}

    // Asks for the app's notice and settings, telling the app's version code
    public static void Init(Context context, long Time, App_Info call) {
        try {
            // The installed package's versionCode goes to the server as the "version" parameter.
            int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            Ask("app", AppInfo.class, call, Time, "version", String.valueOf(version));
        } catch (PackageManager.NameNotFoundException e) {
            // Reported at once on the calling thread, and no request is sent.
            call.Error(e.toString());
        }
    }

    // Asks for the card bound to this device
    public static void GetCard(long Time, Card_Info call) {
        Ask("card", CardInfo.class, call, Time);
    }

    public static void trial(Context context, long Time, Trial_Info call) {
        Ask("trial", TrialInfo.class, call, Time);
    }

    public static void Login(Context context, long Time, Login_Info call, String card) {
        // Set before the request and whatever its outcome, so Type.Card holds the last card tried,
        // not the last card accepted.
        Type.Card = card;
        Ask("login", LoginInfo.class, call, Time, "card", card);
    }

    // Re-checks a granted token; Mode is true for a card, false for a trial
    public static void Check(long Time, String Token, boolean Mode, Check_Info call) {
        // Mode travels as the text "true" or "false".
        Ask("check", CheckInfo.class, call, Time, "token", Token, "mode", String.valueOf(Mode));
    }

    // Sends the request off the UI thread and hands the answer, or the failure, to call
    private static <T> void Ask(final String action, final Class<T> type, final Answer<T> call,
                                final long Time, final String... params) {
        // A new thread for every request with no pool, so callers must move any UI work in Result
        // or Error onto the main thread themselves.
        new Thread(new Runnable() {
            public void run() {
                T answer;
                try {
                    answer = Get(action, type, Time, params);
                } catch (Exception e) {
                    call.Error(e.toString());
                    return;
                }
                // Called outside the try, so an exception thrown inside Result is not turned into
                // a second, Error, callback.
                call.Result(answer);
            }
        }).start();
    }

    // One request: GET server/action with the app id, the device id, the Time and the given name/value pairs
    private static <T> T Get(String action, Class<T> type, long Time, String... params) throws IOException {
        StringBuilder url = new StringBuilder(Api.conf.getProperty("server", "")).append('/').append(action)
                .append("?app=").append(URLEncoder.encode(Api.conf.getProperty("app", ""), "UTF-8"))
                .append("&imei=").append(URLEncoder.encode(Type.Imei, "UTF-8"))
                .append("&time=").append(Time);
        // params must alternate name, value. Names are appended as they are and only values are
        // URL-encoded, so an odd count fails with an index exception that Ask reports as Error.
        for (int i = 0; i < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // Ten-second limits on connecting and on each read. A status of 400 or above makes
        // getInputStream throw, which also ends in Error.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            // Gson matches JSON keys to the model's field names exactly. An empty body gives null,
            // which is turned into an IOException.
            T answer = new Gson().fromJson(in, type);
            if (answer == null) {
                throw new IOException("服务器无应答");
            }
            return answer;
        } finally {
            // Runs on success and on every failure, so no connection is left open.
            connection.disconnect();
        }
    }
}
