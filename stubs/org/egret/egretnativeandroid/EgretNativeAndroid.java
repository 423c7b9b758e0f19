// Stand-in for the Egret native engine and renderer, which cannot be had here; see README. It keeps
// what the app configures and registers, renders nothing, and lets a caller play the game script.
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.HashMap;
import java.util.Map;

public class EgretNativeAndroid {
    /** The engine most recently made, for a caller playing the game's side. */
    public static EgretNativeAndroid last;
    public final Config config = new Config();
    /** The URL given to initialize(), and the engine's state. */
    public String url;
    public boolean paused;
    public boolean exited;
    private final Activity activity;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private FrameLayout root;

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
        public String preloadPath;
    }

    public EgretNativeAndroid(Activity activity) {
        this.activity = activity;
        last = this;
    }

    /** True when the device reports OpenGL ES 2.0 or newer. */
    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    /** Plays the game script: calls the interface registered under name with message. */
    public void callFromScript(String name, String message) {
        interfaces.get(name).callback(message);
    }

    /** Only an http or https game URL can be loaded. */
    public boolean initialize(String url) {
        this.url = url;
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public FrameLayout getRootFrameLayout() {
        if (root == null) {
            root = new FrameLayout(activity);
        }
        return root;
    }

    public void pause() { paused = true; }

    public void resume() { paused = false; }

    public void exitGame() { exited = true; }
}
