/*
 * Routes GCM broadcasts to GCMIntentService, first having PushImpl check the sender id and push
 * configuration whenever the service class name is requested.
 */
package net.zalvovan.m.push.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

import net.zalvovan.m.push.gcm.impl.PushImpl;

public class PushBroadcastReceiver extends GCMBroadcastReceiver {
	@Override
    protected String getGCMIntentServiceClassName(Context context) {
        PushImpl.getInstance().checkSenderId(context);
        PushImpl.getInstance().checkPushConfiguration(context);
        
        return GCMIntentService.class.getName();
    }
}
