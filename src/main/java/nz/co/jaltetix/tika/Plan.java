/*
 * Reads the downloaded plan, a JSON object kept in the app-private file plan.tka, and answers
 * lookups against it. Every getter rereads and reparses the whole file, so callers always see the
 * plan as last saved. A missing or unreadable file yields an empty object, and the getters then
 * fall back to 0, an empty string or null. setCheckinManually hands a checkin to AlarmReceiver on
 * request code 0.
 */
package nz.co.jaltetix.tika;

import android.app.AlarmManager;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

import nz.co.jaltetix.tika.receivers.AlarmReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the person's plan, as DownloadPlanTask saved it to the app-private file plan.tka.
 */
public class Plan {

	/* Name of the file that holds the downloaded plan */
	public static final String PLAN_FILENAME = "plan.tka";

	/*
	 * The whole plan, or an empty object while there is no plan
	 */
	public JSONObject getPlan(Context context) {
		try {
			FileInputStream input = context.openFileInput(PLAN_FILENAME);
			
			// Read the file and get the json string from it
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();
			return new JSONObject(new String(buffer, "UTF-8"));
		} catch (FileNotFoundException e) {
			// No plan downloaded yet
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	public int getPlanId(Context context) {
		// optInt gives 0 when the plan has no id or when there is no plan.
		return getPlan(context).optInt("id");
	}

	/*
	 * The checkin that "Check In Now" starts, as json, or null when the plan has none
	 */
	public String getForcedCheckin(Context context) {
		JSONArray checkins = getPlan(context).optJSONArray("checkins");
		if (checkins == null || checkins.length() == 0) {
			return null;
		}
		// The forced checkin is always the first one in the list.
		return checkins.optJSONObject(0).toString();
	}

	public String getAlertMessage(Context context, int code) {
		return getMessage(context, "alerts", code);
	}

	public String getFeedbackMessage(Context context, int code) {
		return getMessage(context, "feedbacks", code);
	}

	/*
	 * The message of the given code in one of the plan's lists, or "" when it has none
	 */
	private String getMessage(Context context, String list, int code) {
		JSONArray messages = getPlan(context).optJSONArray(list);
		// The null check in the loop condition ends the loop at once when the list is missing,
		// which leads to the empty string.
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject message = messages.optJSONObject(i);
			// The first match wins. If two entries share a code, the earlier entry's message is
			// used.
			if (message.optInt("code") == code) {
				return message.optString("message");
			}
		}
		return "";
	}

	/*
	 * The mobile number of one of the support people, picked at random
	 */
	public String getRandomSupportPerson(Context context) {
		JSONArray people = getPlan(context).optJSONArray("support_people");
		if (people == null || people.length() == 0) {
			return null;
		}
		// nextInt(length) gives an index from 0 to length minus 1, so with three people each is
		// picked one time in three. A person with no mobile gives the empty string.
		return people.optJSONObject(new Random().nextInt(people.length())).optString("mobile");
	}

	/*
	 * Minutes until a follow up checkin
	 */
	public int getCheckinRepeatTime(Context context) {
		// Gives 0 when the plan sets no repeat time.
		return getPlan(context).optInt("checkin_repeat_time");
	}

	/*
	 * Schedule the given checkin to open at the given time
	 */
	public void setCheckinManually(Context context, String checkin, long triggerAtMillis, boolean isFollowup) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 belongs to this alarm. FLAG_UPDATE_CURRENT replaces the extras of an
		// earlier call, and set replaces its time, so at most one manual checkin is pending.
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, AlarmReceiver.checkinAlarm(context, checkin, isFollowup, 0));
	}
}
