/*
 * Shows the stage and feedback message computed by CheckinActivity and reacts to Agree or
 * Disagree. The EXTRA_* flags choose the path. A first-time agree opens strategies. A first
 * disagree records a comment and reruns the same checkin as a repeat. A repeat disagree, or either
 * answer on a follow-up, records an alert comment, ships the result and sends an alert. Every
 * click closes the activity.
 */
package nz.co.jaltetix.tika;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nz.co.jaltetix.tika.fonts.OpenSans;

public class ResultActivity extends Activity implements View.OnClickListener {

	/**
	 * Shows a result based on a calculated internal stage value.
	 * Allows feedback from user.
	 */
	private int _stage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_result);
		
		// A missing stage gives STAGE_UNKNOWN, which onClick treats like no stage.
		_stage = getIntent().getIntExtra("EXTRA_STAGE", Stage.STAGE_UNKNOWN);

		TextView text = (TextView) findViewById(R.id.result_activity_text);
		text.setText(Stage.getStageAsWords(_stage));
		text.setTypeface(OpenSans.getInstance(this).OpenSansLightItalic());

		String message = getIntent().getStringExtra("EXTRA_MESSAGE");

		TextView feedback = (TextView) findViewById(R.id.result_activity_feedback);
		feedback.setText(message);
		feedback.setTypeface(OpenSans.getInstance(this).OpenSansLight());
		
		Button button_agree = (Button) findViewById(R.id.result_activity_button_agree);
		button_agree.setOnClickListener(this);
		
		Button button_disagree = (Button) findViewById(R.id.result_activity_button_disagree);
		button_disagree.setOnClickListener(this);
	}

	public void onClick(View view) {
		boolean view_agree = view.getId() == R.id.result_activity_button_agree;
		boolean view_disagree = view.getId() == R.id.result_activity_button_disagree;
		boolean isFollowUp = getIntent().getBooleanExtra("EXTRA_IS_FOLLOWUP_CHECKIN", false);
		boolean isRepeat = getIntent().getBooleanExtra("EXTRA_IS_REPEAT_CHECKIN", false);
		Plan plan = new Plan();
		
		// Only stages above STAGE_NONE lead anywhere; STAGE_NONE and STAGE_UNKNOWN just close.
		if (_stage > 0) {
			// This path neither updates nor ships the result.
			if (!isFollowUp && view_agree) { // AGREE BUT NOT ON A FOLLOW UP CHECK
				Log.d("ResultActivity.onClick", "AGREE, NOT FOLLOWUP");

				// Show strategies to help with stage
				Intent intent = new Intent(this, StrategiesActivity.class);
				intent.putExtra("EXTRA_CHECKIN", getIntent().getStringExtra("EXTRA_CHECKIN"));
				startActivity(intent);
			} else if (!isFollowUp && view_disagree) { // DISAGREE AND NOT ON A FOLLOW UP CHECK
				Log.d("ResultActivity.onClick", "DISAGREE, NOT FOLLOWUP");

				// Result.update must run before Result.ship, because ship renames current.tmp and
				// a later update would find no file.
				if (isRepeat) { // SECOND INSTANCE 
					// Force an alert
					Result.update(this, "comment", plan.getAlertMessage(this, Alerts.DISAGREED_WITH_2_REPEAT_CHECKINS));
					Result.ship(this);
					
					Alerts.sendAlert(this, Alerts.DISAGREED_WITH_2_REPEAT_CHECKINS);
				} else { // FIRST INSTANCE
					// Log a comment then force a repeat check
					
					Result.update(this, "comment", "Disagreed with the result");
					Result.ship(this);
					
					// The new checkin gets no follow-up extra, so it defaults to false there.
					Intent intent = new Intent(this, CheckinActivity.class);
					intent.putExtra("EXTRA_CHECKIN", getIntent().getStringExtra("EXTRA_CHECKIN"));
					intent.putExtra("EXTRA_IS_REPEAT_CHECKIN", true); // So that we know to send an alert
					startActivity(intent);
				}
			} else if (isFollowUp) { // STILL AT STAGE (AGREE ON FOLLOW UP OR ...)
				Log.d("ResultActivity.onClick", "AGREE OR DISAGREE, FOLLOWUP");

				Result.update(this, "comment", plan.getAlertMessage(this, Alerts.FOLLOWED_UP_STILL_AT_STAGE));
				Result.ship(this);
				
				Alerts.sendAlert(this, Alerts.FOLLOWED_UP_STILL_AT_STAGE);
			}
		}
		this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	// Back button is disabled
	        return true;
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	}
}
