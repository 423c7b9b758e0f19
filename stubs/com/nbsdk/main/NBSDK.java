// Stand-in for the NBSDK channel SDK (sign-in, billing, exit UI), which cannot be had here; see
// README. It signs in the account that a caller gives it, charges nothing and records what the app
// hands it. Every result reaches the listener through the main thread's queue.
package com.nbsdk.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.nbsdk.helper.NBPayInfo;
import com.nbsdk.helper.NBResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NBSDK {
    private static NBSDK instance;
    private NBResult listener;
    /** The account that login() signs in, given by a caller; with none, login fails (201). */
    public String account;
    public String accountToken;
    /** Whether the SDK shows its own exit UI. */
    public boolean exitGame;
    /** The last order and role the app handed over. */
    public NBPayInfo order;
    public Map<String, String> role;
    /** The names of the calls the app made, in order. */
    public final List<String> calls = new ArrayList<>();

    public static NBSDK getInstance() {
        if (instance == null) {
            instance = new NBSDK();
        }
        return instance;
    }

    /** Forgets all state, as a new process would. */
    public static void reset() {
        instance = null;
    }

    /** Delivers a result to the app's listener on the main thread, as the SDK does. */
    public void answer(final int code, final Map<String, String> info) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(code, info));
    }

    public void init(Activity activity, NBResult listener) {
        this.listener = listener;
        Map<String, String> info = new HashMap<>();
        info.put("pfid", activity.getPackageName());
        answer(100, info);
    }

    public void login() {
        calls.add("login");
        if (account == null) {
            answer(201, Collections.<String, String>emptyMap());
            return;
        }
        Map<String, String> info = new HashMap<>();
        info.put("pfUid", account);
        info.put("pfToken", accountToken);
        answer(200, info);
    }

    public void pay(NBPayInfo payInfo) { order = payInfo; }

    public void submitServerAndRole(Map<String, String> roleInfo) { role = roleInfo; }

    public boolean isExitGame() { return exitGame; }

    public void exit() {
        calls.add("exit");
        answer(500, Collections.<String, String>emptyMap());
    }

    public void onStart() { calls.add("onStart"); }

    public void onRestart() { calls.add("onRestart"); }

    public void onStop() { calls.add("onStop"); }

    public void onDestory() { calls.add("onDestory"); }

    public void finish() { calls.add("finish"); }

    public void onNewIntent(Intent intent) { calls.add("onNewIntent"); }

    public void onAttachedToWindow() { calls.add("onAttachedToWindow"); }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("onActivityResult"); }

    public void onConfigurationChanged(Configuration newConfig) { calls.add("onConfigurationChanged"); }

    public void onWindowFocusChanged(boolean hasFocus) { calls.add("onWindowFocusChanged"); }

    public void onSaveInstanceState(Bundle outState) { calls.add("onSaveInstanceState"); }

    public void onPause() { calls.add("onPause"); }

    public void onResume() { calls.add("onResume"); }
}
