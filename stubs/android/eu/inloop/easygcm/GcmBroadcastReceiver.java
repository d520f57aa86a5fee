/*
 * Stand-in for the easygcm push library (GCM can't be had here): receives a
 * com.google.android.c2dm.intent.RECEIVE broadcast and hands its extras to the Application's
 * GcmListener.
 */
package eu.inloop.easygcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String MESSAGE_TYPE_MESSAGE = "gcm";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String messageType = data.getString(EXTRA_MESSAGE_TYPE, MESSAGE_TYPE_MESSAGE);
        ((GcmListener) context.getApplicationContext()).onMessage(context, messageType, data);
    }
}
