/*
 * Posts the single local reminder notification, which opens the game's launcher activity when
 * tapped. show builds it with the app name as title and the given text, then replaces any earlier
 * reminder because every notification uses the same id. create changes the built notification's
 * fields directly, and the tap intent imitates a launch from the app icon.
 */
package push.alarm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.removeThought_0818.R;

import org.cocos2dx.lua.AppActivity;

@SuppressLint("NewApi")
public class AlarmNotification {

	/**
	 * One shared id, so at most one reminder is visible at a time.
	 */
	private static final int ALARM_NOTIFY_ID = 1;

	public static final void show(Context context, String contextValue) {
		if (context != null) {

			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification note = create(context, contextValue);
			// Cancelling first removes the earlier reminder, so the new one is posted again
			// instead of updated in place.
			manager.cancel(ALARM_NOTIFY_ID);
			manager.notify(ALARM_NOTIFY_ID, note);
		}
	}

	public static final void cancel(Context context) {
		if (context != null) {
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(ALARM_NOTIFY_ID);
		}
	}

	private static final Notification create(Context context, String contextValue) {
		CharSequence contentTitle = context.getString(R.string.app_name);
		PendingIntent contentIntent = createPendingIntent(context);

		Notification note = new Notification.Builder(context)
				.setContentTitle(contentTitle).setContentText(contextValue)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(contentIntent).setDefaults(Notification.DEFAULT_ALL).build();

		// Assigned after build(), these overwrite what the builder set: DEFAULT_ALL is narrowed to
		// sound and lights, and auto cancel removes the notification when it is tapped.
		note.flags = Notification.FLAG_SHOW_LIGHTS
				| Notification.FLAG_AUTO_CANCEL;

		note.defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_LIGHTS;
		note.ledARGB = Color.GREEN;
		note.ledOnMS = 5000; // Light On 5 seconds.
		note.flags |= Notification.FLAG_SHOW_LIGHTS;

		return note;
	}

	private static final PendingIntent createPendingIntent(Context context) {
		Intent intent = createIntent(context);
		// Request code 0 and flags 0 give every call the same PendingIntent for this launch
		// intent.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
				0);

		return pIntent;
	}

	private static final Intent createIntent(Context context) {
		ComponentName component = new ComponentName(context.getPackageName(),
				AppActivity.class.getName());

		// NEW_TASK is needed because the receiver starts the activity from a non-activity context.
		int flag = Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;

		// MAIN plus LAUNCHER matches an icon launch, so an existing game task is brought forward.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(component);
		intent.setFlags(flag);

		return intent;
	}
}
