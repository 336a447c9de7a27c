/*
 * Screen that shows the message passed in the EXTRA_MESSAGE extra, in the light Open Sans face,
 * and closes itself when its button is tapped.
 */
package nz.co.jaltetix.tika;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nz.co.jaltetix.tika.fonts.OpenSans;

/**
 * Shows the plan's feedback when a checkin found no stage.
 */
public class FeedbackActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		TextView text = (TextView) findViewById(R.id.feedback_activity_text);
		text.setText(getIntent().getStringExtra("EXTRA_MESSAGE"));
		text.setTypeface(OpenSans.getInstance(this).OpenSansLight());
		
		Button button = (Button) findViewById(R.id.feedback_activity_button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing returns to whatever screen lies below in the back stack, and the
				// checkin test expects isFinishing to be true afterwards.
				finish();
			}
		});
	}
}
