/*
 * A manual walkthrough rather than an assertion test. It opens WelcomeActivity, then follows each
 * activity that the previous screen started, printing the visible text of every screen. The loop
 * stops at the first screen that starts nothing else.
 */
package nz.co.jaltetix.tika;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: opens WelcomeActivity as the launcher would, on Robolectric's phone,
 * and prints what each screen that opens shows. Not one of the tests: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("API: " + Server.SERVER_ADDRESS);
		// ACTION_MAIN matches the intent the launcher uses to open the app.
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		while (screen != null) {
			System.out.println("== " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
			Intent next = shadowOf(screen).getNextStartedActivity();
			// Builds the next screen from the started intent itself, so its extras reach the new
			// activity the way they would on a device.
			screen = next == null ? null : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void print(View view) {
		// A hidden or gone view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Buttons and edit texts are TextViews, so they print here as well. An empty one
			// prints its hint in brackets, so empty fields still show what they ask for.
			System.out.println(view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
