/*
 * A question's id and text with its answer choices, kept in the order they were added. getAnswerAt
 * follows that order and throws for an index outside 0 to count minus 1.
 */
package nz.co.jaltetix.tika.models;

import java.util.ArrayList;
import java.util.List;

public class Question {

	private int _id;
	private String _words;
	private List<Answer> _answers;
	
	public Question(int id, String words) {
		_id = id;
		_words = words;
		_answers = new ArrayList<Answer>();
	}
	
	public void addAnswer(Answer answer) {
		_answers.add(answer);
	}
	
	public int getAnswerCount() {
		return _answers.size();
	}
	
	public Answer getAnswerAt(int index) {
		return _answers.get(index);
	}
	
	public String getQuestion() {
		return _words;
	}
}
