/*
 * Turns each broadcast it receives into a local ACTION_NET_CHANGE broadcast, but only while
 * NetworkUtils reports a connection; XmppModule listens for that action to ping the server.
 */
package com.pelronor.hybird.module.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelronor.hybird.module.xmpp.utils.NetworkUtils;

public class NetConnectChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = NetworkUtils.isConnected(context);
        // A lost connection sends nothing, so listeners hear only about recovery.
        if(isConnected) {
            Intent newintent = new Intent(XMPPConstats.ACTION_NET_CHANGE);
            LocalBroadcastManager.getInstance(context).sendBroadcast(newintent);
        }

    }
}
