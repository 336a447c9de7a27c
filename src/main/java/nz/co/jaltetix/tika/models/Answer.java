/*
 * One answer choice of a question: its id, text and score, plus whether it is ticked. The ticked
 * flag starts false and is the only field that changes.
 */
package nz.co.jaltetix.tika.models;

public class Answer {

	private int _id;
	private String _words;
	private int _score;
	private boolean _selected;
	
	public Answer(int id, String words, int score) {
		_id = id;
		_words = words;
		_score = score;
		_selected = false;
	}
	
	public int getId() {
		return _id;
	}
	
	public String getAnswer() {
		return _words;
	}
	
	public int getScore() {
		return _score;
	}
	
	public boolean getSelected() {
		return _selected;
	}
	
	public void setSelected(boolean selected) {
		_selected = selected;
	}
}
