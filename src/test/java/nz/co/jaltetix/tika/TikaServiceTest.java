/*
 * Robolectric tests that follow a check-in from its alarm through TikaService, Plan, Result and
 * the receivers. They check what reaches the API, as StubApi.received reports it for a user. The
 * shadowed AlarmManager lets a test read and fire scheduled alarms at once instead of waiting. The
 * helper fire turns an alarm into the activity it opened, and alarms(action) picks out alarms by
 * their intent's action. Most tests log in "aroha" first, and the asserts expect that user's plan
 * to have plan id 1, check-in 7 at 09:00 and 20:00, and one support recipient.
 */
package nz.co.jaltetix.tika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nz.co.jaltetix.tika.receivers.AlarmReceiver;
import nz.co.jaltetix.tika.service.TikaService;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TikaServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A shadow of the application's own AlarmManager, so it sees every alarm the code under test
	 * sets or cancels.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	/**
	 * Runs once, before any test in the class, because every test logs in or reads through
	 * StubApi.
	 */
	@BeforeClass
	public static void startStub() throws Exception {
		StubApi.start();
	}

	private Intent fire(ScheduledAlarm alarm) {
		// fireAlarm only sends the alarm's PendingIntent. The receiver runs on the main looper, so
		// the looper must be idled before anything it started can be read.
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		// Receivers start activities from the application, so the started activity is read there
		// and not from an activity. This gives null if nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private List<ScheduledAlarm> alarms(String action) {
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Matches on the action of the Intent saved inside each alarm's PendingIntent, keeping
			// the order the shadow lists them in.
			if (action.equals(String.valueOf(shadowOf(alarm.operation).getSavedIntent().getAction()))) {
				found.add(alarm);
			}
		}
		return found;
	}

	/* A checkin alarm as Plan schedules it, gone off */
	private Intent checkinAlarmGoesOff() throws Exception {
		StubApi.login("aroha", "kiaora123");
		new Plan().setCheckinManually(context, new Plan().getForcedCheckin(context), System.currentTimeMillis(), false);
		// peekNextScheduledAlarm takes whichever alarm triggers first; the next assert shows that
		// it was the check-in just set.
		Intent opened = fire(alarms.peekNextScheduledAlarm());
		assertEquals(CheckinActivity.class.getName(), opened.getComponent().getClassName());
		// Opening a check-in must also arm exactly one timeout, which the two tests that use this
		// helper then fire or expect to be cleared.
		assertEquals(1, alarms(AlarmReceiver.ALARM_RECEIVER_CHECKIN_TIMEOUT).size());
		return opened;
	}

	@Test
	public void aFinishedCheckinAndItsPhotoReachTheApiAndLeaveTheApp() throws Exception {
		StubApi.login("aroha", "kiaora123");
		Robolectric.buildService(TikaService.class).create();
		Intent intent = new Intent(context, CheckinActivity.class).putExtra("EXTRA_CHECKIN", new Plan().getForcedCheckin(context));
		CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class, intent).setup().get();

		Intent camera = shadowOf(checkin).getNextStartedActivity();
		// A 4 by 4 bitmap under "data" is enough to stand for the camera's result.
		Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		shadowOf(checkin).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		StubApi.waitForTasks();
		// Completion is called only after the photo's tasks have settled, and is waited on again,
		// so both uploads are finished before the asserts.
		checkin.checkinCompleted();
		StubApi.waitForTasks();

		// No .tk or .png file may be left in the files folder once both have been sent.
		assertEquals(0, context.getFilesDir().list((dir, name) -> name.endsWith(".tk") || name.endsWith(".png")).length);
		String received = StubApi.received("aroha");
		assertTrue(received, received.contains("\"checkin_id\":7"));
		// Pulls the photo_uri value out of the received text; (?s) lets .* cross newlines. With no
		// match the whole text comes back, and the length check then fails.
		String uuid = received.replaceAll("(?s).*\"photo_uri\":\"([^\"]+)\".*", "$1");
		// 36 is the length of a UUID in its usual hyphenated text form.
		assertEquals(36, uuid.length());
		assertTrue(received, received.contains(uuid + ".png\n"));
	}

	@Test
	public void aFailedUploadKeepsTheResultForTheNextShip() throws Exception {
		Robolectric.buildService(TikaService.class).create();
		Result.save(context, "{\"result\":{\"checkin_id\":99}}");
		// No one is logged in yet, so this upload fails and the result must stay on disk.
		Result.ship(context);
		StubApi.waitForTasks();
		assertEquals(1, CheckinActivityTest.shipped(context).length);

		StubApi.login("aroha", "kiaora123");
		// Only the broadcast is sent, with no new ship call, and it must send the kept result now
		// that a login exists.
		context.sendBroadcast(new Intent(Result.RESULT_SHIP_BROADCAST));
		StubApi.waitForTasks();
		assertEquals(0, CheckinActivityTest.shipped(context).length);
		assertTrue(StubApi.received("aroha").contains("\"checkin_id\":99"));
	}

	@Test
	public void theServiceOpensEachCheckinDailyAtItsTimeUntilStopped() throws Exception {
		StubApi.login("aroha", "kiaora123");
		ServiceController<TikaService> service = Robolectric.buildService(TikaService.class).create();

		List<ScheduledAlarm> daily = alarms.getScheduledAlarms();
		assertEquals(2, daily.size());
		List<Integer> hours = new ArrayList<Integer>();
		for (ScheduledAlarm alarm : daily) {
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
			// Each first trigger lies after now and within a day, so a time already past today
			// falls on tomorrow.
			assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() && alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(alarm.getTriggerAtMs());
			// Encodes the time as hours times 100 plus minutes, so 09:00 gives 900 and 20:00 gives
			// 2000.
			hours.add(time.get(Calendar.HOUR_OF_DAY) * 100 + time.get(Calendar.MINUTE));
		}
		assertTrue(hours.toString(), hours.contains(900) && hours.contains(2000));

		// hours was filled in the same order as daily, so its index picks the 09:00 alarm.
		Intent opened = fire(daily.get(hours.indexOf(900)));
		assertEquals(7, new JSONObject(opened.getStringExtra("EXTRA_CHECKIN")).getInt("id"));
		// The default is true, so a missing extra fails the assert instead of passing it.
		assertFalse(opened.getBooleanExtra("EXTRA_IS_FOLLOWUP_CHECKIN", true));

		service.destroy();
		// After destroy, the only alarms left are timeouts, so both daily alarms were cancelled.
		assertEquals(alarms(AlarmReceiver.ALARM_RECEIVER_CHECKIN_TIMEOUT), alarms.getScheduledAlarms());
		Result.save(context, "{\"result\":{}}");
		// Aroha is still logged in, yet with the service gone this ship leaves the result unsent.
		Result.ship(context);
		StubApi.waitForTasks();
		assertEquals(1, CheckinActivityTest.shipped(context).length);
	}

	@Test
	public void anIgnoredCheckinTextsASupportPersonAndLogsTheAlert() throws Exception {
		checkinAlarmGoesOff();
		// Fires the timeout without answering the check-in that the helper opened.
		fire(alarms(AlarmReceiver.ALARM_RECEIVER_CHECKIN_TIMEOUT).get(0));

		assertEquals("Aroha has not answered a check-in.", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		StubApi.waitForTasks();
		assertTrue(StubApi.received("aroha").contains("alert plan_id=1 recipient=0215550101 message=Aroha has not answered a check-in."));
	}

	@Test
	public void aCompletedCheckinClearsItsTimeout() throws Exception {
		Intent opened = checkinAlarmGoesOff();
		Robolectric.buildActivity(CheckinActivity.class, opened).setup().get().checkinCompleted();
		assertEquals(0, alarms(AlarmReceiver.ALARM_RECEIVER_CHECKIN_TIMEOUT).size());
	}
}
