package hr.in2.nlb.mskladi.util;

/**
 * The string pool for commonly constants.
 *
 */
public class StringPool {

	/**
	 * These fields are not final, so any code may reassign them.
	 */
	public static String BLANK = "";

	public static String QUOTE = "\"";
}
