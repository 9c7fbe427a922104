/*
 * Receives GCM intents as a started service. Each start builds the app's push handler anew by
 * reflection. A registration goes to PushImpl and to the handler. A message wakes the device,
 * posts a notification, starts GCMPopupService with the message's fields and then reaches the
 * handler. The service stops itself after each intent and is not restarted if killed.
 */
package net.zalvovan.m.push.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;

import net.zalvovan.m.Session;
import net.zalvovan.m.platform.api.Push;
import net.zalvovan.m.push.gcm.impl.AlarmWakeLock;
import net.zalvovan.m.push.gcm.impl.PushImpl;

/**
 * Handles what GCM sends: a registration is kept and handed to PushImpl; a message is posted as a notification
 * and shown by GCMPopupService. The app's own push handler, named by configuration.xml's "pushHandler",
 * hears of each.
 */
public class GCMIntentService extends Service {
	private static final String TAG = "ZalvovanS.Push";
	private static final String CHANNEL_ID = "push";
	/** The id GCMPopupService cancels when its popup is run. */
	private static final int NOTIFICATION_ID = 20140625;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Push handler = appHandler();
			Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
			// Extras are checked in order: a registration id first, then an unregistration;
			// anything else reaches the handler as an error, whose text is null when no error
			// extra exists. Only a new id goes to PushImpl.
			if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
				if (extras.getString("registration_id") != null) {
					PushImpl.getInstance().onRegistered(getApplicationContext(), extras.getString("registration_id"));
					if (handler != null) handler.onRegistered(this, extras.getString("registration_id"));
				} else if (extras.getString("unregistered") != null) {
					if (handler != null) handler.onUnregistered(this, extras.getString("unregistered"));
				} else if (handler != null) {
					handler.onError(this, extras.getString("error"));
				}
			} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
				// Taken before the popup starts so the device stays awake until it is up; the lock
				// lapses by itself after ten seconds.
				AlarmWakeLock.acquireWakeLock(this);
				showMessage(extras);
				if (handler != null) handler.onMessage(this, intent);
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/** Posts the notification (a tap runs the push) and starts the popup, with the extras GCMPopupService reads. */
	private void showMessage(Bundle message) {
		Intent popup = new Intent(this, GCMPopupService.class);
		for (String key : new String[] {"title", "message", "imageUrl", "url"}) {
			popup.putExtra(key, message.getString(key));
		}
		for (String key : new String[] {"pushId", "csId", "hId", "sId"}) {
			// parseLong throws NumberFormatException for a null or non-numeric value, so such an
			// id is left out of the intent.
			try {
				popup.putExtra(key, Long.parseLong(message.getString(key)));
			} catch (NumberFormatException e) {
				// absent: GCMPopupService uses its default
			}
		}
		// The tap copies the popup's extras, marks the popup as not shown and adds the id to
		// cancel.
		Intent tap = new Intent(popup).putExtra("isShowPopup", false).putExtra("notificationID", NOTIFICATION_ID);
		NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
		// Request code 0 with FLAG_UPDATE_CURRENT, together with the fixed notification id, means
		// each push replaces the previous notification and its tap extras.
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(Html.fromHtml(String.valueOf(message.getString("title", ""))))
				.setContentText(Html.fromHtml(String.valueOf(message.getString("message", ""))))
				.setContentIntent(PendingIntent.getService(this, 0, tap, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true)
				.build();
		notifications.notify(NOTIFICATION_ID, notification);
		startService(popup);
	}

	private Push appHandler() {
		Session.initialize(this, null);
		String name = Session.getConfiguration("pushHandler");
		try {
			// The class needs a public no-argument constructor; a missing setting or any
			// reflection failure gives null, so pushes still show without a handler.
			return name == null ? null : (Push) Class.forName(name).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			Log.e(TAG, "push handler " + name + " can't be made: " + e);
			return null;
		}
	}
}
