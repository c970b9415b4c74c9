/*
 * Rebuilds AudioEngineError objects from a Parcel and allocates typed arrays of them, as the
 * Parcelable.Creator contract requires.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.Parcel;
import android.os.Parcelable;

/* package */ final class AudioEngineErrorCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel source) 
	{				
		return new AudioEngineError(source);
	}

	@Override
	public final Object[] newArray(int size) 
	{				
		return new AudioEngineError[size];
	}
}
