/*
 * Describes one audio format: its flag, code, label, extensions, mime type, quality range and
 * capability flags such as lossy or random-write support. Instances come from native code through
 * AudioFile and travel through a Parcel field by field. Each boolean is written as an int, and the
 * extensions are written as a count followed by the strings.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlalin.free.tapemachine.common.Log;

public class AudioFormat implements Parcelable {

  public static final Parcelable.Creator CREATOR = new AudioFormatCreator();

  public int flag;
  public String code;
  public String label;
  public String[] extensions;
  public String mimetype;
  public boolean realtimeRecord;
  public int qualityMax;
  public int qualityDefault;
  public boolean lossy;
  public boolean compressed;
  public boolean randomWrite;

  /**
   * Reads extensions[0], so a format with an empty extension array throws here.
   */
  public void dump() {
    Log.debug("AudioFormat", "flag: " + flag + ", code: " + code + ", label: " + label
      + ", ext1: " + extensions[0] + ", mimetype: " + mimetype
      + ", realtime: " + realtimeRecord + ", qualityMax: " + qualityMax
      + ", qualityDefault: " + qualityDefault + ", lossy: " + lossy
      + ", compressed: " + compressed + ", random_write: " + randomWrite);
  }

  /**
   * Makes the format show its label wherever it is turned into text; the result is null if label
   * was never set.
   */
  public String toString() {
    return label;
  }

  public AudioFormat() {
    super();
  }

  /*
   * PARCELABLE INTERFACE
   */

  public AudioFormat(Parcel in) {
    this.flag = in.readInt();
    this.code = in.readString();
    this.label = in.readString();
    // The count read here sizes the array before the strings are read, matching the length written
    // by writeToParcel.
    int nextensions = in.readInt();
    this.extensions = new String[nextensions];
    for (int i = 0; i < this.extensions.length; i++) {
      this.extensions[i] = in.readString();
    }
    this.mimetype = in.readString();
    // Any positive int reads as true; writeToParcel only writes 1 or 0.
    this.realtimeRecord = in.readInt() > 0;
    this.qualityMax = in.readInt();
    this.qualityDefault = in.readInt();
    this.lossy = in.readInt() > 0;
    this.compressed = in.readInt() > 0;
    this.randomWrite = in.readInt() > 0;
  }

  public int describeContents() {
    return 0;
  }

  /**
   * The field order here must match the Parcel constructor exactly, because the Parcel holds no
   * field names.
   */
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(this.flag);
    out.writeString(this.code);
    out.writeString(this.label);
    out.writeInt(this.extensions.length);
    for (int i = 0; i < this.extensions.length; i++) {
      out.writeString(this.extensions[i]);
    }
    out.writeString(this.mimetype);
    out.writeInt(this.realtimeRecord ? 1 : 0);
    out.writeInt(this.qualityMax);
    out.writeInt(this.qualityDefault);
    out.writeInt(this.lossy ? 1 : 0);
    out.writeInt(this.compressed ? 1 : 0);
    out.writeInt(this.randomWrite ? 1 : 0);
  }
}
