/*
 * Records the top safe inset of the display cutout in MainActivity.tabHeight, which the launch
 * later passes to the game URL as tab. Create must run first because the activity is held in a
 * static field shared by all instances. GetPhoneAndroid9 only installs a listener, so the value is
 * written when the window next applies insets, not when the method returns.
 */
package com.ralvotix.kaililong.mm;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Measures the screen cutout, so that the game can keep its content below it.
 */
public class ScreenAdapt {

    /**
     * Static, so it is shared by every ScreenAdapt; GetPhoneAndroid9 dereferences it past the SDK
     * check, which is why Create has to come first.
     */
    private static MainActivity activity;

    public static void Create(MainActivity main) {
        activity = main;
    }

    /**
     * From Android 9 on, stores the cutout's top inset in tabHeight once the window's insets are
     * known: 0 without a cutout. Below Android 9 tabHeight stays 0.
     */
    public void GetPhoneAndroid9() {
        // On older releases no listener is installed at all, so tabHeight is never written from
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        final MainActivity main = activity;
        // A view holds only one such listener, so this replaces any listener already set on the
        // decor view.
        main.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                DisplayCutout cutout = insets.getDisplayCutout();
                // A cutout whose top safe inset is 80 px gives tabHeight 80, and the launch then
                // hands on tab=80.
                main.tabHeight = cutout == null ? 0 : cutout.getSafeInsetTop();
                // A listener replaces the view's own inset handling, so passing the insets back to
                // the view keeps the default layout behaviour.
                return v.onApplyWindowInsets(insets);
            }
        });
    }
}
