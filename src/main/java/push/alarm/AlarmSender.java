/*
 * Schedules daily repeating reminder alarms from a JSON config and cancels them. init reads
 * entries such as
 * {"open":1,"context":"text","repeat_cycle":"exclude_week","exclude_week":[1,7],"time":["12:00","20:30"]}
 * and calls send once per time. send gives each alarm the next request code (1, 2, 3 and so on)
 * and registers a broadcast to AlarmReceiver that repeats every 24 hours. cancel probes codes
 * upward from 1 until none matches. requestCodeList exists only in memory, so numbering starts
 * again at 1 in a new process.
 */
package push.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class AlarmSender {

	static final String ACTION_ALARM = "push.alarm";
	public static final String IntentContextKey = "Key_AlarmContext";
	public static final String IntentRepeatCycleKey = "Key_RepeatCycle";
	public static final String IntentExcludeWeekKey = "Key_ExcludeWeek";
	public static final String IntentExtKey = "Key_AlarmRequestCode";
	/**
	 * 86,400,000 ms, which is one day.
	 */
	public static final long PER_DAY_TIME = 24 * 60 * 60 * 1000;
	/**
	 * The only cycle the receiver handles specially; any other non-empty value simply repeats
	 * daily.
	 */
	public static final String repeat_cycle_value_exclude_week = "exclude_week";

	/**
	 * Returns the next moment at the given "HH:mm". For example, at 21:00 a value of "20:30" gives
	 * today 20:30, which has passed, so tomorrow 20:30 is returned.
	 */
	public static final long getNextAlarmTime(String timeValue) {
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

		// Formatting and parsing the date again drops the time of day, leaving today's midnight in
		// the default zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM--dd");
		String dateValue = sdf.format(new Date());
		try {
			Date d1 = sdf.parse(dateValue);
			c.setTimeInMillis(d1.getTime());
			sdf.applyPattern("HH:mm");
			Date d2 = sdf.parse(timeValue);
			c.set(Calendar.HOUR_OF_DAY, d2.getHours());
			c.set(Calendar.MINUTE, d2.getMinutes());
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		} catch (ParseException e) {
			// If parsing fails, the calendar keeps what was already set and is used as is.
			e.printStackTrace();
		}

		long nextTime = c.getTimeInMillis();
		// Only one day is added, so the result lies within the next 24 hours.
		if (nextTime < now) {
			nextTime += PER_DAY_TIME;
		}
		return nextTime;
	}

	/**
	 * Codes given out so far; its size sets the next code.
	 */
	static ArrayList<Integer> requestCodeList = new ArrayList<Integer>();

	public static final void init(Context context, String data) {

		if (data != null && !data.isEmpty()) {
			try {
				JSONArray dataArray = new JSONArray(data);
				for (int i = 0; i < dataArray.length(); i++) {

					JSONObject dataObj = (JSONObject) dataArray.get(i);
					if (dataObj != null && dataObj.has("open")
							&& (dataObj.getInt("open") == 1)) {
						String context_Value = dataObj.getString("context");
						String repeat_cycle_Value = dataObj
								.getString("repeat_cycle");
						if (context_Value != null && repeat_cycle_Value != null
								&& !context_Value.isEmpty()
								&& !repeat_cycle_Value.isEmpty()) {
							// Stays null when there is no list, so the intent carries no exclude
							// extra and the reminder shows every day.
							String exclude_week_value = null;
							if (AlarmSender.repeat_cycle_value_exclude_week
									.equals(repeat_cycle_Value)
									&& dataObj.has("exclude_week")) {
								JSONArray exclude_week_array = dataObj
										.getJSONArray("exclude_week");
								exclude_week_value = exclude_week_array
										.toString();
							}

							JSONArray timeArray = dataObj.getJSONArray("time");
							// One separate alarm is scheduled for each time value.
							for (int j = 0; j < timeArray.length(); j++) {
								String timeValue = timeArray.getString(j);
								if (timeValue != null && !timeValue.isEmpty()) {
									long nextTime = getNextAlarmTime(timeValue);
									send(context, nextTime, context_Value,
											repeat_cycle_Value,
											exclude_week_value);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				// A JSONException ends the whole loop, but alarms already scheduled for earlier
				// entries stay registered.
				e.printStackTrace();
				Log.i("alarm", "error: JSONException");
			}
		}
	}

	public static final void send(Context context, final long nextTime,
			final String contextValue, final String repeatCycleValue,
			final String exclude_week_value) {

		if (context != null) {
			// Codes must be distinct because extras do not count when PendingIntents are matched;
			// with a shared code, FLAG_UPDATE_CURRENT would let a later alarm overwrite an earlier
			// one.
			int requestCode = requestCodeList.size() + 1;
			requestCodeList.add(requestCode);
			PendingIntent sender = createIntent(context, requestCode,
					contextValue, repeatCycleValue, exclude_week_value);
			AlarmManager manager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// RTC does not wake the device; the alarm fires at nextTime and then once a day.
			manager.setRepeating(AlarmManager.RTC, nextTime,
					PER_DAY_TIME, sender);
		}
	}

	public static final void cancel(Context context) {
		if (context != null) {
			// FLAG_NO_CREATE only probes; the loop stops at the first missing code, so it relies
			// on codes being consecutive from 1. An intent without extras still matches, because
			// matching ignores extras.
			for (int requestIndex = 1; PendingIntent.getBroadcast(context, requestIndex,
					new Intent(context, AlarmReceiver.class).setAction(ACTION_ALARM),
					PendingIntent.FLAG_NO_CREATE) != null; requestIndex++) {
				PendingIntent sender = createIntent(context, requestIndex,
						null, null, null);
				AlarmManager manager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				manager.cancel(sender);
			}
			// Resets numbering so that the next send starts at 1 again.
			requestCodeList.clear();
		}
	}

	private static final PendingIntent createIntent(Context context,
			int requestIndex, String contextValue, String repeatCycleValue,
			String exclude_week_value) {
		Intent intent = new Intent(context, AlarmReceiver.class);

		if (contextValue != null && !contextValue.isEmpty()) {
			intent.putExtra(IntentContextKey, contextValue);
		}

		if (repeatCycleValue != null && !repeatCycleValue.isEmpty()) {
			intent.putExtra(IntentRepeatCycleKey, repeatCycleValue);
		}

		if (exclude_week_value != null && !exclude_week_value.isEmpty()) {
			intent.putExtra(IntentExcludeWeekKey, exclude_week_value);
		}
		intent.putExtra(IntentExtKey, String.valueOf(requestIndex));
		// The action is part of PendingIntent matching, so it must equal the probe intent in
		// cancel.
		intent.setAction(ACTION_ALARM);

		PendingIntent pIntent = PendingIntent.getBroadcast(context,
				requestIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pIntent;
	}
}
