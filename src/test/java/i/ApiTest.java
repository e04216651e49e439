/*
 * Drives Api.Show under Robolectric against the server in stubs, started once as a separate JVM.
 * Each test resets Api's static state, writes the server's settings with serve(), opens an
 * activity and calls Api.Show. CApi answers on background threads and posts work back to the main
 * looper, so tests poll with await, which runs the looper between checks. Dialog contents are
 * found by walking the dialog's view tree for Text and EditText views.
 */
package i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

// Runs Api.Show from a host Activity against the stand-in server in stubs/
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * Default server settings, read as a properties file. version=0 keeps the app from counting as
     * outdated; the update test raises it to 1 and gets the update dialog, so the app reports a
     * versionCode below 1 here.
     */
    private static final String SETTINGS = "app=demo\ntitle=测试应用\nmsg=今日公告\nhint=请输入卡密\ncolor=#1565C0\n"
            + "trial=false\nweb=false\nwebUrl=https://shop.example.com/demo\nversion=0\nupdateMsg=发现新版本\n"
            + "updateUrl=https://download.example.com/demo.apk\nforce=false\n";
    private static Process server;
    private static File settings;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts empty; the server reads it on every request, so each serve() rewrite takes effect
        // without restarting the server.
        settings = File.createTempFile("app", ".properties");
        // Runs the server source directly with the current JDK's java launcher. The source path is
        // relative, so tests must run from the project root. Port 0 lets the system pick a free
        // port, and server errors appear in the test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Server.java", "0",
                settings.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its port on its first output line. If the process exits
        // first, readLine gives null and startup fails.
        port = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().trim());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        settings.delete();
    }

    @Before
    public void reset() {
        // Static state would otherwise carry one test's configuration into the next. "Config" is
        // the value the no-configuration case uses, which ends in the connection-failure notice.
        Api.conf = null;
        Api.info = null;
        Api.Config = "Config";
    }

    // Writes the server's settings, with extra lines over the defaults, and points Api.Config at it
    private static void serve(String... extra) throws Exception {
        // Extras go after the defaults, and Properties keeps the last value of a repeated key, so
        // "trial=true" overrides trial=false.
        Files.write(settings.toPath(), (SETTINGS + String.join("\n", extra)).getBytes(StandardCharsets.UTF_8));
        String config = "server=http://127.0.0.1:" + port + "\napp=demo\n";
        // Base64 of a properties text giving "server" and "app", the two keys CApi.Get reads from
        // Api.conf.
        Api.Config = Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8));
    }

    private static Activity show() {
        // setup takes the activity through create, start and resume, so it is live when the dialog
        // is shown.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Api.Show(activity);
        return activity;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 passes with a 10 ms sleep, about five seconds plus looper time. Each pass
        // first runs the main-looper tasks that the worker threads have posted.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    // Waits until the server's notice stands in the dialog and the loading dialog has gone
    private static void awaitNotice() throws InterruptedException {
        // Until the server answers, the first Text holds the built-in title the first test
        // expects, so a match on the configured title means the app answer has arrived.
        await(() -> "测试应用".equals(text(0).getText().toString()) && loaded());
    }

    private static boolean loaded() {
        Dialog loading = ShadowDialog.getLatestDialog();
        // Loading counts as finished unless the newest dialog is a ProgressDialog that is still
        // showing.
        return !(loading instanceof ProgressDialog && loading.isShowing());
    }

    /**
     * Pre-order, depth-first, so list indices follow the order of the view tree: text(0) is the
     * first Text found, text(1) the second.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static TextView text(int index) {
        // Only the custom Text class is collected, so ordinary TextViews such as button labels do
        // not shift the indices.
        return views(Api.dialog.getWindow().getDecorView(), Text.class, new ArrayList<>()).get(index);
    }

    private static EditText field() {
        return views(Api.dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
    }

    private static String button(int which) {
        return Api.dialog.getButton(which).getText().toString();
    }

    private static void assertNotKilled() {
        // mToast.Show kills the process when given no context; this checks that path was not
        // taken.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void opensWithTheSavedCardAndLogsInByItself() throws Exception {
        serve();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utis.Writer(activity, "CARD-1");
        Api.Show(activity);

        // Checked before the looper runs, so this is the state Api.Show leaves synchronously:
        // built-in title, Paste/Cancel/OK labels, the saved card in the field and the loading
        // dialog on top.
        assertTrue(Api.dialog.isShowing());
        assertEquals("天狼星网络验证系统", text(0).getText().toString());
        assertEquals("粘贴", button(AlertDialog.BUTTON_NEUTRAL));
        assertEquals("取消", button(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("确定", button(AlertDialog.BUTTON_POSITIVE));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("CARD-1", field().getText().toString());
        // Same digest and %032x format as PhoneInfo.md5Password, over the serial property, model
        // name and SDK level joined with no separator.
        String device = SystemProperties.get("ro.serialno", "") + Build.MODEL + Build.VERSION.SDK_INT;
        byte[] md5 = MessageDigest.getInstance("MD5").digest(device.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), Type.Imei);

        // No button is pressed: the saved card is sent for login by itself, and the server's
        // refusal arrives as a toast while the dialog stays.
        await(() -> "卡密不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Api.dialog.isShowing());
        assertNotKilled();
    }

    @Test
    public void backKeyClosesTheAppAndTheDialogStaysUntilACardPasses() throws Exception {
        serve();
        Activity activity = show();
        awaitNotice();

        assertFalse(shadowOf(Api.dialog).isCancelable());
        assertFalse(shadowOf(Api.dialog).isCancelableOnTouchOutside());
        // Even a direct dismiss leaves the dialog showing once the looper has run, so it comes
        // back whenever it is dismissed.
        Api.dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Api.dialog.isShowing());

        // A single key-down of Back is enough to finish the host activity.
        Api.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void takesTheServersNotice() throws Exception {
        // With trial and web on, the neutral button reads Trial instead of Paste and the negative
        // reads Buy Card instead of Cancel.
        serve("trial=true", "web=true");
        show();
        awaitNotice();

        assertEquals("今日公告", text(1).getText().toString());
        assertEquals("请输入卡密", field().getHint().toString());
        // The server's color string is parsed and applied to the notice text, the second Text.
        assertEquals(Color.parseColor("#1565C0"), text(1).getCurrentTextColor());
        assertEquals("试用", button(AlertDialog.BUTTON_NEUTRAL));
        assertEquals("购卡", button(AlertDialog.BUTTON_NEGATIVE));
        assertNotKilled();
    }

    @Test
    public void updateOpensTheUpdateUrlAndAForcedOneHidesCancel() throws Exception {
        serve("version=1");
        Activity activity = show();
        // The update prompt is a separate AlertDialog, so the wait is for a newest alert dialog
        // other than Api.dialog, with loading finished.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != Api.dialog && loaded());
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(update).getMessage().toString());
        assertEquals("更新", update.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Without force, the positive button stays visible next to Update.
        assertEquals(View.VISIBLE, update.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://download.example.com/demo.apk", intent.getDataString());

        // With force=true the positive button is GONE, leaving Update as the only way forward; the
        // wait targets a dialog newer than the first prompt.
        serve("version=1", "force=true");
        show();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != update && loaded());
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void unknownAppOrNoConfigShowsWhyInTheNotice() throws Exception {
        // A mismatched app id makes the server refuse, and its message lands in the notice rather
        // than in a toast.
        serve("app=other");
        show();
        await(() -> "应用不存在".equals(text(1).getText().toString()));
        assertTrue(loaded());

        // With no usable configuration the request fails, and the notice shows the
        // connection-failure text; in both cases loading still ends.
        Api.conf = null;
        Api.Config = "Config";
        show();
        await(() -> "连接服务器失败".equals(text(1).getText().toString()));
        assertTrue(loaded());
    }

    @Test
    public void withNoSavedCardTheServersAnswerLeavesTheFieldEmpty() throws Exception {
        serve();
        show();
        awaitNotice();
        // This device has no bound card, so the server's card answer neither fills the field nor
        // raises a toast.
        assertEquals("", field().getText().toString());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginSendsTheTypedCardAndShowsTheRefusal() throws Exception {
        serve();
        show();
        awaitNotice();

        // With an empty field the click starts no request: loading is already finished right after
        // the click, without waiting.
        Api.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(loaded());

        field().setText("CARD-2");
        Api.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Read straight after the click, because CApi.Login sets Type.Card before the request is
        // sent.
        assertEquals("CARD-2", Type.Card);
        await(() -> "卡密不存在".equals(ShadowToast.getTextOfLatestToast()) && loaded());
        assertTrue(Api.dialog.isShowing());
        assertNotKilled();
    }

    @Test
    public void trialShowsTheRefusal() throws Exception {
        serve("trial=true");
        show();
        await(() -> "试用".equals(button(AlertDialog.BUTTON_NEUTRAL)) && loaded());
        Api.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> "试用已结束".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Api.dialog.isShowing());
    }

    @Test
    public void pastePutsTheClipboardsTextInTheField() throws Exception {
        serve();
        Activity activity = show();
        awaitNotice();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // Paste copies the clipboard's text into the field; with the clipboard cleared, the field
        // keeps its previous text.
        clipboard.setPrimaryClip(ClipData.newPlainText("card", "CARD-3"));
        Api.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("CARD-3", field().getText().toString());

        clipboard.clearPrimaryClip();
        Api.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("CARD-3", field().getText().toString());
    }

    @Test
    public void cancelClosesTheAppAndBuyOpensTheShop() throws Exception {
        serve();
        Activity activity = show();
        awaitNotice();
        // Without web, the negative button finishes the host activity. With web=true it opens
        // WebUrl through ACTION_VIEW instead, and the activity stays open.
        Api.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(activity.isFinishing());

        serve("web=true");
        Activity shop = show();
        await(() -> "购卡".equals(button(AlertDialog.BUTTON_NEGATIVE)) && loaded());
        Api.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent intent = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://shop.example.com/demo", intent.getDataString());
        assertFalse(shop.isFinishing());
    }

    @Test
    public void expiryAsksForACardAgainWhenItComes() throws Exception {
        // No serve() here, so Api.Config keeps reset's "Config" and each re-shown dialog ends at
        // the connection-failure notice.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog before = Api.dialog;
        // An expiry one second in the past gives delay 0, so a single looper pass replaces
        // Api.dialog.
        Check.Run(activity, new Date(System.currentTimeMillis() - 1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, Api.dialog);
        assertTrue(Api.dialog.isShowing());
        await(() -> "连接服务器失败".equals(text(1).getText().toString()));

        AlertDialog shown = Api.dialog;
        Check.Run(activity, new Date(System.currentTimeMillis() + 60000));
        // A 60 s delay has not fired after 58 s of looper time but has fired by 61 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertSame(shown, Api.dialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotSame(shown, Api.dialog);
        await(() -> "连接服务器失败".equals(text(1).getText().toString()));
    }
}
