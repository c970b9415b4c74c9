/*
 * Receives UpgradeChecker results; the finish callback follows every response and every error.
 */
package com.dorlalin.free.tapemachine;

public interface UpgradeListener {
	void onUpgradeAvailable(int versionCode, String versionName);

	void onUpgradeCheckFinished();
}
