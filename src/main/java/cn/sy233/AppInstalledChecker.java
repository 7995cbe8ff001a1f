/*
 * Reports whether PackageManager can find the pay proxy package.
 */
package cn.sy233;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the pay proxy app (package cn.sy233.pay) is installed.
 */
public class AppInstalledChecker {
	private static final String PAY_PACKAGE = "cn.sy233.pay";

	public static boolean isInstalled(Context context) {
		try {
			// Only NameNotFoundException counts as not installed; any other exception propagates
			// to the caller.
			context.getPackageManager().getPackageInfo(PAY_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
