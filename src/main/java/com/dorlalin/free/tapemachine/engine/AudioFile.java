/*
 * Represents a file path that knows its audio format. It extends File, can travel through a Parcel
 * as a path plus a gain value, and asks native code which format a file or stream holds. The table
 * of supported formats comes from native code once and is cached in a static array that every
 * format lookup scans. Name helpers split names at the extension dot and build timestamped
 * recording names that avoid existing files.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlalin.free.tapemachine.common.NativeLibraryLoader;
import com.dorlalin.free.tapemachine.common.TextUtil;

import java.io.File;
import java.io.InputStream;
import java.util.regex.Pattern;

public class AudioFile extends File implements Parcelable {

  /**
   * Each lookup calls listFormats first, which fills this array on first use.
   */
  private static AudioFormat[] formats;

  static {
    NativeLibraryLoader.loadNative();
    nativeInit();
  }

  /**
   * Wraps each child so callers get AudioFile instances. Returns null, not an empty array,
   * whenever the superclass does, for example when this path is not a directory.
   */
  public File[] listFiles() {
    File[] files = super.listFiles();
    AudioFile[] audioFiles;
    if (files == null) {
      audioFiles = null;
    } else {
      audioFiles = new AudioFile[files.length];
      for (int i = 0; i < files.length; i++) {
        audioFiles[i] = new AudioFile(files[i]);
      }
    }
    return audioFiles;
  }

  /**
   * Stays at -2 unless a Parcel supplies another value; writeToParcel writes it back out.
   */
  private float gain = -2;

  public AudioFile(String path) {
    super(path);
  }

  public AudioFile(File file) {
    super(file.getAbsolutePath());
  }

  public AudioFile(File file, String s) {
    super(file, s);
  }

  public AudioFile(Parcel parcel) {
    super(parcel.readString());
    this.gain = parcel.readFloat();
  }

  /* index of the dot before the extension, or -1 */

  private static int findExtensionDot(String rawName) {
    int dotIndex = rawName.lastIndexOf('.');
    int length = rawName.length();
    // For "song.mp3" (length 8, dot at 4) the test 4 < 3 fails, so 4 is returned. For ".hidden"
    // (length 7, dot at 0) the test 0 < 2 holds and the dot is at 0, so -1 is returned. A name
    // with no dot gives -1 either way.
    if (dotIndex < length - 5) {
      length -= 3;
      if (dotIndex > length || dotIndex <= 0) {
        dotIndex = -1;
      }
    }
    return dotIndex;
  }

  public final String getBaseName() {
    String name = getName();
    int afterLastDot = findExtensionDot(name);
    return afterLastDot >= 0 ? name.substring(0, afterLastDot) : name;
  }

  public final String getExtension() {
    String name = getName();
    int afterLastDot = findExtensionDot(name);
    // Returns null, not an empty string, when no extension dot is found.
    return afterLastDot >= 0 ? name.substring(afterLastDot + 1) : null;
  }

  public static AudioFile createRecordingFile(File dir, int format_flag) {
    String base_name = TextUtil.formatDuration("%Y-%m-%d_%H-%M");
    AudioFormat format = getFormatByFlag(format_flag);
    // Uses the format's first extension; a flag with no matching format gives a name without an
    // extension.
    String extension = format != null ? "." + format.extensions[0] : "";
    int i = 0;
    AudioFile file = new AudioFile(dir, base_name + (i > 0 ? (char)i : "") + extension);
    while (file.exists()) {
      // The first try has no suffix because i is 0. After a collision, i jumps to 'B' and then
      // counts up ('C', 'D', and so on), and each value is appended to the base name as a char.
      i = i > 0 ? i + 1 : 'B'; // start at 'B'
      file = new AudioFile(dir, base_name + (char)i + extension);
    }
    return file;
  }

  public final boolean hasTimestampName() {
    String baseName = getBaseName();
    // The pattern is anchored at both ends, so a letter suffix after the minutes makes the match
    // fail.
    return baseName != null && Pattern.matches("^[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{2}-[0-9]{2}$", baseName);
  }

  /* finds known audio formats */

  public static AudioFormat[] listFormats() {
    // The first call fills the cache from native code; later calls return the same array.
    if (formats == null) {
      formats = nativeListFormats();
    }
    return formats;
  }

  /* return first match for a given flag */

  public static AudioFormat getFormatByFlag(int flag) {
    // Returns the first format whose flag matches, or null if none does.
    listFormats();
    for (int i = 0; i < formats.length; i++) {
      if (formats[i].flag == flag) {
        return formats[i];
      }
    }
    return null;
  }

  /* returns format flag of an AudioFormat after looking
   * for a matching extension pattern against a file name extension
   */

  public static int getFormatFlagForExtension(String extension) {
    // Matching uses equals, so it is exact and case-sensitive ("MP3" does not match "mp3"). The
    // method returns 0 for a null extension or when nothing matches.
    int format_flag = 0;
    if (extension != null) {
      listFormats();
      for (int i = 0; i < formats.length; i++) {
        for (int j = 0; j < formats[i].extensions.length; j++) {
          if (extension.equals(formats[i].extensions[j])) {
            return formats[i].flag;
          }
        }
      }
    }
    return format_flag;
  }

  /* find format instance by format code */

  public static AudioFormat getFormatByCode(String string) {
    // The argument must not be null, since equals is called on it.
    listFormats();
    for (int i = 0; i < formats.length; i++) {
      if (string.equals(formats[i].code)) {
        return formats[i];
      }
    }
    return null;
  }

  /* returns the AudioFormat detected for this file */

  public final AudioFormat getFormat() {
    return getFormatByFlag(getFileFormat(getAbsolutePath()));
  }

  /* returns an AudioFormat instance detected for a stream */

  public static AudioFormat getFormatOf(InputStream stream) {
    return getFormatByFlag(getStreamFormat(stream));
  }

  /*
   * PARCELABLE INTERFACE
   */

  public int describeContents() {
    return 0;
  }

  /**
   * Writes the path and then the gain. The Parcel constructor reads them in that same order, so
   * the two must change together.
   */
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(getAbsolutePath());
    parcel.writeFloat(gain);
  }

  public static final Parcelable.Creator CREATOR = new AudioFileCreator();

  /* NATIVE INTERFACE */

  private static native int getStreamFormat(InputStream stream);
  private static native int getFileFormat(String path);
  private static native AudioFormat[] nativeListFormats();
  public static native int getDefaultFormat();
  public static native long getFormatBitrate(int format_flag, int quality, int samplerate, int channels);
  private static native void nativeInit();

  /* STATIC CONSTANTS */

  public static int FORMAT_WAV;
  public static int FORMAT_AIFF;
  public static int FORMAT_FLAC;
  public static int FORMAT_MP3;
  public static int FORMAT_OGG;

}
