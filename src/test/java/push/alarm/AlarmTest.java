/*
 * Robolectric tests of AlarmSender's scheduled notifications, run with the default time zone set
 * to GMT+8 and restored after each test. init takes a JSON array of entries with open, context,
 * repeat_cycle, time and an optional exclude_week. The tests read the alarms from the shadow
 * AlarmManager, fire the first one's PendingIntent and inspect the notifications posted. next
 * computes the trigger times the tests expect, in GMT+8.
 */
package push.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest
{
	private static final TimeZone GMT8 = TimeZone.getTimeZone("GMT+8:00");
	/**
	 * This is read when the instance is built, before startInGmt8 changes the zone, so
	 * cancelAlarms can restore it; JUnit makes a new instance for each test.
	 */
	private final TimeZone deviceZone = TimeZone.getDefault();
	private AppActivity activity;

	@Before
	public void startInGmt8()
	{
		TimeZone.setDefault(GMT8);
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	@After
	public void cancelAlarms()
	{
		AlarmSender.cancel(activity);
		TimeZone.setDefault(deviceZone);
	}

	@Test
	public void initSchedulesDailyAlarmsForOpenEntriesAndCancelRemovesThem()
	{
		// The open 1 entry should schedule one daily alarm for each time, 00:00 and 23:59, and the
		// open 0 entry none, so the expected count is 2.
		AlarmSender.init(activity, "[{\"open\":1,\"context\":\"hi\",\"repeat_cycle\":\"day\",\"time\":[\"00:00\",\"23:59\"]},"
				+ "{\"open\":0,\"context\":\"off\",\"repeat_cycle\":\"day\",\"time\":[\"12:00\"]}]");
		List<Long> times = new ArrayList<Long>();
		for (ScheduledAlarm alarm : alarms())
		{
			// The interval expected is AlarmManager.INTERVAL_DAY, which is 86,400,000 ms.
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
			times.add(alarm.triggerAtTime);
		}
		// For example, at 10:00 GMT+8 midnight has passed, so 00:00 is expected tomorrow, while
		// 23:59 is still today.
		assertTrue(times.contains(next(0, 0)));
		assertTrue(times.contains(next(23, 59)));
		assertEquals(2, times.size());

		AlarmSender.requestCodeList.clear(); // a fresh process
		// With requestCodeList emptied, cancel is still expected to remove the alarms, and init
		// with text that is not JSON should then schedule nothing.
		AlarmSender.cancel(activity);
		AlarmSender.init(activity, "not json");
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void firedAlarmShowsNotificationThatOpensTheGame() throws Exception
	{
		AlarmSender.init(activity, "[{\"open\":1,\"context\":\"hi\",\"repeat_cycle\":\"day\",\"time\":[\"12:00\"]}]");
		fire();
		Notification note = notifications().get(0);
		assertEquals("獵人", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("hi", note.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification is expected to open AppActivity.
		assertEquals(AppActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

		// AlarmNotification.cancel is expected to remove every posted notification.
		AlarmNotification.cancel(activity);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void excludedWeekdayShowsNothing() throws Exception
	{
		// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so today's number goes into
		// exclude_week and firing today should show nothing.
		int today = Calendar.getInstance(GMT8).get(Calendar.DAY_OF_WEEK);
		AlarmSender.init(activity, "[{\"open\":1,\"context\":\"hi\",\"repeat_cycle\":\"exclude_week\",\"exclude_week\":[" + today + "],\"time\":[\"12:00\"]}]");
		fire();
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void alarmWithoutTextShowsDefault() throws Exception
	{
		// Called directly with null text, send is expected to fall back to a default text.
		AlarmSender.send(activity, next(12, 0), null, null, null);
		fire();
		assertEquals("獵人 邀請您", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	private List<ScheduledAlarm> alarms()
	{
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private void fire() throws Exception
	{
		// Sends the first scheduled alarm's PendingIntent as if it had fired; idling then delivers
		// it on the main looper.
		alarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications()
	{
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	// The next hour:minute in GMT+8, today if still ahead, else tomorrow.
	private static long next(int hour, int minute)
	{
		Calendar c = Calendar.getInstance(GMT8);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// For example, at 13:00, next(12, 0) is first 12:00 today, which has passed, so one day is
		// added. At exactly 12:00:00.000 the time stays today.
		if (c.getTimeInMillis() < System.currentTimeMillis())
			c.add(Calendar.DATE, 1);
		return c.getTimeInMillis();
	}
}
