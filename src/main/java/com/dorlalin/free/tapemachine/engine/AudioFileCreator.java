/*
 * Parcelable creator that rebuilds an AudioFile from a Parcel and allocates typed AudioFile arrays
 * for unparceling.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioFileCreator implements Parcelable.Creator {
	
	AudioFileCreator(){
	}
	
	@Override
	public final Object createFromParcel(Parcel in) {
		return new AudioFile(in);
	}

	@Override
	public final Object[] newArray(int size) {
		return new AudioFile[size];
	}
}
