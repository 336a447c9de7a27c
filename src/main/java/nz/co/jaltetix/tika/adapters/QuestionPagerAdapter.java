/*
 * Pager adapter over a fixed list of QuestionFragments that also turns their answers into a
 * result. calculateStage takes the highest score among the selected answers across all questions
 * and stores it as the stage. createResult then packs a timestamp, the photo URI, an empty
 * strategy, that stage, the checkin id and one response per question into a JSON object under
 * "result". calculateStage has to run before createResult, or the stage written is STAGE_UNKNOWN.
 */
package nz.co.jaltetix.tika.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import nz.co.jaltetix.tika.QuestionFragment;
import nz.co.jaltetix.tika.Stage;
import nz.co.jaltetix.tika.models.Answer;
import nz.co.jaltetix.tika.models.Question;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionPagerAdapter extends FragmentPagerAdapter {

	/**
	 * The list is kept by reference, and its positions are the pager positions.
	 */
	private List<QuestionFragment> _fragments;
	
	private int _stage;
	private double _score;
	private String _photoUri;
	
	public QuestionPagerAdapter(FragmentManager fm, List<QuestionFragment> fragments) {
		super(fm);
		_fragments = fragments;
		_photoUri = "";
		// No stage has been calculated yet. createResult writes it as is if
		// calculateStage hasn't run.
		_stage = Stage.STAGE_UNKNOWN;
	}
	
	@Override
	public QuestionFragment getItem(int position) {
		return _fragments.get(position);
	}

	@Override
	public int getCount() {
		return _fragments.size();
	}
	
	public int calculateStage() {
		// Loop through fragments, and find the highest scoring item.
		final int nQuestions = getCount();
		// Starting at 0 gives a stage of 0 when nothing is selected or when every selected score
		// is 0 or below; selected scores of 2 and 3 give stage 3.
		int highestScore = 0;
		
		for(int i=0; i<nQuestions; i++) {
			final QuestionFragment qf = getItem(i);
			final Question q = qf.getQuestion();
			for(int j=0; j<q.getAnswerCount(); j++) {
				final Answer answer = q.getAnswerAt(j);
				if(answer.getSelected() && answer.getScore() > highestScore) {
					highestScore = answer.getScore();
				}
			}
		}
		_stage = highestScore;
		return highestScore;
	}
	
	public JSONObject createResult(int checkin_id) {
		// Create a new object based on the results answered
		final JSONObject result = new JSONObject();
		
		try {
			
			final JSONObject json = new JSONObject();
			// Stored in seconds: 5,678 ms becomes 5.
			json.put("timestamp", System.currentTimeMillis() / 1000L);
			
			json.put("photo_uri", _photoUri);
			json.put("strategy", "");
			
			json.put("stage", _stage);
			json.put("checkin_id", checkin_id);
			
			final JSONArray responses = new JSONArray();
			for(int i=0; i<getCount(); i++) {
				final JSONObject response = new JSONObject();
				final QuestionFragment qf = getItem(i);
				final Question q = qf.getQuestion();
				
				response.put("question", q.getQuestion());
				
				// Each selected answer is followed by ". ", so choosing Yes and Often gives "Yes.
				// Often. ", and a question with no selection gives an empty string.
				String a = "";
				for (int j=0; j<q.getAnswerCount(); j++) {
					Answer answer = q.getAnswerAt(j);
					if(answer.getSelected()) {
						a = a + answer.getAnswer() + ". ";
					}
				}
				
				response.put("answer", a);
				
				responses.put(response);
			}
			
			json.put("responses_attributes", responses);
			result.put("result", json);
			
			return result;
			
		} catch (JSONException e) {
			// result.put is the last step in the try block, so after any JSON error the object
			// returned is empty.
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Stays an empty string until set; createResult writes whatever value is set at the time it is
	 * called.
	 */
	public void setPhotoUri(String uri) {
		_photoUri = uri;
	}
}
