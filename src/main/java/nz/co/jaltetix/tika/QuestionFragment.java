/*
 * Renders one checkin question from its JSON: the question text, a checkbox per answer, and
 * Next/Finish and Back buttons that call back into the hosting CheckinActivity. Each checkbox
 * toggles the selected state of its Answer, and getQuestion exposes the built Question with those
 * selections. newInstance turns the flag bits into first and last booleans and stores the JSON in
 * the arguments bundle, and onCreateView builds the view from that bundle.
 */
package nz.co.jaltetix.tika;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import nz.co.jaltetix.tika.fonts.OpenSans;
import nz.co.jaltetix.tika.models.Answer;
import nz.co.jaltetix.tika.models.Question;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionFragment extends Fragment {

	/**
	 * These are bit flags and can be combined with |. A value of 3 marks a question as both first
	 * and last.
	 */
	public final static int QUESTION_FRAGMENT_IS_FIRST_QUESTION = 0x00000001;
	public final static int QUESTION_FRAGMENT_IS_LAST_QUESTION = 0x00000002;
	public final static String QUESTION_JSON = "QUESTION_JSON";
	
	private Question _question;
	/**
	 * Set only in newInstance and used to create the checkboxes and load the typefaces.
	 */
	private Context _context;
	private boolean _isFirstQuestion;
	private boolean _isLastQuestion;
	private int _flags;

	public static final QuestionFragment newInstance(Context context, String json, int flags) {
		QuestionFragment f = new QuestionFragment();
		
		f._context = context;
		f._flags = flags;
		// Example: flags 2 gives false here and true for the last-question test below.
		f._isFirstQuestion = (flags & QUESTION_FRAGMENT_IS_FIRST_QUESTION) > 0;
		f._isLastQuestion = (flags & QUESTION_FRAGMENT_IS_LAST_QUESTION) > 0;

		// Handle passed arguments, just the question json for this
		Bundle bundle = new Bundle(1);
		bundle.putString(QUESTION_JSON, json);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question, container, false);
		
		LinearLayout checkbox_container = (LinearLayout)view.findViewById(R.id.fragment_question_linear_checkbox_container);
		
		// Set question text
		TextView questionTextView = (TextView)view.findViewById(R.id.fragment_question_text);
		// The placeholder text stays if the JSON cannot be parsed. A parse failure also leaves the
		// buttons without labels or listeners.
		questionTextView.setText("Ooops! Looks like something went wrong.");
		questionTextView.setTypeface(OpenSans.getInstance(_context).OpenSansLightItalic());

		try {
			// Set question words
			JSONObject question = new JSONObject(getArguments().getString(QUESTION_JSON));
			questionTextView.setText(question.getString("words"));
			
			// Create the question object
			_question = new Question(question.getInt("id"), question.getString("words"));
			
			// Set answer words
			JSONArray answers = question.getJSONArray("answers");
			for (int answerIndex = 0; answerIndex < answers.length(); answerIndex++) {
				JSONObject answerObject = answers.getJSONObject(answerIndex);
				final Answer answer = new Answer(answerObject.getInt("id"), answerObject.getString("words"), answerObject.getInt("score"));
				_question.addAnswer(answer);
				
				CheckBox checkBox = new CheckBox(_context);
				// Each checkbox uses the answer's id as its view id.
				checkBox.setId(answer.getId());
				checkBox.setText(answer.getAnswer());
				checkBox.setTypeface(OpenSans.getInstance(_context).OpenSansLight());
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
						// The selection is held by the Answer, not by the checkbox, and
						// getQuestion's callers read it from there.
						answer.setSelected(isChecked);
						Log.d("onCheckedChanged", answer.getAnswer() + " is selected");
					}
				});
				
				checkBox.setGravity(Gravity.TOP);
				checkBox.setTextSize(18);
				
				checkbox_container.addView(checkBox);
			}

			// Set the next activity button
			Button button = (Button) view.findViewById(R.id.fragment_question_button);
			if (_isLastQuestion) {
				button.setText("Finish");
				// The host must be a CheckinActivity, as the cast in each listener requires.
				button.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view) {
						((CheckinActivity)getActivity()).checkinCompleted();
					}
				});				
			} else {
				button.setText("Next");
				button.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view) {
						((CheckinActivity) getActivity()).nextFragment();
					}
				});
			}
			
			// Setup the back/previous button
			Button back_button = (Button) view.findViewById(R.id.fragment_question_button_back);
			// Only the first question hides Back. From page 0, previousFragment would stay on page
			// 0 anyway.
			if (_isFirstQuestion) {
				back_button.setVisibility(View.GONE);
			} else {
				back_button.setText("Back");
				back_button.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view) {
						((CheckinActivity) getActivity()).previousFragment();
					}
				});
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * Returns the question shown by this fragment, with its answers
	 * 
	 * @return the question
	 */
	public Question getQuestion() {
		return _question;
	}
}
