/*
 * Handles two kinds of alarm broadcast, both of which it builds itself. A checkin alarm carries
 * the checkin JSON and a follow-up flag; the receiver then opens CheckinActivity and arms a single
 * timeout alarm 30 minutes later. The timeout alarm is told apart by its action, and when it fires
 * it sends the ignored-checkin alert. clearTimeout cancels that alarm, so a checkin completed in
 * time never alerts.
 */
package nz.co.jaltetix.tika.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nz.co.jaltetix.tika.Alerts;
import nz.co.jaltetix.tika.CheckinActivity;

/**
 * Opens a checkin when its alarm goes off, and alerts a support person
 * when the checkin is still not completed after a timeout.
 */
public class AlarmReceiver extends BroadcastReceiver {

	/* Action of the alarm that goes off when a checkin is ignored */
	public static final String ALARM_RECEIVER_CHECKIN_TIMEOUT = "nz.co.jaltetix.tika.ALARM_RECEIVER_CHECKIN_TIMEOUT";
	
	/* How long a checkin may wait to be completed */
	public static final long CHECKIN_TIMEOUT_MILLIS = 30 * 60 * 1000L;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ALARM_RECEIVER_CHECKIN_TIMEOUT.equals(intent.getAction())) {
			Alerts.sendAlert(context, Alerts.CHECKIN_IGNORED);
		} else {
			Intent checkin = new Intent(context, CheckinActivity.class);
			// A receiver has no task of its own, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			checkin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			checkin.putExtra("EXTRA_CHECKIN", intent.getStringExtra("EXTRA_CHECKIN"));
			checkin.putExtra("EXTRA_IS_FOLLOWUP_CHECKIN", intent.getBooleanExtra("EXTRA_IS_FOLLOWUP_CHECKIN", false));
			context.startActivity(checkin);
			
			// Start the timeout, CheckinActivity clears it once completed
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// timeout() always builds the same PendingIntent. If a second checkin opens before the
			// first times out, the one timeout moves to 30 minutes after the newer checkin.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECKIN_TIMEOUT_MILLIS, timeout(context));
		}
	}
	
	/*
	 * Cancel the timeout of the current checkin
	 */
	public static void clearTimeout(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(timeout(context));
	}
	
	/*
	 * The alarm that opens the given checkin, one for each request code
	 */
	public static PendingIntent checkinAlarm(Context context, String checkin, boolean isFollowup, int requestCode) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("EXTRA_CHECKIN", checkin);
		intent.putExtra("EXTRA_IS_FOLLOWUP_CHECKIN", isFollowup);
		// Intents that differ only in their extras match each other, so the request code is what
		// keeps each checkin's alarm separate. FLAG_UPDATE_CURRENT puts the newest extras on an
		// existing alarm.
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Always uses request code 0 with a fixed action, so setting and cancelling act on the same
	 * alarm. The action keeps it apart from the manual checkin alarm, which also uses code 0.
	 */
	private static PendingIntent timeout(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(ALARM_RECEIVER_CHECKIN_TIMEOUT);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
