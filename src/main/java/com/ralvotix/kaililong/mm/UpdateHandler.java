/*
 * init must come before startUpdate, because both startUpdate and handleMessage use main without a
 * null check. The message is queued rather than handled inline, so showGame runs only after the
 * caller returns and the main looper next takes the message.
 */
package com.ralvotix.kaililong.mm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The loading stage between the SDK login and the game view: it starts the loading text, reports
 * points 107 and 108, and then opens the game view on the UI thread.
 */
public class UpdateHandler extends Handler {

    private MainActivity main;

    public UpdateHandler() {
        super(Looper.getMainLooper());
    }

    public void init(MainActivity main) {
        this.main = main;
    }

    public void startUpdate() {
        main.startTimer();
        main.onPoint(107);
        sendEmptyMessage(0);
    }

    @Override
    public void handleMessage(Message msg) {
        main.onPoint(108);
        main.showGame();
    }
}
