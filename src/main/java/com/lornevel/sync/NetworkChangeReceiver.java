/*
 * Shows a toast with the message from NetworkUtils.getConnectivityStatusString whenever a
 * broadcast arrives; a null result, such as on Wi-Fi or with no sync running, shows nothing.
 */
package com.lornevel.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lornevel.utils.Utils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String status = NetworkUtils.getConnectivityStatusString(context);
        if (status != null) {
            Utils.ShowToast(context, status);
        }

    }
}
