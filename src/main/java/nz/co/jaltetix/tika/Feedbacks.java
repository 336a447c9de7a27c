/*
 * Maps a Stage value to the feedback code passed to Plan.getFeedbackMessage.
 */
package nz.co.jaltetix.tika;

public class Feedbacks {

	/**
	 * Feedback codes start at 20000, one per stage from STAGE_NONE to STAGE_LAPSE.
	 */
	public final static int FEEDBACK_NO_STAGE = 20000;
	public final static int FEEDBACK_WARNING_SIGNS = 20001;
	public final static int FEEDBACK_TRIGGERS = 20002;
	public final static int FEEDBACK_HIGH_RISK = 20003;
	public final static int FEEDBACK_LAPSE = 20004;
		
	/*
	 * Get the feedback code for given stage
	 */
	public static int feedbackCodeForStage(int stage) {
		// Any stage without a case, STAGE_UNKNOWN included, returns -1.
		int result = -1;
		switch (stage) {
		case Stage.STAGE_NONE:
			result = FEEDBACK_NO_STAGE;
			break;
			
		case Stage.STAGE_WARNING_SIGN:
			result = FEEDBACK_WARNING_SIGNS;
			break;
			
		case Stage.STAGE_TRIGGER:
			result =  FEEDBACK_TRIGGERS;
			break;
			
		case Stage.STAGE_HIGH_RISK:
			result = FEEDBACK_HIGH_RISK;
			break;
			
		case Stage.STAGE_LAPSE:
			result = FEEDBACK_LAPSE;
			break;
			
		default:
			// Nothing
		}
		return result;
	}
}
