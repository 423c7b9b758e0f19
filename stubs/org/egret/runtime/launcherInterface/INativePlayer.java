// Stand-in for the Egret native engine's player interface (the engine cannot be had here; see README).
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    /** A native function that the game script calls by name with one string. */
    interface INativeInterface {
        void callback(String message);
    }
}
