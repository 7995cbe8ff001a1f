/*
 * Rounds half up to a whole number, so 9.5f gives "10" and 9.4f gives "9".
 */
package cn.sy233;

/**
 * Text form of amounts. Amounts are whole numbers, so 720f gives "720".
 */
public class FormatUtil {

	public static String formatPrice(float price) {
		return String.valueOf(Math.round(price));
	}
}
