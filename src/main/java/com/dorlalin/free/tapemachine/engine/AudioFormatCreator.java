/*
 * Parcelable creator that rebuilds an AudioFormat from a Parcel and allocates typed AudioFormat
 * arrays for unparceling.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioFormatCreator implements Parcelable.Creator {
	
	AudioFormatCreator(){
	}
	
	@Override
	public final Object createFromParcel(Parcel in) {
		return new AudioFormat(in);
	}

	@Override
	public final Object[] newArray(int size) {
		return new AudioFormat[size];
	}
	
}
