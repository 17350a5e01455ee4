/*
 * Receives the alarm broadcasts scheduled by AlarmSender and decides whether to show the reminder.
 * For the exclude_week cycle, it checks today's weekday in GMT+8 against the excluded list and
 * stays silent on a match. In every other case it shows the carried text, or a default text.
 */
package push.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isShow = true;

		String repeatCycleValue = intent
				.getStringExtra(AlarmSender.IntentRepeatCycleKey);
		if (AlarmSender.repeat_cycle_value_exclude_week.equals(repeatCycleValue)) {
			String exclude_week_value = intent
					.getStringExtra(AlarmSender.IntentExcludeWeekKey);
			if (exclude_week_value != null) {
				Calendar c = Calendar.getInstance();
				c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so exclude_week [1,7]
				// silences weekends; both sides are compared as strings.
				String week_day = String.valueOf(c.get(Calendar.DAY_OF_WEEK));
				try {
					JSONArray dataArray = new JSONArray(exclude_week_value);
					for (int i = 0; i < dataArray.length(); i++) {
						String week_index = String.valueOf(dataArray.getInt(i));
						if (week_index.equals(week_day)) {
							isShow = false;
							break;
						}
					}
				} catch (JSONException e) {
					// Malformed JSON leaves isShow true, so the reminder still shows.
					e.printStackTrace();
				}
			}
		}

		if (isShow) {
			String contextValue = intent
					.getStringExtra(AlarmSender.IntentContextKey);
			if (contextValue == null) {
				// Used when the alarm carries no text extra.
				contextValue = "獵人 邀請您";
			}
			AlarmNotification.show(context, contextValue);
		}
	}

}
