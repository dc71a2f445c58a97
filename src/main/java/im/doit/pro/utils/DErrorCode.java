/*
 * Holds error-code string constants for duplicate context, project, goal and tag names, an
 * existing purchase, a missing user and a USN mismatch.
 */
package im.doit.pro.utils;

public class DErrorCode {

	public final static String CONTEXT_NAME_EXIST = "E03003";

	public final static String PROJECT_NAME_EXIST = "E02003";

	public final static String GOAL_NAME_EXIST = "E13003";

	public final static String PURCHASE_EXIST = "E400010";

	/**
	 * Tag Error
	 */
	public final static String TAG_NAME_EXIST = "E044";


	public static final String USER_NOT_EXIST = "E1001";

	public static final String USN_NOT_MATCH = "E906";
}
