/*
 * Broadcast receiver whose onReceive does nothing, so every intent delivered to it is ignored.
 */
package com.pelronor.hybird.module.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class XMPPReciver extends BroadcastReceiver {

    public XMPPReciver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
