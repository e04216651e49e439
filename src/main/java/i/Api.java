/*
 * Shows a modal card-key dialog that blocks the app until a server login or trial succeeds, then
 * keeps re-checking the session in the background. Show decodes Config into conf, computes a
 * device hash into Type.Imei, reads a saved card into Type.Card, builds the dialog and wires its
 * three buttons. InitView then fetches AppInfo through CApi, and Init restyles the dialog from it.
 * A successful login or trial stores the expiry in Type.Time, sets Check.run and starts the
 * 60-second token loop. All state is static, so one dialog exists per process, and every callback
 * returns to the UI thread through the Activity cast of context, so context must be an Activity.
 */
package i;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.App;

import i.model.AppInfo;
import i.model.CardInfo;
import i.model.CheckInfo;
import i.model.LoginInfo;
import i.model.TrialInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

public class Api {
    /**
     * Server-supplied settings assigned in InitView's callback; it stays null until that first
     * reply arrives, which is why the neutral and negative button handlers test it before use.
     */
    public static AppInfo info;
    /**
     * Card-key input, filled from Type.Card, from the clipboard or from GetCard; the positive
     * button passes its text to CApi.Login.
     */
    private static EditText Code;
    private static Text titleView,messageView;
    static AlertDialog.Builder builder;
    public static AlertDialog dialog;
    /**
     * Failure count shared by every token-check loop; only the fifth failure calls mToast.Show
     * because the test is equality, so the sixth and later failures do nothing.
     */
    static  int error = 0;
    /**
     * Base64 text that Show decodes once into conf; the decoded bytes must be in Properties
     * syntax.
     */
    public static String Config = "Config";
    /**
     * Created lazily by Show and kept non-null even when loading throws, so a later Show never
     * retries the load.
     */
    public static Properties conf;
    /**
     * Update prompt. The negative button is labelled update and the positive one cancel. In forced
     * mode (UpdateMode true) cancel is hidden and update opens info.Url, then ends the process
     * with System.exit(0). Otherwise update opens the URL and dismisses, and cancel keeps the
     * builder's null listener, so it simply closes the prompt.
     */
    private static synchronized void  Updata(Context context){
        AlertDialog.Builder updateBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        updateBuilder.setMessage(info.UpdataMsg);
        updateBuilder.setTitle("更新提示");
        updateBuilder.setNegativeButton("更新", null);
        updateBuilder.setPositiveButton("取消", null);
        updateBuilder.setCancelable(false);
        // Consuming every key, back included, together with setCancelable(false) leaves the
        // buttons as the only way out.
        updateBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        AlertDialog alertDialog = updateBuilder.create();
        // getButton returns a button only once show() has built the views, so both branches show
        // first and style afterwards.
        if (info.UpdateMode) {
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(info.TextColor));
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(info.Url);
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    context.startActivity(intent);
                    System.exit(0);
                }
            });
        }else {
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(info.TextColor));
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(info.TextColor));
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(info.Url);
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    context.startActivity(intent);
                    alertDialog.dismiss();
                }
            });
        }
    }
    /**
     * Copies server text and TextColor into the views Show created; it must run after
     * dialog.show() so that getButton returns the buttons. Color.parseColor throws
     * IllegalArgumentException for an unparseable TextColor. The neutral label follows Sy (trial
     * or paste) and the negative label follows Web (buy card or cancel), matching the branches in
     * the click handlers.
     */
    private static synchronized void Init(){
        messageView.setText(info.Msg);
        Code.setHint(info.Hint);
        titleView.setText(info.Title);
        messageView.setTextColor(Color.parseColor(info.TextColor));
        titleView.setTextColor(Color.parseColor(info.TextColor));
        Code.setTextColor(Color.parseColor(info.TextColor));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.parseColor(info.TextColor));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(info.TextColor));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(info.TextColor));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(info.Sy?"试用":"粘贴");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(info.Web?"购卡":"取消");
    }
    /**
     * Asks CApi for a card stamped with the current time. Code "200" puts msg.Msg into the input
     * and, when login is true, clicks the positive button to start a login. "400" and unlisted
     * codes leave the input untouched. Loading is hidden on every reply and on error.
     */
    private static synchronized void GetCard(Context context,boolean login){
        long Time = System.currentTimeMillis();
        CApi.GetCard(Time, new CApi.Card_Info() {
            @Override
            public void Result(CardInfo msg) {
                // The reply must echo the Time that was sent; on a mismatch mToast.Show(null,null)
                // is called, but the reply is still handled below.
                if (Time != msg.Time){
                    mToast.Show(null,null);
                }
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Loading.hide();
                        switch (msg.Code){
                            case "200":
                                Api.Code.setText(msg.Msg);
                                if (login){
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                                }
                                break;
                            case "400":
                                break;

                        }
                    }
                });
            }

            @Override
            public void Error(String msg) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Loading.hide();
                    }
                });
            }
        });
    }
    /**
     * Starts the visibility watch, shows Loading and requests AppInfo. Code "200" applies the
     * settings, then logs in with the prefilled card or fetches one with login=true. "300" does
     * the same without auto-login and then shows the update prompt. "404" shows the server
     * message. Loading stays up on the fetch paths until GetCard's callback hides it.
     */
    private static synchronized void InitView(Context context){
        Api.Check();
        Loading.show(context);
        final long Time = System.currentTimeMillis();
        CApi.Init(context, Time, new CApi.App_Info() {
            @Override
            public void Result(AppInfo msg) {
                // Assigned on the callback's own thread before switching to the UI thread, so the
                // button handlers can see it as soon as this runs.
                info = msg;
                if (Time != msg.Time){
                    mToast.Show(null,null);
                }
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (msg.Code){
                            case "200":
                                Api.Init();
                                if (!Api.Code.getText().toString().isEmpty()){
                                    Loading.hide();
                                    // Loading is hidden here, but the click immediately shows it
                                    // again for the login request.
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                                }else{
                                    GetCard(context,true);
                                }
                                break;
                            case "300":
                                Api.Init();
                                if (!Api.Code.getText().toString().isEmpty()){
                                    Loading.hide();
                                }else{
                                    GetCard(context,false);
                                }
                                // Runs after the input is handled, so the update prompt opens on
                                // top of the card dialog.
                                Api.Updata(context);
                                break;
                            case "404":
                                messageView.setText(msg.Msg);
                                Loading.hide();
                                break;
                        }
                    }
                });
            }

            @Override
            public void Error(String msg) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Loading.hide();
                        // Network failure leaves info null, so the neutral and negative buttons do
                        // nothing until a later Show succeeds.
                        messageView.setText("连接服务器失败");
                    }
                });
            }
        });
    }
    /**
     * Entry point, safe to call repeatedly because every call rebuilds the dialog and dismisses
     * the previous one. When Check.run is already true, it only dismisses any existing dialog.
     */
    public static synchronized void Show(Context context){
        if (conf == null){
            conf = new Properties();
            try {
                // Decoding happens once per process, guarded by conf being null; an IOException
                // from load calls mToast.Show(null,null) and conf stays empty.
                byte[] b = Base64.decodeBase64(Api.Config.getBytes());
                conf.load(new ByteArrayInputStream(b));
            } catch (IOException e) {
                mToast.Show(null,null);
            }
        }
        if (!Check.run) {
            if (Api.dialog != null){
                Api.dialog.dismiss();
            }
            // The device id is the MD5 from md5Password of serialno, model and SDK concatenated:
            // serial "abc", model "X1" and SDK "30" hash the string "abcX130".
            String serialno = PhoneInfo.getProperty("ro.serialno", "");
            String model = serialno + PhoneInfo.getProperty("ro.product.model", "");
            Type.Imei = PhoneInfo.md5Password(model + PhoneInfo.getProperty("ro.build.version.sdk", ""));
            // A card saved by an earlier login through Utis.Writer, prefilled into the input so
            // InitView can log in automatically.
            Type.Card =  Utis.Read(context);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            titleView = new Text(context);
            titleView.setText("天狼星网络验证系统");
            titleView.setTextColor(Color.BLACK);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(18);
            titleView.setPadding(10, 0, 0, 0);
            messageView = new Text(context);
            messageView.setTextColor(Color.BLACK);
            messageView.setTextSize(16);
            messageView.setSingleLine(true);
            messageView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            messageView.setHorizontallyScrolling(true);
            messageView.setFocusable(true);
            messageView.setFocusableInTouchMode(true);
            messageView.setPadding(10, 0, 0, 0);
            messageView.setAutoLinkMask(Linkify.ALL);
            Code = new EditText(context);
            Code.setText(Type.Card);
            Code.setHint("天狼星网络验证系统");
            Code.setTextColor(Color.BLACK);
            Code.setSingleLine(true);
            linearLayout.addView(Api.titleView);
            linearLayout.addView(Api.messageView);
            linearLayout.addView(Code);
            linearLayout.setPadding(25, 50, 25, 0);
            // Buttons get null listeners here; real handlers are set on the Button views after
            // show(), which replaces AlertDialog's click handling so a click no longer dismisses
            // the dialog.
            Api.builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            Api.builder.setCancelable(false);
            Api.builder.setView(linearLayout);
            Api.builder.setNeutralButton("粘贴", null);
            Api.builder.setPositiveButton("确定", null);
            Api.builder.setNegativeButton("取消", null);
            Api.dialog = Api.builder.create();
            // A dialog fresh from create() has not been shown, so isShowing being true here calls
            // mToast.Show(null,null).
            if (Api.dialog.isShowing()){
                mToast.Show(null,null);
            }
            if (!Check.run) {
                Api.dialog.show();
                // InitView runs after show() because Init and the auto-login click need the
                // dialog's buttons to exist.
                InitView(context);
                if (!Api.dialog.isShowing()){
                    mToast.Show(null,null);
                }
                // DEL is passed through so the input can be edited, and back calls
                // App.removeALLActivity_(); every other key is consumed.
                Api.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            return false;
                        }
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            App.removeALLActivity_();
                        }
                        return true;
                    }
                });
                Api.dialog.setCanceledOnTouchOutside(false);
                // While Check.run is false, any dismissal immediately shows the dialog again.
                Api.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (!Check.run) {
                            Api.dialog.show();
                        }
                    }
                });
                Api.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
                Api.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                Api.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                // When Sy is set, this button requests a trial; otherwise it pastes the clipboard.
                // It does nothing before info arrives.
                Api.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (Api.info != null) {
                            if (Api.info.Sy) {
                                final long Time = System.currentTimeMillis();
                                CApi.trial(context,Time, new CApi.Trial_Info() {
                                    @Override
                                    public void Result(TrialInfo msg) {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Loading.hide();
                                                if (Time != msg.Time){
                                                    mToast.Show(null,null);
                                                }
                                                switch (msg.Code){
                                                    case "200":
                                                        // A non-empty Key triggers FileUtils.copyFile and
                                                        // then FixDexUtils.loadFixDex with that key; an
                                                        // IOException is only printed, and the rest of the
                                                        // success path still runs.
                                                        if (!msg.Key.isEmpty()){
                                                            try {
                                                                FileUtils.copyFile(context);
                                                                FixDexUtils.loadFixDex(((Activity) context).getApplication(), msg.Key);
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        mToast.Show(context, msg.Msg);
                                                        // Mode false marks this token loop as a trial
                                                        // session; the login path passes true.
                                                        Check(msg.Token,false);
                                                        dialog.dismiss();
                                                        Check.run = true;
                                                        try {
                                                            // Expire_Time is parsed by TimeUtils.dateToStamp
                                                            // into a Date for Check.Run; a ParseException calls
                                                            // mToast.Show(null,null) and Check.Run is skipped.
                                                            Type.Time = msg.Expire_Time;
                                                            Check.Run(context, new Date(TimeUtils.dateToStamp(Type.Time)));
                                                        } catch (ParseException e) {
                                                            mToast.Show(null,null);
                                                        }
                                                        break;
                                                    case "404":
                                                        mToast.Show(context, msg.Msg);
                                                        break;
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void Error(String msg) {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mToast.Show(context, msg);
                                                Loading.hide();
                                            }
                                        });
                                    }
                                });
                            } else {
                                ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
                                // The clipboard may be empty or hold no text
                                if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                                    Code.setText(clip.getItemAt(0).getText().toString());
                                }
                            }
                        }
                    }
                });
                // When Web is set, opens WebUrl to buy a card; otherwise it calls
                // App.removeALLActivity_(). It does nothing before info arrives.
                Api.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (Api.info != null) {
                            if (!Api.info.Web) {
                                App.removeALLActivity_();
                            } else {
                                Uri uri = Uri.parse(Api.info.WebUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            }
                        }
                    }
                });
                // Does nothing while the input is empty; otherwise the input text goes to
                // CApi.Login as its last argument, with the same time-echo check as the other
                // requests.
                Api.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!Code.getText().toString().isEmpty()) {
                            Loading.show(context);
                            final long Time = System.currentTimeMillis();
                            CApi.Login(context, Time, new CApi.Login_Info() {
                                public void Result(LoginInfo msg) {
                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        public void run() {
                                            Loading.hide();
                                            if (Time != msg.Time){
                                                mToast.Show(null,null);
                                            }
                                            switch (msg.Code) {
                                                case "200":
                                                    if (!msg.Key.isEmpty()) {
                                                        try {
                                                            FileUtils.copyFile(context);
                                                            FixDexUtils.loadFixDex(((Activity) context).getApplication(), msg.Key);
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    // Mode true marks this token loop as a card-login
                                                    // session.
                                                    Check(msg.Token,true);
                                                    // Persists Type.Card so that the next Show can read
                                                    // it back with Utis.Read and prefill the input.
                                                    Utis.Writer(context, Type.Card);
                                                    dialog.dismiss();
                                                    Check.run = true;
                                                    try {
                                                        Type.Time = msg.Expire_Time;
                                                        Check.Run(context, new Date(TimeUtils.dateToStamp(Type.Time)));
                                                    } catch (ParseException e) {
                                                        mToast.Show(null,null);
                                                    }
                                                    break;
                                                case "404":
                                                    mToast.Show(context, msg.Msg);
                                                    break;
                                            }
                                        }
                                    });
                                }

                                public void Error(String msg) {
                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        public void run() {
                                            mToast.Show(context, msg);
                                            Loading.hide();
                                        }
                                    });
                                }
                            },Code.getText().toString());
                        }
                    }
                });
            }
        } else if (Api.dialog != null) {
            // Reached only once Check.run is true, so the dismiss listener does not show the
            // dialog again.
            Api.dialog.dismiss();
        }
    }
    // Every 500 ms, reacts when the dialog is hidden before the check has passed
    private static synchronized void Check(){
        // The Handler is bound to the calling thread's Looper, the UI thread here, and the loop
        // has no stop. Once Check.run is true the condition is simply false on every tick. dialog
        // must be non-null and attached, or getWindow() and getDecorView() fail.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog.getWindow().getDecorView().getVisibility() != View.VISIBLE && !Check.run) {
                    mToast.Show(null,null);
                }
                handler.postDelayed(this,500);
            }
        });
    }
    // Re-checks the token with the server every 60 s; the fifth failure triggers mToast
    private static synchronized void Check(String Token,boolean Mode) {
        final Handler handler = new Handler();
        handler.post(new Runnable(){
            @Override
            public void run() {
                final long Time = System.currentTimeMillis();
                // Each tick sends the same Token and Mode. Only Code "404" and transport errors
                // count toward Api.error; other codes are ignored, and nothing resets the count.
                CApi.Check(Time, Token,Mode, new CApi.Check_Info() {
                    @Override
                    public void Result(CheckInfo msg) {
                        if (Time != msg.Time){
                            mToast.Show(null,null);
                        }
                        switch (msg.Code){
                            case "404":
                                Api.error++;
                                if (Api.error == 5){
                                    mToast.Show(null,null);
                                }
                                break;
                        }
                    }

                    @Override
                    public void Error(String msg) {
                        Api.error ++;
                        if (Api.error == 5){
                            mToast.Show(null,null);
                        }
                    }
                });
                // The next tick is scheduled without waiting for the reply, so slow replies can
                // overlap. Each successful login or trial starts another loop that is never
                // removed.
                handler.postDelayed(this,60000);
            }
        });

    }
}
