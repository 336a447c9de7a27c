/*
 * Robolectric tests of the strategies screen against the API stub. Each test logs in, saves a
 * result with an empty strategy and opens StrategiesActivity on the plan's first checkin. Choosing
 * a strategy, either from the single list or with yes on a page, must ship that strategy and
 * schedule a follow-up checkin. Rejecting every strategy, or finishing with none chosen, must ship
 * a none-relevant comment, text a support person and send the same alert to the stub.
 */
package nz.co.jaltetix.tika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import nz.co.jaltetix.tika.adapters.StrategyPagerAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class StrategiesActivityTest {

	/**
	 * The comment, SMS text and alert message expected when no strategy is chosen.
	 */
	private static final String NONE_RELEVANT = "Aroha found none of the strategies relevant.";

	private final Context context = RuntimeEnvironment.getApplication();
	private StrategiesActivity strategies;
	private String checkin;

	@BeforeClass
	public static void startStub() throws Exception {
		StubApi.start();
	}

	@Before
	public void openTheStrategies() throws Exception {
		StubApi.login("aroha", "kiaora123");
		checkin = new Plan().getForcedCheckin(context);
		// Puts a result with an empty strategy on file before the activity opens.
		Result.save(context, "{\"result\":{\"strategy\":\"\"}}");
		Intent intent = new Intent(context, StrategiesActivity.class).putExtra("EXTRA_CHECKIN", checkin);
		strategies = Robolectric.buildActivity(StrategiesActivity.class, intent).setup().get();
	}

	private View page() {
		ManualViewPager pager = (ManualViewPager) strategies.findViewById(R.id.viewpager);
		return ((StrategyPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	private JSONObject shippedResult() throws Exception {
		File[] shipped = CheckinActivityTest.shipped(context);
		// Exactly one .tk file must be on file, so each test ships a single result.
		assertEquals(1, shipped.length);
		return new JSONObject(new String(Files.readAllBytes(shipped[0].toPath()), "UTF-8")).getJSONObject("result");
	}

	/* The follow up is scheduled after the repeat time, and opens the same checkin as a follow up */
	private void assertFollowupScheduled() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The delay is measured after the click, so a 30-minute repeat time leaves a little under
		// 30 minutes. The window from 29 to 30 minutes allows for the time the test itself took.
		long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(delay > 29 * 60000 && delay <= 30 * 60000);
		// Firing the alarm delivers its broadcast to AlarmReceiver, and idling the main looper
		// lets the receiver start the checkin.
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();

		// The receiver starts the checkin from a plain context, so the started intent is read from
		// the application's shadow rather than the activity's.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CheckinActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(checkin, opened.getStringExtra("EXTRA_CHECKIN"));
		assertTrue(opened.getBooleanExtra("EXTRA_IS_FOLLOWUP_CHECKIN", false));
	}

	private void assertNoneRelevantAlerted() throws Exception {
		assertEquals(NONE_RELEVANT, shippedResult().getString("comment"));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// getRandomSupportPerson picks at random, so a fixed number here holds only while the
		// stub's plan lists a single support person.
		assertEquals("0215550101", sms.getDestinationAddress());
		assertEquals(NONE_RELEVANT, sms.getText());
		// The alert reaches the stub from a background task, so the test waits for tasks before
		// reading what the stub kept.
		StubApi.waitForTasks();
		assertTrue(StubApi.received("aroha").contains("alert plan_id=1 recipient=0215550101 message=" + NONE_RELEVANT));
		assertTrue(strategies.isFinishing());
	}

	@Test
	public void aStrategyChosenOnTheListIsShippedAndAFollowupScheduled() throws Exception {
		RadioGroup group = (RadioGroup) strategies.findViewById(R.id.strategy_single_radio_group);
		// Child 1 is the second radio button, and the test expects its strategy to be Go for a
		// walk.
		group.getChildAt(1).performClick();
		strategies.findViewById(R.id.strategy_single_button).performClick();

		assertEquals("Go for a walk", shippedResult().getString("strategy"));
		assertTrue(strategies.isFinishing());
		assertFollowupScheduled();
	}

	@Test
	public void yesOnAStrategysPageIsShippedAndAFollowupScheduled() throws Exception {
		// Yes on the first page ships that page's strategy.
		page().findViewById(R.id.fragment_strategy_button_yes).performClick();

		assertEquals("Call a friend", shippedResult().getString("strategy"));
		assertTrue(strategies.isFinishing());
		assertFollowupScheduled();
	}

	@Test
	public void noOnEveryPageAlertsThatNoStrategyWasSelected() throws Exception {
		page().findViewById(R.id.fragment_strategy_button_no).performClick();
		// No on the first page only moves on. The screen finishes after no on the second page, the
		// last.
		assertFalse(strategies.isFinishing());
		page().findViewById(R.id.fragment_strategy_button_no).performClick();
		assertNoneRelevantAlerted();
	}

	@Test
	public void finishingWithNoneChosenAlertsThatNoStrategyWasSelected() throws Exception {
		strategies.findViewById(R.id.strategy_single_button).performClick();
		assertNoneRelevantAlerted();
	}

	@Test
	public void aPlanWithoutStrategiesCanStillBeFinished() throws Exception {
		JSONObject plan = new Plan().getPlan(context);
		// Rewrites plan.tka without strategies, then rebuilds the activity from the same intent so
		// it reads the changed plan.
		plan.remove("strategies");
		FileOutputStream out = context.openFileOutput(Plan.PLAN_FILENAME, Context.MODE_PRIVATE);
		out.write(plan.toString().getBytes("UTF-8"));
		out.close();
		strategies = Robolectric.buildActivity(StrategiesActivity.class, strategies.getIntent()).setup().get();

		strategies.findViewById(R.id.strategy_single_button).performClick();
		assertNoneRelevantAlerted();
	}
}
