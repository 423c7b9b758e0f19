/*
 * Runs the game launcher screen: it checks OpenGL ES support, shows a loading layout, and starts
 * the NBSDK through Platform, whose callbacks drive the rest of startup. After SDK init the
 * storage permission is checked, then checkVer clears the preload cache when the stored version
 * differs, and requestPhp fetches the CDN, server URL and game name on a worker thread before
 * asking the SDK to log in. loginBack stores the account and token and starts UpdateHandler, and
 * showGame launches the Egret runtime with those values as query parameters. Progress is reported
 * through onPoint with elapsed milliseconds, and lifecycle events are forwarded to NBSDK.
 */
package com.ralvotix.kaililong.mm;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nbsdk.main.NBSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Egret runtime, created first in onCreate. onPause and onResume call it, and showGame
     * configures and initializes it.
     */
    private EgretNativeAndroid nativeAndroid;
    /**
     * Set only in loginBack as uid + "_" + spid, for example "123_and". It stays null before
     * login, so earlier onPoint calls send username=null.
     */
    private String account;
    private String token;
    /**
     * Sent as the POST body in requestPhp and in every point URL. It also forms the preload path,
     * the account suffix and the spid launch parameter.
     */
    public String spid = "and";
    /**
     * Compared with the "version" value stored in SharedPreferences by checkVer. Changing it makes
     * the next launch delete the preload directory.
     */
    public String version = "4";
    /**
     * Only the first element is checked and requested.
     */
    private static String[] permissions = new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" };

    public String php_cdnUrl = "https://cdn-config.example/ios/cdn.php";
    public String php_pointUrl = "https://cdn-config.example/loginstatus.php";

    /**
     * Filled by requestPhp from data.server_url, data.cdn and data.gameName. They stay null until
     * that request succeeds.
     */
    public String php_serverUrl;
    public String sourceUrl;
    public String gameName;
    /**
     * With spid "and" this becomes "/sdcard/com.mxyy.and/". Egret uses it as its preload path, and
     * checkVer deletes it.
     */
    public String preloadPath;
    private ScreenAdapt adapt;
    public String gameUrl = "http://localhost/game/index.html";
    private TextView loadTips;
    /**
     * When 0, showGame turns on immersive mode without cutout use. The value is also passed as the
     * tab launch parameter.
     */
    public int tabHeight = 0;
    private Platform platform;
    /**
     * Grows with each pushLog entry and is sent whole as the log launch parameter.
     */
    public String logStr = "";
    /**
     * Start point for the elapsed times in pushLog and onPoint, taken in onCreate.
     */
    public Long startTime;
    private UpdateHandler update;
    private ActionBar.LayoutParams params;
    private ImageView image;
    private Integer timeCount = 0;
    /**
     * Set when request 111 comes back not granted. requestWritePerm then shows the settings dialog
     * instead of asking again.
     */
    private boolean permDenied = false;
    /**
     * Created while the activity is constructed, so the startTimer runnables run on that thread's
     * looper.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeAndroid = new EgretNativeAndroid(this);
        // On failure onCreate returns before the SDK or the layout is set up, so none of the later
        // startup steps ever run.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }
        adapt = new ScreenAdapt();
        ScreenAdapt.Create(this);
        adapt.GetPhoneAndroid9();

        startTime = System.currentTimeMillis();
        logStr = "";

        update = new UpdateHandler();
        platform = new Platform();
        preloadPath = "/sdcard/com.mxyy." + spid + "/";
        // Must come before the setText below, because loadTips is assigned here.
        showLogin();
        loadTips.setText("正在初始化");
        onPoint(101);
        // Startup continues only from Platform's callback: code 100 calls initSdk.
        platform.initSDK(this);

    }

    /**
     * Entry point used by Platform once the SDK reports a successful init.
     */
    public void initSdk() {
        this.requestWritePerm();
    }

    /**
     * Before API 23 the permission is granted at install, so that branch goes straight to
     * perSuccess. Otherwise it loops until granted: request 111 returns through
     * onRequestPermissionsResult, and the settings screen returns through onActivityResult with
     * 999, and both call this method again.
     */
    private void requestWritePerm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = this.checkSelfPermission(permissions[0]);
            if (check == PackageManager.PERMISSION_GRANTED) {
                this.perSuccess();
            } else {
                // True after an earlier plain denial; permDenied also covers "don't ask again". The
                // dialog then sends the user to app settings, and onActivityResult (request 999)
                // checks again on return.
                boolean hasrefuse = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                if (hasrefuse || permDenied) {
                    new AlertDialog.Builder(this)
                            .setMessage("需要开启读写手机存储权限才能进行游戏")
                            .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //去开权限
                                    Intent intent = new Intent();
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivityForResult(intent, 999);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Goes through the finish override, which also tells NBSDK to
                                    // finish.
                                    finish();
                                }
                            }).create().show();

                } else {
                    // 111 is the code matched in onRequestPermissionsResult.
                    this.requestPermissions(permissions, 111);
                }
            }
        } else {
            this.perSuccess();
        }

    }

    /**
     * Runs on the UI thread whatever callback reaches it. checkVer finishes its cache clearing
     * before requestPhp starts its network thread.
     */
    private void perSuccess() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkVer();
                requestPhp();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 111:
                // A grant needs no action here; the recheck below finds it and proceeds.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    permDenied = true;
                }
                // Checks again whatever the result: if granted it reaches perSuccess(), otherwise
                // it shows the rationale dialog.
                this.requestWritePerm();
                break;
            default:
                break;
        }
    }

    /**
     * The stored value defaults to "" on first launch, so a first run always differs and tries to
     * delete the preload directory. deleteDirectory just returns false when that directory does
     * not exist. The new version is saved before the deletion, so a failed delete is not retried
     * on the next start.
     */
    private void checkVer() {

        SharedPreferences storage = getSharedPreferences("data", Activity.MODE_PRIVATE);
        String v = storage.getString("version", "");
        if (!v.equals(this.version)) {
            System.out.println("清除缓存1");
            SharedPreferences.Editor editor = storage.edit();
            editor.putString("version", this.version);
            editor.apply();
            this.deleteDirectory(this.preloadPath);
        }
    }

    /**
     * Recursively deletes the contents and then the directory itself. It returns false if the path
     * is missing or is not a directory. It stops at the first child that fails, leaving the rest
     * in place. An empty directory, or one whose listFiles returns null, keeps flag true and goes
     * straight to its own delete.
     */
    public boolean deleteDirectory(String filePath) {
        boolean flag = false;
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        flag = true;
        File[] files = dirFile.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    flag = this.deleteFile(files[i].getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                } else {
                    flag = this.deleteDirectory(files[i].getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                }
            }
        }
        if (!flag) {
            return false;
        }
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Overrides Context.deleteFile to take an absolute path instead of an app-private file name.
     * Any caller of deleteFile on this activity gets this behaviour. It returns false for
     * directories or missing paths.
     */
    @Override
    public boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }


    /**
     * Runs on a pooled worker thread and touches views only through runOnUiThread. The POST body
     * is "spid=and". A 200 response must be JSON shaped like
     * {"data":{"cdn":…,"server_url":…,"gameName":…}}. On success it starts the SDK login, whose
     * result returns through Platform code 200 to loginBack. There is no retry; a failure leaves
     * only a toast.
     */
    private void requestPhp() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadTips.setText("正在请求数据...");
                        }
                    });

                    pushLog("请求php：");
                    onPoint(103);
                    URL url = new URL(php_cdnUrl);
                    HttpURLConnection myURLConnection = (HttpURLConnection) url.openConnection();
                    myURLConnection.setRequestMethod("POST");
                    myURLConnection.setConnectTimeout(5000);
                    myURLConnection.setReadTimeout(5000);
                    myURLConnection.setDoInput(true);
                    myURLConnection.setDoOutput(true);
                    myURLConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    myURLConnection.connect();

                    String postParms = "spid=" + spid;

                    OutputStream writeStream = myURLConnection.getOutputStream();
                    writeStream.write(postParms.getBytes());
                    writeStream.flush();
                    writeStream.close();
                    StringBuffer stringBuffer = new StringBuffer();
                    if (myURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        pushLog("返回php：");
                        InputStream inputStream = myURLConnection.getInputStream();
                        BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
                        String str = null;
                        // readLine drops line breaks, so a multi-line body is joined without
                        // separators. That is still valid input for JSONObject.
                        while ((str = bf.readLine()) != null) {
                            stringBuffer.append(str);
                        }
                        bf.close();
                        String result = stringBuffer.toString();
                        System.out.println(result);
                        JSONObject objects = new JSONObject(result);
                        // getJSONObject and getString throw if "data", "cdn", "server_url" or
                        // "gameName" is missing. The catch below then shows the same toast as a
                        // non-200 response, and the tip text stays at the request message.
                        JSONObject dataObj = objects.getJSONObject("data");
                        sourceUrl = dataObj.getString("cdn");
                        php_serverUrl = dataObj.getString("server_url");
                        gameName = dataObj.getString("gameName");
                        System.out.println("php返回成功" + sourceUrl + "  " + php_serverUrl);
                        onPoint(104);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadTips.setText("正在登录账号...");
                                onPoint(105);
                                // Called on the UI thread because the SDK may show its login
                                // interface.
                                NBSDK.getInstance().login();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "网络不稳定", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    myURLConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "网络不稳定", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };
        // Each call creates its own cached thread pool to run the one task.
        Executors.newCachedThreadPool().execute(r);
    }

    /**
     * Sends a progress point as a fire-and-forget GET on a worker thread. For example, status 104
     * at 2300 ms after start gives query spid=and&username=<account>&status=104&logdate=2300.
     * Failures are only printed.
     */
    private void postPoint(Integer status, Long logdate) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(php_pointUrl + "?spid=" + spid + "&username=" + account + "&status=" + status.toString() + "&logdate=" + logdate.toString());
                    HttpURLConnection myURLConnection = (HttpURLConnection) url.openConnection();
                    myURLConnection.setRequestMethod("GET");
                    myURLConnection.setConnectTimeout(5000);
                    myURLConnection.setReadTimeout(5000);
                    myURLConnection.connect();
                    // Reading the response code makes the request actually go out and waits for
                    // the reply. The body is never read.
                    myURLConnection.getResponseCode();
                    myURLConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Executors.newCachedThreadPool().execute(r);
    }

    /**
     * Swaps in the loading layout and rebinds loadTips to its text view.
     */
    public void showLogin() {
        setContentView(R.layout.activity_login);
        loadTips = findViewById(R.id.loadTips);
    }

    /**
     * Each 100 ms tick appends timeCount % 3 + 1 dots. For example, timeCount 1 → 2 dots, 2 → 3
     * dots, 3 → 1 dot. The runnable reposts itself, so it keeps repeating on the handler.
     */
    public void startTimer() {
        final Runnable timerRun = new Runnable() {
            @Override
            public void run() {
                timeCount += 1;
                System.out.println("tttttt" + String.valueOf(timeCount));
                Integer count = timeCount % 3;
                String showStr = "正在加载中";
                while (count >= 0) {
                    showStr += ".";
                    count--;
                }
                loadTips.setText(showStr);
                handler.postDelayed(this, 100);
            }
        };
        handler.postDelayed(timerRun, 100);
    }

    /**
     * Config fields are set before initialize so they take effect. The launch URL carries the
     * account, CDN, server URL, spid, game name, log, tab height and token as plain concatenated
     * query values. If initialize fails, a toast is shown and the login layout stays.
     */
    public void showGame() {
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = true;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        if (tabHeight == 0) {
            nativeAndroid.config.immersiveMode = true;
            nativeAndroid.config.useCutout = false;
        }
        // Registers the JavaScript-callable handlers before the runtime is initialized.
        setExternalInterfaces();
        nativeAndroid.config.preloadPath = preloadPath;
        if (!nativeAndroid.initialize(gameUrl
                + "?native=1&user=" + account + "&hosts=" + sourceUrl + "&serverUrl=" + php_serverUrl + "&spid=" + spid
                + "&gameName=" + gameName + "&log=" + logStr + "&tab=" + tabHeight + "&token=" + token)) {

            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }
        // Replaces the login layout, so loadTips is no longer on screen after this point.
        setContentView(nativeAndroid.getRootFrameLayout());
        onPoint(109);
        // Adds the tips image over the game view. The game later removes it by sending "hideLogo".
        this.startGame();
    }

    /**
     * Called from Platform on SDK login code 200. It stores the account and token that showGame
     * puts into the launch URL, then hands off to UpdateHandler.
     */
    public void loginBack(String _uid, String _token) {
        this.pushLog("sdk登录成功：" + _uid);
        onPoint(106);
        account = _uid + "_" + spid;
        token = _token;
        this.update.init(this);
        this.update.startUpdate();

    }

    /**
     * These lifecycle overrides call the superclass first and then forward the same event to
     * NBSDK.
     */
    @Override
    public void onStart() {
        super.onStart();
        NBSDK.getInstance().onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        NBSDK.getInstance().onRestart();
    }

    @Override
    public void onStop() {
        super.onStop();
        NBSDK.getInstance().onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NBSDK.getInstance().onDestory();
    }

    /**
     * Used by sureExit and by the permission dialog's cancel button. NBSDK is told after the
     * activity's own finish.
     */
    @Override
    public void finish() {
        super.finish();
        NBSDK.getInstance().finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NBSDK.getInstance().onNewIntent(intent);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        NBSDK.getInstance().onAttachedToWindow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NBSDK.getInstance().onActivityResult(requestCode, resultCode, data);
        // 999 is the return from the app-settings screen. The permission is checked again because
        // the user may or may not have granted it there.
        if (requestCode == 999) {
            this.requestWritePerm();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NBSDK.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        NBSDK.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        NBSDK.getInstance().onSaveInstanceState(outState);
    }

    /**
     * Also pauses and resumes the Egret runtime. nativeAndroid is set even when the GL check in
     * onCreate failed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        nativeAndroid.pause();
        NBSDK.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
        NBSDK.getInstance().onResume();
    }

    /**
     * Either path ends in NBSDK.exit. The SDK reports back as Platform code 500, which calls
     * sureExit. isExitGame decides whether the SDK handles confirmation or this activity's own
     * dialog does.
     */
    @Override
    public void onBackPressed() {
        if (NBSDK.getInstance().isExitGame()) {
            NBSDK.getInstance().exit();
        } else {
            showExitAlert();
        }
    }

    private void showExitAlert() {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage("是否要退出游戏")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        NBSDK.getInstance().exit();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Reached from Platform code 500. It stops the Egret game before finishing the activity.
     */
    public void sureExit() {
        nativeAndroid.exitGame();
        finish();
    }

    /**
     * Maps JavaScript interface names to native actions. Role and pay payloads are JSON strings
     * parsed by Platform.
     */
    private void setExternalInterfaces() {
        nativeAndroid.setExternalInterface("callNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Any message other than "hideLogo" is ignored.
                switch (message) {
                    case "hideLogo":
                        gameStartEnd();
                        break;

                }
            }
        });
        // "initRole" and "submitRole" both report the role through Platform.submitRole.
        nativeAndroid.setExternalInterface("initRole", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                System.out.println("上传角色：" + message);

                platform.submitRole(message);
            }
        });
        nativeAndroid.setExternalInterface("submitRole", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                System.out.println("上传角色：" + message);

                platform.submitRole(message);
            }
        });
        nativeAndroid.setExternalInterface("pay", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                System.out.println("打开充值：" + message);
                platform.pay(message);
            }
        });
        nativeAndroid.setExternalInterface("copy", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                copyToClipboard(MainActivity.this, message);
            }
        });
        nativeAndroid.setExternalInterface("shake", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // The message is the vibration length in milliseconds. A non-numeric value throws
                // NumberFormatException.
                vibrator.vibrate(Integer.parseInt(message));
            }
        });
        nativeAndroid.setExternalInterface("showAlert", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });

    }

    // 复制到剪切板
    private void copyToClipboard(Context context, String string) {
        // Puts the text on the clipboard as plain text with the label "text".
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("text", string);
        manager.setPrimaryClip(clipData);
    }

    /**
     * addContentView stacks a full-size, fit-centred tips image on top of the Egret root view
     * already set by showGame.
     */
    public void startGame() {
        params = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(R.drawable.tips);
        addContentView(image, params);
    }

    /**
     * Requires startGame to have run first, since image is assigned only there.
     */
    public void gameStartEnd() {
        image.setVisibility(View.GONE);
    }

    /**
     * Each entry is "$" + text + elapsed ms, with no separator before the number. For example,
     * "请求php：" at 1200 ms appends "$请求php：1200".
     */
    public void pushLog(String str) {
        this.logStr += "$" + str + (System.currentTimeMillis() - this.startTime);
    }

    /**
     * Status codes used in this file: 101 create, 103 request sent, 104 response parsed, 105 login
     * started, 106 login done, 109 game shown. Platform sends 102 after SDK init.
     */
    public void onPoint(Integer status) {
        Long logdate = System.currentTimeMillis() - this.startTime;
        postPoint(status, logdate);
    }
}
