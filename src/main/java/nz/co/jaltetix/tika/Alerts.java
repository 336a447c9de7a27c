/*
 * Raises an alert for a numeric reason code. sendAlert asks Plan for the message text and a
 * support person's number, sends that text by SMS, then passes the same number and text to
 * sendAlertToAPI. sendAlertToAPI reads the stored username and password, which LoginActivity
 * writes after a successful login, and starts an AlertAPITask with them. reasonForCode only turns
 * a code into text for the log.
 */
package nz.co.jaltetix.tika;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.util.Log;

import nz.co.jaltetix.tika.tasks.AlertAPITask;

public class Alerts {

	/**
	 * Reason codes start at 10000, apart from the 20000 range used by Feedbacks, and select the
	 * message through Plan.getAlertMessage.
	 */
	public final static int CHECKIN_IGNORED = 10000;
	public final static int DISAGREED_WITH_2_REPEAT_CHECKINS = 10001;
	public final static int FOLLOWED_UP_STILL_AT_STAGE = 10002;
	public final static int NO_STRATEGY_SELECTED = 10003;

	/*
	 * Sends a text message to a random support person's 
	 * phone and also logs the alert to the Tika server.
	 */
	public static void sendAlert(Context context, int reason) {
		Log.d("Alerts.sendAlert", reasonForCode(reason));

		Plan plan = new Plan();
		
		// Get all the stuff we use for sending alerts
		String words = plan.getAlertMessage(context, reason);
		String mobile  = plan.getRandomSupportPerson(context);
		
		// Send the text message
		SmsManager smsManager = SmsManager.getDefault();
		// No sent or delivery intents are passed, so the outcome of the SMS is not observed here.
		smsManager.sendTextMessage(mobile, null, words, null, null);
		
		// Send the alert to Tika's API
		sendAlertToAPI(context, plan.getPlanId(context), mobile, words);
	}

	public static void sendAlertToAPI(Context context, int plan_id, String recipient, String message) {
		SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		String username = Encryption.Decrypt(sharedPref.getString("username", ""));
		String password = Encryption.Decrypt(sharedPref.getString("password", ""));
		
		AlertAPITask alertApiTask = new AlertAPITask();
		// The task receives, in this order: username, password, plan id as text, recipient number
		// and message.
		alertApiTask.execute(new String[]{username, password, Integer.toString(plan_id), recipient, message});
	}
	
	public static String reasonForCode(int reason) {
		String result = "UNKNOWN REASON";
		switch (reason) {
		case CHECKIN_IGNORED:
			result = "CHECKIN IGNORED";
			break;
			
		case DISAGREED_WITH_2_REPEAT_CHECKINS:
			result = "DISAGREED WITH 2 REPEAT CHECKINS";
			break;	
		
		case FOLLOWED_UP_STILL_AT_STAGE:
			result = "FOLLOWED UP STILL AT STAGE";
			break;
			
		case NO_STRATEGY_SELECTED:
			result = "NO STRATEGY SELECTED";
			break;
		}
		return result;
	}
}
