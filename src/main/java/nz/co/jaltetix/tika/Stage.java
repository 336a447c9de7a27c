/*
 * Defines the integer stage codes and their display words. getStageAsWords returns "UNKNOWN" for
 * any value outside STAGE_NONE to STAGE_LAPSE.
 */
package nz.co.jaltetix.tika;

public class Stage {

	/*
	 * To define the integer values of stages
	 */
	public final static int STAGE_UNKNOWN = -1;
	/**
	 * The order matters: ResultActivity acts only on stages above STAGE_NONE, that is 1 to 4.
	 */
	public final static int STAGE_NONE = 0;
	public final static int STAGE_WARNING_SIGN = 1;
	public final static int STAGE_TRIGGER = 2;
	public final static int STAGE_HIGH_RISK = 3;
	public final static int STAGE_LAPSE = 4;
	
	/* 
	 * Translate a stage as its English words
	 */
	public static String getStageAsWords(int stage) {
		String result =  "UNKNOWN";
		if (stage == STAGE_NONE) {
			result = "NO STAGE";
		} else if (stage == STAGE_WARNING_SIGN) {
			result =  "WARNING SIGNS";
		}  else if (stage == STAGE_TRIGGER) {
			result = "TRIGGERS";
		} else if (stage == STAGE_HIGH_RISK) {
			result =  "HIGH RISK";
		} else if (stage == STAGE_LAPSE) {
			result = "LAPSE";
		}
		return result;
	}
}
