/*
 * Runs one checkin. The questions come from the EXTRA_CHECKIN JSON, one QuestionFragment per
 * question in a ViewPager, and the camera is opened on each resume until a photo has been taken. A
 * captured photo is written to private storage under a random UUID name and announced by
 * broadcast. The fragments' buttons call previousFragment, nextFragment and checkinCompleted.
 * checkinCompleted asks the adapter for the stage and result JSON, saves the result through
 * Result, routes to FeedbackActivity or ResultActivity, clears the alarm timeout and closes.
 */
package nz.co.jaltetix.tika;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nz.co.jaltetix.tika.adapters.QuestionPagerAdapter;
import nz.co.jaltetix.tika.receivers.AlarmReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinActivity extends FragmentActivity {

	private QuestionPagerAdapter _adapter;
	private ViewPager _pager;
	public static final int CHECKIN_ACTIVITY_CAMERA_REQUEST = 1000;
	public static final String CHECKIN_ACTIVITY_RESULT_SHIP_IMAGE = "nz.co.jaltetix.tika.CHECKIN_ACTIVITY_RESULT_SHIP_IMAGE";
	/**
	 * Read from the checkin JSON in createQuestionFragments and passed into the result. It stays 0
	 * if parsing fails before the id is read.
	 */
	private int _checkin_id;
	private boolean _hasTakenPhoto;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkin);

		List<QuestionFragment> fragments = createQuestionFragments();
		_adapter = new QuestionPagerAdapter(getSupportFragmentManager(), fragments);

		_pager = (ViewPager) findViewById(R.id.viewpager);
		_pager.setAdapter(_adapter);
		
		// To prevent taking multiple images, especially on rotated screens
		_hasTakenPhoto = false;
		if (savedInstanceState != null) {
			_hasTakenPhoto = savedInstanceState.getBoolean("HAS_TAKEN_PHOTO", false);
		}		
	}
	
	/**
	 * Save important bits of data
	 * @param bundle into which to save
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putBoolean("HAS_TAKEN_PHOTO", _hasTakenPhoto);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The flag becomes true only after a successful capture, so cancelling the camera brings
		// it back on the next resume.
		if (!_hasTakenPhoto) {
			showCameraActivity();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CHECKIN_ACTIVITY_CAMERA_REQUEST && resultCode == RESULT_OK) {
        	onCameraSuccess(intent);
        }
    }
	
	private void showCameraActivity() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, CHECKIN_ACTIVITY_CAMERA_REQUEST);
        } catch (Exception e) {
            Toast.makeText(this, "Error opening the camera. (not supported on this device?)", Toast.LENGTH_LONG).show();
        }
	}

	private void onCameraSuccess(Intent intent) {
		_hasTakenPhoto = true;
		String uuid = UUID.randomUUID().toString();
		// The adapter holds the UUID even if the save below fails, because it is set before the
		// file is written.
		_adapter.setPhotoUri(uuid);
		
		Bitmap image = (Bitmap) intent.getExtras().get("data");
		try {
			FileOutputStream out = openFileOutput(uuid + ".png", MODE_PRIVATE);
			boolean saved = image.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();

			// The ship-image broadcast goes out only when compress reports success; an IOException
			// is only printed.
			if (saved) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(CHECKIN_ACTIVITY_RESULT_SHIP_IMAGE);
				sendBroadcast(broadcastIntent);
			} else {
				Toast.makeText(this, "Error saving your picture. (not supported on this device?)", Toast.LENGTH_LONG).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void previousFragment() {
		int current = _pager.getCurrentItem();
		// Clamps at the first page: from page 0, current becomes -1 and is reset to 0.
		if (--current < 0) {
			current = 0;
		}
		_pager.setCurrentItem(current, true);
	}

	public void nextFragment() {
		int current = _pager.getCurrentItem();
		// On the last page this does nothing. With 5 pages, index 4 stays put because 5 is not
		// below 5.
		if (current + 1 < _adapter.getCount()) {
			_pager.setCurrentItem(current + 1, true);
		}
	}
	
	public void checkinCompleted() {
		int stage = _adapter.calculateStage();
		JSONObject json = _adapter.createResult(_checkin_id);
		
		// Save the result, regardless
		Result.save(this, json.toString());
		
		// Forward on to next activity
		Plan plan = new Plan();
		// With no stage, the result is shipped at once. Any other stage leaves current.tmp in
		// place for ResultActivity to add a comment and ship.
		if (stage == Stage.STAGE_NONE) {
			Intent intent = new Intent(this, FeedbackActivity.class);
			intent.putExtra("EXTRA_MESSAGE", plan.getFeedbackMessage(this, Feedbacks.feedbackCodeForStage(stage)));
			startActivity(intent);
			
			// Ship - there's no feedback so nothing to wait for
			Result.ship(this);	
		} else {
			Intent intent = new Intent(this, ResultActivity.class);
			intent.putExtra("EXTRA_STAGE", stage);
			// The original checkin JSON and flags are passed along so ResultActivity can restart
			// the same checkin as a repeat.
			intent.putExtra("EXTRA_CHECKIN", getIntent().getStringExtra("EXTRA_CHECKIN"));
			intent.putExtra("EXTRA_IS_FOLLOWUP_CHECKIN", getIntent().getBooleanExtra("EXTRA_IS_FOLLOWUP_CHECKIN", false));
			intent.putExtra("EXTRA_IS_REPEAT_CHECKIN", getIntent().getBooleanExtra("EXTRA_IS_REPEAT_CHECKIN", false));
			intent.putExtra("EXTRA_MESSAGE", plan.getFeedbackMessage(this, Feedbacks.feedbackCodeForStage(stage)));
			startActivity(intent);
		}
		
		// Cancel alarm
		AlarmReceiver.clearTimeout(this);	
		
		finish();
	}

	private List<QuestionFragment> createQuestionFragments() {
		List<QuestionFragment> fragments = new ArrayList<QuestionFragment>();

		try {
			// Grab the questions from the API response
			JSONObject checkin = new JSONObject(getIntent().getStringExtra("EXTRA_CHECKIN"));
			// A JSONException anywhere stops the loop, so the pager shows only the fragments built
			// so far, possibly none.
			_checkin_id = checkin.getInt("id");
			JSONArray questions = checkin.getJSONArray("questions");
			for (int i = 0; i < questions.length(); i++) {
				JSONObject question = questions.getJSONObject(i);
				
				// Create the fragment and add it to the pager
				int flags = 0;
				// The tests are exclusive, so with a single question only the last flag is set.
				if (i == questions.length() - 1) {
					flags |= QuestionFragment.QUESTION_FRAGMENT_IS_LAST_QUESTION;
				} else if (i == 0) {
					flags |= QuestionFragment.QUESTION_FRAGMENT_IS_FIRST_QUESTION;
				}
				fragments.add(QuestionFragment.newInstance(this, question.toString(), flags));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return fragments;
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
