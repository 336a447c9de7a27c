/*
 * Robolectric tests of the checkin flow against the API stub. The stub starts once per class.
 * Before each test the login screen is filled in, so that Plan can read the first checkin, which
 * then opens in CheckinActivity. Helpers read the current question page, tick answers by their
 * text and list the shipped .tk result files. The tests cover paging, finishing with nothing
 * ticked, scoring to a stage and disagreeing with it, and check which activity starts next and
 * what was shipped.
 */
package nz.co.jaltetix.tika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;

import nz.co.jaltetix.tika.adapters.QuestionPagerAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckinActivityTest {

	/**
	 * The application context shares the app's files folder with the activities, so it sees the
	 * plan and every shipped file.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private CheckinActivity checkin;
	private ViewPager pager;

	@BeforeClass
	public static void startStub() throws Exception {
		StubApi.start();
	}

	@Before
	public void openTheCheckin() throws Exception {
		// The plan must be on file first, since getForcedCheckin reads it and gives null when
		// there is none.
		StubApi.login("aroha", "kiaora123");
		Intent intent = new Intent(context, CheckinActivity.class).putExtra("EXTRA_CHECKIN", new Plan().getForcedCheckin(context));
		// setup() takes the activity through create, start and resume, so its views and pages
		// exist before any test touches them.
		checkin = Robolectric.buildActivity(CheckinActivity.class, intent).setup().get();
		pager = (ViewPager) checkin.findViewById(R.id.viewpager);
	}

	private View page() {
		// Gets the fragment at the pager's current index from the adapter; that fragment's view
		// holds the question widgets.
		return ((QuestionPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	private void tick(String answer) {
		ViewGroup answers = (ViewGroup) page().findViewById(R.id.fragment_question_linear_checkbox_container);
		// Ticks every box whose text equals the answer exactly. An answer with no matching box
		// ticks nothing and raises no error.
		for (int i = 0; i < answers.getChildCount(); i++) {
			CheckBox box = (CheckBox) answers.getChildAt(i);
			if (box.getText().toString().equals(answer)) {
				box.setChecked(true);
			}
		}
	}

	/**
	 * Package-private and static so StrategiesActivityTest can count shipped results too. Only
	 * names ending in .tk count, which leaves out the plan file and photos.
	 */
	static File[] shipped(Context context) {
		return context.getFilesDir().listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".tk");
			}
		});
	}

	@Test
	public void questionsPageWithNextAndBack() {
		assertEquals("How are you feeling?", ((TextView) page().findViewById(R.id.fragment_question_text)).getText().toString());
		// The first page has no back button to show.
		assertEquals(View.GONE, page().findViewById(R.id.fragment_question_button_back).getVisibility());

		page().findViewById(R.id.fragment_question_button).performClick();
		// Next moves one page forward, and back on page 1 returns to page 0.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("What is around you?", ((TextView) page().findViewById(R.id.fragment_question_text)).getText().toString());

		page().findViewById(R.id.fragment_question_button_back).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void finishingWithNothingTickedShowsTheFeedbackAndShips() {
		// Jumps to the second page without ticking anything, so the checkin finishes with no
		// stage.
		pager.setCurrentItem(1);
		page().findViewById(R.id.fragment_question_button).performClick();

		Intent next = shadowOf(checkin).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
		// Exactly one .tk file must exist, so the result is shipped once.
		assertEquals(1, shipped(context).length);
		assertTrue(checkin.isFinishing());

		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
		// This text comes from the stub's plan and reaches FeedbackActivity through its
		// EXTRA_MESSAGE extra.
		assertEquals("All good today. Keep it up!", ((TextView) feedback.findViewById(R.id.feedback_activity_text)).getText().toString());
		feedback.findViewById(R.id.feedback_activity_button).performClick();
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void theHighestTickedScoreIsTheStageAndAgreeingOpensTheStrategies() {
		// Ticks answers on both pages. The test expects the highest score among them to pick the
		// stage shown as HIGH RISK.
		tick("On edge");
		page().findViewById(R.id.fragment_question_button).performClick();
		tick("Temptation");
		tick("Old places");
		page().findViewById(R.id.fragment_question_button).performClick();

		Intent next = shadowOf(checkin).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
		assertEquals("HIGH RISK", ((TextView) result.findViewById(R.id.result_activity_text)).getText().toString());
		assertEquals("You are at high risk right now.", ((TextView) result.findViewById(R.id.result_activity_feedback)).getText().toString());

		result.findViewById(R.id.result_activity_button_agree).performClick();
		Intent strategies = shadowOf(result).getNextStartedActivity();
		assertEquals(StrategiesActivity.class.getName(), strategies.getComponent().getClassName());
		// The checkin JSON must pass unchanged from the result screen to the strategies screen.
		assertEquals(next.getStringExtra("EXTRA_CHECKIN"), strategies.getStringExtra("EXTRA_CHECKIN"));
	}

	@Test
	public void disagreeingTheFirstTimeCommentsSoAndRepeatsTheCheckin() throws Exception {
		tick("On edge");
		// The answer ticked on the first page still counts after jumping ahead, so ticks must hold
		// across page changes.
		pager.setCurrentItem(1);
		page().findViewById(R.id.fragment_question_button).performClick();
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, shadowOf(checkin).getNextStartedActivity()).setup().get();
		result.findViewById(R.id.result_activity_button_disagree).performClick();

		Intent repeat = shadowOf(result).getNextStartedActivity();
		assertEquals(CheckinActivity.class.getName(), repeat.getComponent().getClassName());
		// Disagreeing opens the same checkin again, flagged as a repeat.
		assertTrue(repeat.getBooleanExtra("EXTRA_IS_REPEAT_CHECKIN", false));
		File[] shipped = shipped(context);
		assertEquals(1, shipped.length);
		// Reads the shipped JSON back from disk to check the comment inside its result object.
		assertEquals("Disagreed with the result", new JSONObject(new String(Files.readAllBytes(shipped[0].toPath()), "UTF-8")).getJSONObject("result").getString("comment"));
	}
}
