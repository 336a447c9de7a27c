/*
 * Robolectric tests of how the app starts and how its menu behaves. WelcomeActivity sends a user
 * with no login to LoginActivity. A good login saves the plan and encrypted credentials and leads
 * to TikaService being started, while a bad one stays put. The tests check this through the
 * preference file that the app and the tests share and through the plan file in the files folder.
 */
package nz.co.jaltetix.tika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import nz.co.jaltetix.tika.service.TikaService;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startStub() throws Exception {
		StubApi.start();
	}

	private SharedPreferences preferences() {
		// The same preference file the app writes, opened by the key in
		// R.string.preference_file_key.
		return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
	}

	private static String startedActivity(Activity activity) {
		// Throws a NullPointerException if the activity started nothing.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void nobodyLoggedInOpensTheLoginScreen() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		// Built from the very intent Welcome sent, so it opens as the app would open it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_activity_edit_username).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_activity_edit_password).getVisibility());
		assertEquals("Go", ((Button) login.findViewById(R.id.login_activity_button_go)).getText().toString());
	}

	@Test
	public void loginSavesThePlanAndTheCredentialsEncryptedThenStartsTheService() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Kept so the login's result can be handed back to this activity further on.
		Intent loginIntent = shadowOf(welcome).getNextStartedActivity();

		LoginActivity login = StubApi.login("aroha", "kiaora123");
		assertTrue(login.isFinishing());
		assertEquals(1, new Plan().getPlanId(context));
		String stored = preferences().getAll().toString();
		// Neither the user name nor the password may appear in plain text anywhere in the stored
		// preferences.
		assertFalse(stored, stored.contains("aroha") || stored.contains("kiaora123"));
		assertEquals("kiaora123", Encryption.Decrypt(preferences().getString("password", "")));

		// Passes the login's result code back to Welcome as its activity result, which must start
		// the service.
		shadowOf(welcome).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		assertEquals(TikaService.class.getName(), shadowOf(welcome).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aWrongPasswordShowsTheFailureAndStaysOnLogin() throws Exception {
		LoginActivity login = StubApi.login("aroha", "wrong");
		assertFalse(login.isFinishing());
		TextView message = (TextView) login.findViewById(R.id.login_activity_text_message);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals("Unauthorized", message.getText().toString());
		assertFalse(new File(context.getFilesDir(), Plan.PLAN_FILENAME).exists());
		// The default is false, so this passes whether the flag is unset or set to false.
		assertFalse(preferences().getBoolean("isAuthenticated", false));
	}

	@Test
	public void checkInNowOpensThePlansCheckin() throws Exception {
		StubApi.login("aroha", "kiaora123");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Pops whatever Welcome started while being set up, so the next read gets what the click
		// started.
		shadowOf(welcome).getNextStartedActivity();
		welcome.findViewById(R.id.welcome_activity_checkin_now_button).performClick();

		Intent checkin = shadowOf(welcome).getNextStartedActivity();
		assertEquals(CheckinActivity.class.getName(), checkin.getComponent().getClassName());
		assertEquals(7, new JSONObject(checkin.getStringExtra("EXTRA_CHECKIN")).getInt("id"));
	}

	@Test
	public void checkInNowWithNoCheckinsSaysSo() throws Exception {
		// The test relies on this user's plan holding no check-ins.
		StubApi.login("mere", "haere456");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.welcome_activity_checkin_now_button).performClick();
		assertEquals("There are no Checkins setup", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updatePlanDownloadsThePlanAgainAndRestartsTheService() throws Exception {
		StubApi.login("aroha", "kiaora123");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Pops the start made during setup, so the later read sees the restart after the update.
		shadowOf(welcome).getNextStartedService();
		// Deleting the plan file proves the later plan id came from a fresh download; the assert
		// also shows the file existed.
		assertTrue(new File(context.getFilesDir(), Plan.PLAN_FILENAME).delete());

		shadowOf(welcome).clickMenuItem(R.id.update_plan);
		StubApi.waitForTasks();
		assertEquals(1, new Plan().getPlanId(context));
		// The service must be stopped before it is started again.
		assertEquals(TikaService.class.getName(), shadowOf(welcome).getNextStoppedService().getComponent().getClassName());
		assertEquals(TikaService.class.getName(), shadowOf(welcome).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void logoutClearsTheLoginAndShowsLoginAgain() throws Exception {
		StubApi.login("aroha", "kiaora123");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(welcome).clickMenuItem(R.id.logout);
		// Logout leaves no preference behind at all, not just the login flag.
		assertTrue(preferences().getAll().isEmpty());
		assertTrue(welcome.isFinishing());

		Intent next = shadowOf(welcome).getNextStartedActivity();
		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		// The intent Welcome started on logout, once opened, must lead back to login because no
		// one is logged in now.
		assertEquals(LoginActivity.class.getName(), startedActivity(again));
	}
}
