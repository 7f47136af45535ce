/*
 * Both checks return the constant true and read no network state, so their answers never change
 * while the app runs.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

/**
 * The network conditions the screens' cache pass checks: whether cached files may be kept (on
 * Wi-Fi) and whether queued downloads may start. Like NetworkPolicy, the app sets no restriction,
 * so both hold.
 */
public final class NetworkState {
    public static boolean isWifi() {
        return true;
    }

    public static boolean canDownload() {
        return true;
    }
}
