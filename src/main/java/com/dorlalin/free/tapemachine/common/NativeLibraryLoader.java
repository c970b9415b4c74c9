/*
 * Loads the recorderenginejni library once; later calls see the static flag and return early.
 */
package com.dorlalin.free.tapemachine.common;

public final class NativeLibraryLoader {

	private static boolean loaded = false;

	public static void loadNative() {
		if (!loaded) {
			System.loadLibrary("recorderenginejni");
			loaded = true;
		}
	}

}
