package com.weldenor.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class SystemUtils {

	private SystemUtils() {}

	/**
	 * Checks whether a given package is installed on this Android system.
	 * @param packageName the package to look for
	 * @param ctx context used to reach the package manager
	 * @return true if package is installed, otherwise false
	 * @throws IllegalStateException if the package manager could not be queried
	 */
	public static boolean isPackageInstalled(String packageName, Context ctx) throws IllegalStateException {
		boolean isInstalled = false;
		PackageManager pm = null;
		try {
			pm =ctx.getPackageManager();
			// Flag 0 requests only basic package info, which is all the name check needs.
			List<PackageInfo> infoList = pm.getInstalledPackages(0);
			for (PackageInfo info : infoList) {
				// Names are compared case-insensitively; a null name throws here and is reported
				// as IllegalStateException.
				if (info.packageName.compareToIgnoreCase(packageName) == 0) {
					isInstalled = true;
					break;
				}
			}
		} catch(RuntimeException re) {
			Log.w("SystemUtils", "Unable to determine if package "+packageName+" is installed on this device");
			throw new IllegalStateException("Unable to determine if package "+packageName+" is installed on this device (package manager is dead)", re);
		}

		return isInstalled;
	}
}
