/*
 * Drives MainActivity under Robolectric from creation to the game view and checks every launch
 * stage against the NBSDK, EgretNativeAndroid and ConfigServer objects it talks to. Before each
 * test, setUp starts a fresh ConfigServer on a free local port and resets the NBSDK singleton.
 * create() then points the activity's config and report URLs at that server before onCreate runs.
 * Background work is awaited by idling the main looper in a polling loop. Launch progress is read
 * from the status fields the server records, and EgretNativeAndroid.last gives each test the
 * engine that its latest create() made.
 */
package com.ralvotix.kaililong.mm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import com.nbsdk.main.NBSDK;

import configserver.ConfigServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * MainActivity requests this permission with request code 111, and tests grant or deny it
     * through the shadow application.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Role JSON in the form the game script sends it. The tests expect the keys to be renamed for
     * the SDK (createTime to roleCreateTime, user to cpUid) and every value to become a string.
     */
    private static final String ROLE = "{\"serverId\":1,\"serverName\":\"S1\",\"roleId\":\"r9\",\"roleName\":\"Hero\","
            + "\"roleLevel\":12,\"createTime\":\"1700000000\",\"user\":\"12345_and\"}";

    /**
     * Each test gets its own directory, so a preload folder deleted or kept in one test never
     * carries over to another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ConfigServer server;
    private NBSDK sdk;
    /**
     * Replaced on every create() call, so helpers such as tips() always read the most recently
     * created activity.
     */
    private MainActivity activity;

    /** The device has OpenGL ES 2.0, storage is granted, and the SDK has an account to sign in. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so every address must come from url(). cdn.php
        // answers only a POST whose spid field matches "and".
        server = new ConfigServer("and", "https://cdn.test/res/", "https://game.test/api", "kll");
        // Dropping the singleton here clears the account, calls, role and order left by the
        // previous test; it has to come before getInstance.
        NBSDK.reset();
        sdk = NBSDK.getInstance();
        // With an account set, login answers 200 with pfUid 12345, which the game URL later
        // carries as user=12345_and.
        sdk.account = "12345";
        sdk.accountToken = "tok";
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 is 2.0, the lowest value checkGlEsVersion accepts.
        glVersion(0x20000);
        // Granted up front so the launch gets past the permission step; the tests of that step
        // deny it again before create().
        shadowOf(app).grantPermissions(STORAGE);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for exchanges still in progress, and
        // frees its port.
        server.stop();
    }

    private void glVersion(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    /** Creates MainActivity as Android does, with its URLs on the server stand-in. */
    private ActivityController<MainActivity> create() {
        // The activity is taken before create() so that every request the launch makes already
        // goes to the local server.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        activity.php_cdnUrl = server.url("/ios/cdn.php");
        activity.php_pointUrl = server.url("/loginstatus.php");
        controller.create();
        // Set only after create(), yet the stale-cache test sees this folder deleted. The path is
        // therefore read once the looper runs, not inside onCreate.
        activity.preloadPath = tmp.getRoot() + "/preload/";
        return controller;
    }

    /** Runs the main thread while background work goes on, until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 passes of 20 ms each, about 10 s. Each pass idles the looper so that SDK
        // answers and UI updates posted to the main thread actually run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If the condition still fails after the last pass, the test fails here rather than
        // hanging.
        assertTrue(condition.getAsBoolean());
    }

    /** Lets background work that should change nothing finish. */
    private void settle() throws InterruptedException {
        // Idle, wait, then idle again: the second idle runs whatever background threads posted in
        // the meantime. A later assertion that nothing changed is therefore not made too early.
        shadowOf(getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
    }

    private EgretNativeAndroid launchToGame() throws InterruptedException {
        create();
        // Taken right after create(); its url stays null until initialize runs at the end of the
        // launch.
        EgretNativeAndroid engine = EgretNativeAndroid.last;
        waitFor(() -> engine.url != null);
        return engine;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        // A synchronized list still needs its lock held while iterating, because the server adds
        // reports from its own thread.
        synchronized (server.reports) {
            for (Map<String, String> report : server.reports) {
                statuses.add(report.get("status"));
            }
        }
        // Sorting makes the comparison independent of the order in which reports reach the server.
        Collections.sort(statuses);
        return statuses;
    }

    private String tips() {
        return ((TextView) activity.findViewById(R.id.loadTips)).getText().toString();
    }

    private ImageView tipsImage() {
        // Child 0 of the content view is the engine's root layout and child 1 is the tips image,
        // as gameViewGetsLaunchValuesAndTipsImage asserts.
        return (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    }

    /** Launches the app through every stage to the game view. */
    @Test
    public void launch() throws Exception {
        create();
        // The initializing tip is already shown when create() returns, before any background step
        // has run.
        assertEquals("正在初始化", tips());
        EgretNativeAndroid engine = EgretNativeAndroid.last;
        // Point 109 can arrive after the engine URL is set, so the test waits for both the URL and
        // all nine statuses.
        waitFor(() -> engine.url != null && statuses().size() == 9);
        System.out.println("Engine URL: " + engine.url);
        System.out.println("Launch points: " + server.reports);
        assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106", "107", "108", "109"), statuses());
    }

    @Test
    public void withoutGles2LaunchStopsAtToast() throws Exception {
        // 0x10000 is OpenGL ES 1.0, below the 0x20000 the engine requires.
        glVersion(0x10000);
        create();
        settle();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        // No loading tip and no reports show that the launch stopped before the layout was set and
        // before any point was sent.
        assertNull(activity.findViewById(R.id.loadTips));
        assertEquals(Collections.emptyList(), statuses());
    }

    @Test
    public void sdkInitGoesOnOtherResultsAreOnlyLogged() throws Exception {
        // With storage denied, the launch halts at the permission request after points 101 and
        // 102. The SDK answers below therefore arrive while nothing else is moving.
        shadowOf(app).denyPermissions(STORAGE);
        create();
        waitFor(() -> statuses().contains("102"));
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // Storage is granted before these answers, so the launch could go on. Yet none of these
        // codes advances it: only 101 and 102 stay reported, the tip is unchanged and the activity
        // stays open.
        for (int code : new int[] {101, 201, 307, 400, 401, 402, 403, 404, 405, 406, 407, 420, 421}) {
            sdk.answer(code, new HashMap<>());
        }
        settle();
        assertEquals(Arrays.asList("101", "102"), statuses());
        assertEquals("正在初始化", tips());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storagePermissionAskedDenialShowsDialogGrantGoesOn() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        create();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(111, request.requestCode);
        // Denied with "don't ask again": no rationale, so the dialog shows instead of asking again.
        activity.onRequestPermissionsResult(111, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        // The same request object means no second permission request was made after the denial.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals("需要开启读写手机存储权限才能进行游戏", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        shadowOf(app).grantPermissions(STORAGE);
        // A grant delivered through the same callback resumes the launch as far as point 103.
        activity.onRequestPermissionsResult(111, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> statuses().contains("103"));
    }

    @Test
    public void deniedStorageDialogOpensSettingsOrFinishes() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        // With a rationale to show, the dialog appears during create() and the first idle, with no
        // result passed to onRequestPermissionsResult.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        create();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要开启读写手机存储权限才能进行游戏", shadowOf(dialog).getMessage());
        // The positive button opens the app details screen for this package with request code 999.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(999, settings.requestCode);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.ralvotix.kaililong.mm", settings.intent.getDataString());
        // Coming back from settings with RESULT_CANCELED and no permission builds a new dialog
        // rather than showing the first one again.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        // The negative button on the second dialog finishes the activity.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staleCacheVersionDeletesPreloadFolderCurrentKeepsIt() throws Exception {
        SharedPreferences data = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        // A stored version of "3" differs from the "4" the launch expects. The launch therefore
        // deletes the whole preload folder, nested js/main.js included, and stores "4".
        data.edit().putString("version", "3").commit();
        File preload = tmp.newFolder("preload");
        assertTrue(new File(preload, "js").mkdir());
        assertTrue(new File(preload, "js/main.js").createNewFile());
        assertTrue(new File(preload, "logo.png").createNewFile());
        create();
        shadowOf(getMainLooper()).idle();
        assertFalse(preload.exists());
        assertEquals("4", data.getString("version", ""));
        assertTrue(preload.mkdir());
        // On the second launch the stored version is already "4", so the recreated folder is left
        // in place.
        create();
        shadowOf(getMainLooper()).idle();
        assertTrue(preload.exists());
    }

    @Test
    public void configRequestSignsInWithServerValues() throws Exception {
        create();
        TextView tips = activity.findViewById(R.id.loadTips);
        // login is called only after cdn.php has answered, so by then the config fields hold
        // ConfigServer's values.
        waitFor(() -> sdk.calls.contains("login"));
        assertEquals("正在登录账号...", tips.getText().toString());
        assertEquals("https://cdn.test/res/", activity.sourceUrl);
        assertEquals("https://game.test/api", activity.php_serverUrl);
        assertEquals("kll", activity.gameName);
    }

    @Test
    public void configRequestFailuresStopBeforeSignIn() throws Exception {
        create();
        // Changed after create() and still honoured, so the config request is made only after
        // create() returns. The server answers this path with a 404.
        activity.php_cdnUrl = server.url("/missing.php");
        waitFor(() -> "网络不稳定".equals(ShadowToast.getTextOfLatestToast()));
        // Cleared so that the second wait cannot pass on the first run's toast.
        ShadowToast.reset();
        create();
        // loginstatus.php answers 200 with "ok", which is not the expected config, so this request
        // fails too.
        activity.php_cdnUrl = server.url("/loginstatus.php");
        waitFor(() -> "网络不稳定".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("正在请求数据...", tips());
        // In both failure cases the launch stops before sign-in.
        assertFalse(sdk.calls.contains("login"));
    }

    @Test
    public void launchPointReportsSpidUserStatusAndTime() throws Exception {
        create();
        waitFor(() -> statuses().contains("101"));
        Map<String, String> report = server.reports.get(0);
        assertEquals("and", report.get("spid"));
        // Point 101 is sent before the SDK supplies an account, so username arrives as the text
        // "null".
        assertEquals("null", report.get("username"));
        assertEquals("101", report.get("status"));
        assertTrue(Long.parseLong(report.get("logdate")) >= 0);
    }

    @Test
    public void signInLoadsThenOpensGame() throws Exception {
        create();
        TextView tips = activity.findViewById(R.id.loadTips);
        EgretNativeAndroid engine = EgretNativeAndroid.last;
        waitFor(() -> engine.url != null && statuses().containsAll(Arrays.asList("106", "107", "108")));
        // user is pfUid followed by "_" and the spid, so 12345 gives 12345_and; the token is the
        // last parameter of the URL.
        assertTrue(engine.url.contains("&user=12345_and&"));
        assertTrue(engine.url.endsWith("&token=tok"));
        // The loading text appears only once looper time has moved on by 100 ms after the game
        // view opens.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("正在加载中..", tips.getText().toString());
    }

    @Test
    public void gameViewGetsLaunchValuesAndTipsImage() throws Exception {
        EgretNativeAndroid engine = launchToGame();
        // The parameters come in a fixed order. tab is 0 because no cutout insets were dispatched,
        // and log carries whatever logStr the activity holds.
        assertEquals("http://localhost/game/index.html?native=1&user=12345_and&hosts=https://cdn.test/res/"
                + "&serverUrl=https://game.test/api&spid=and&gameName=kll&log=" + activity.logStr
                + "&tab=0&token=tok", engine.url);
        // Without a cutout the engine runs in immersive mode; the cutout test expects the
        // opposite.
        assertTrue(engine.config.immersiveMode);
        assertSame(engine.getRootFrameLayout(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(R.drawable.tips, shadowOf(tipsImage().getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, tipsImage().getVisibility());
        waitFor(() -> statuses().contains("109"));
    }

    @Test
    public void cutoutTopInsetIsHandedOnAsTab() throws Exception {
        create();
        // Dispatched after create() but before the launch ends, so the insets listener set during
        // create() records a top inset of 80.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null)).build());
        EgretNativeAndroid engine = EgretNativeAndroid.last;
        waitFor(() -> engine.url != null);
        assertTrue(engine.url.contains("&tab=80&"));
        assertFalse(engine.config.immersiveMode);
    }

    @Test
    public void engineInitFailureShowsToast() throws Exception {
        create();
        // A file URL fails initialize, which accepts only http and https. The launch then stops
        // with the engine failure toast while the tip still shows the sign-in text.
        activity.gameUrl = "file:///android_asset/game/index.html";
        waitFor(() -> "Initialize native failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("正在登录账号...", tips());
    }

    @Test
    public void scriptCallsReachSdkClipboardVibratorAndToast() throws Exception {
        EgretNativeAndroid engine = launchToGame();
        // hideLogo hides the tips image that sits over the engine view.
        engine.callFromScript("callNative", "hideLogo");
        assertEquals(View.GONE, tipsImage().getVisibility());
        Map<String, String> role = new HashMap<>();
        role.put("serverId", "1");
        role.put("serverName", "S1");
        role.put("roleId", "r9");
        role.put("roleName", "Hero");
        role.put("roleLevel", "12");
        role.put("roleCreateTime", "1700000000");
        role.put("cpUid", "12345_and");
        engine.callFromScript("initRole", ROLE);
        assertEquals(role, sdk.role);
        // Cleared between the two calls so the assertion shows that submitRole on its own sends
        // the same renamed map.
        sdk.role = null;
        engine.callFromScript("submitRole", ROLE);
        assertEquals(role, sdk.role);
        engine.callFromScript("pay", "{\"orderId\":\"o1\",\"productId\":\"p6\",\"productName\":\"Gems\","
                + "\"productDes\":\"60 gems\",\"price\":\"6\",\"transStr\":{\"id\":\"t1\"}}");
        // The string price "6" becomes the int orderAmount 6, and the id inside transStr becomes
        // cpExtra.
        assertEquals(Arrays.asList("o1", "p6", "Gems", "60 gems", 6, "t1"), Arrays.asList(sdk.order.cpOrderId,
                sdk.order.goodsId, sdk.order.goodsName, sdk.order.goodsDesc, sdk.order.orderAmount, sdk.order.cpExtra));
        engine.callFromScript("copy", "CODE-42");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The shake message is a vibration length in milliseconds.
        engine.callFromScript("shake", "250");
        assertEquals(250, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        engine.callFromScript("showAlert", "背包已满");
        assertEquals("背包已满", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badScriptMessagesSendNothing() throws Exception {
        EgretNativeAndroid engine = launchToGame();
        // An unknown callNative message leaves the tips image visible.
        engine.callFromScript("callNative", "openShop");
        assertEquals(View.VISIBLE, tipsImage().getVisibility());
        // A role whose key is uid instead of user reaches no SDK call.
        engine.callFromScript("initRole", ROLE.replace("\"user\"", "\"uid\""));
        assertNull(sdk.role);
        // A numeric price and a plain string transStr stop the order before it reaches the SDK.
        engine.callFromScript("pay", "{\"orderId\":\"o1\",\"productId\":\"p6\",\"productName\":\"Gems\","
                + "\"productDes\":\"60 gems\",\"price\":6,\"transStr\":\"t1\"}");
        assertNull(sdk.order);
    }

    /** Stops before the SDK's 500 result runs: Platform then ends the process. */
    @Test
    public void backUsesSdkExitUiOrAsksFirst() throws Exception {
        // Storage is denied so the launch waits at the permission step while the back button is
        // tested.
        shadowOf(app).denyPermissions(STORAGE);
        create();
        EgretNativeAndroid engine = EgretNativeAndroid.last;
        shadowOf(getMainLooper()).idle();
        // While exitGame is false, back shows the app's own confirm dialog, and its negative
        // button only dismisses it without calling the SDK.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要退出游戏", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(sdk.calls.contains("exit"));
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).runOneTask();
        assertEquals(Collections.singletonList("exit"), sdk.calls);
        // With exitGame true, back calls exit() directly and shows no new dialog, so the latest
        // dialog is still the earlier confirm.
        sdk.exitGame = true;
        activity.onBackPressed();
        assertEquals(Arrays.asList("exit", "exit"), sdk.calls);
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        // sureExit shuts the engine down and finishes the activity without waiting for the SDK's
        // answer.
        activity.sureExit();
        assertTrue(engine.exited);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesSdkAndEngine() throws Exception {
        ActivityController<MainActivity> controller = create();
        EgretNativeAndroid engine = EgretNativeAndroid.last;
        // Only pause and resume are visible on the engine; every other lifecycle step is checked
        // through the calls the SDK records.
        controller.start().resume().visible().windowFocusChanged(true).pause();
        assertTrue(engine.paused);
        controller.saveInstanceState(new Bundle()).stop().restart().resume();
        assertFalse(engine.paused);
        controller.newIntent(new Intent());
        activity.onConfigurationChanged(new Configuration());
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
        activity.finish();
        controller.destroy();
        assertTrue(sdk.calls.containsAll(Arrays.asList("onStart", "onRestart", "onStop", "onDestory", "finish",
                "onNewIntent", "onAttachedToWindow", "onActivityResult", "onConfigurationChanged",
                "onWindowFocusChanged", "onSaveInstanceState", "onPause", "onResume")));
    }
}
