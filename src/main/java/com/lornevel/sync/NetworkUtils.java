/*
 * Classifies the active network and, while a sync is running, turns a network change into a user
 * message. syncStatus is shared static state holding "ready", "sync" or "fail", and the
 * status-string method both reads and updates it.
 */
package com.lornevel.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

public class NetworkUtils {
    public static String syncStatus = "ready";

    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    /**
     * An active network that is neither Wi-Fi nor mobile is also reported as TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Returns a message only during a sync. On mobile without the SYNC_USE_DATA preference, the
     * sync is marked failed. On losing the connection, it resets to ready, with the message chosen
     * by that preference. Wi-Fi and every other case give null.
     */
    public static String getConnectivityStatusString(Context context) {
        Utils.initPreferences(context);
        boolean isSyncData = Utils.pref.getBoolean("SYNC_USE_DATA", false);

        int conn = NetworkUtils.getConnectivityStatus(context);
        if (conn == NetworkUtils.TYPE_WIFI) {
            return null;
        } else if (conn == NetworkUtils.TYPE_MOBILE) {
            if (syncStatus.equals("sync") && !isSyncData) {
                syncStatus = "fail";
                return context.getString(R.string.sync_07);
            }
            return null;
        } else if (conn == NetworkUtils.TYPE_NOT_CONNECTED) {
            if (syncStatus.equals("sync")) {
                syncStatus = "ready";
                return (!isSyncData) ? context.getString(R.string.sync_07) : context.getString(R.string.sync_16);
            }
            return null;
        }
        return null;
    }
}
