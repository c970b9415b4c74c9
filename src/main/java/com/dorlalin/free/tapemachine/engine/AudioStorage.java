/*
 * Wraps a native storage object behind a long handle and forwards file open, close, rename, commit
 * and query calls to static native methods. The static block loads the native library and runs
 * nativeInit before the class can be used. Every public static error, limit and flag field except
 * ERROR_NOT_MOUNTED has no Java initialiser, so it stays 0 unless native code assigns it. destroy
 * frees the native object, while close only closes the file; both drop the scanner reference.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.Environment;

import com.dorlalin.free.tapemachine.common.FileUtil.OnFileEventListener;
import com.dorlalin.free.tapemachine.common.NativeLibraryLoader;

public class AudioStorage extends AudioStorageStub {
    public static int ERROR_NONE;
    public static int ERROR_NO_SUCH_FILE;
    public static int ERROR_BAD_FORMAT;
    public static int ERROR_WRONG_NCHANNELS;
    public static int ERROR_CREATE;
    public static int ERROR_OPEN;
    public static int ERROR_INTEGRITY;
    public static int ERROR_READ;
    public static int ERROR_WRITE;
    public static int ERROR_INDEX;

    public static int MINUTES_MAX;

    public static long NCHUNKS_MAX;

    public static int FLAG_SCAN;
    public static int FLAG_CREATE;

    public static int READ_BUFFER_NCHUNKS_MIN;
    public static int READ_BUFFER_NCHUNKS_MAX;
    public static int READ_BUFFER_NCHUNKS_DEFAULT;
    public static int READ_BUFFER_NCHUNKS_SAFE;

    /**
     * Returned by openFile without any native call when external storage is not mounted.
     */
    public static int ERROR_NOT_MOUNTED = 100;

    /**
     * Native object created in the constructor; every instance method passes it to the matching
     * native call.
     */
    private long nativeHandle;
    private AudioScanner scanner;

    /**
     * A null scanner reaches native code as handle 0.
     */
    AudioStorage(int flags, long maxNchunks, AudioScanner scanner) {
        this.nativeHandle = nativeCreate(flags, maxNchunks, scanner != null ? scanner.getNativeHandle() : 0L);
        this.scanner = scanner;
    }

    final long getHandle() {
        return nativeHandle;
    }

    @Override
    public final int openFile(AudioFile file, int format, int quality, int flags) {
        String filename = file.getAbsolutePath();

        // Checked on every open, so an unmounted card gives ERROR_NOT_MOUNTED instead of a native
        // open error.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return ERROR_NOT_MOUNTED;
        }

        return nativeOpen(nativeHandle, filename, format, quality, flags);
    }

    @Override
    public final void close() {
        nativeClose(nativeHandle);
        scanner = null;
    }

    final void destroy() {
        nativeDestroy(nativeHandle);
        scanner = null;
    }

    final int getError() {
        return nativeError(nativeHandle);
    }

    @Override
    public final void rename(AudioFile file) {
        nativeRename(nativeHandle, file.getAbsolutePath());
    }

    /**
     * Reads the major version from bit 16 up, and the minor and patch versions from the next two
     * bytes; 0x3A0B02 prints 58.11.2. Zero or a negative value prints N/A.
     */
    private static StringBuilder appendVersion(StringBuilder sb, long version) {
        if (version > 0) {
            sb.append(version >> 16).append('.').append((version >> 8) & 0xFF)
                    .append('.').append((version >> 0) & 0xFF);

        } else {
            sb.append("N/A");
        }

        return sb;
    }

    /**
     * Builds three lines: the libavcodec version, the libavutil version, then the string the
     * sndfile library reports.
     */
    @Override
    public final String getVersionInfo() {
        StringBuilder s = new StringBuilder();
        s.append("libavcodec ");
        appendVersion(s, getAVCodecVersion()).append('\n');
        s.append("libavutil ");
        appendVersion(s, getAVUtilVersion()).append('\n');
        s.append(getSndfileVersion());
        return s.toString();
    }


    @Override
    public final int getFileSamplerate() {
        return nativeGetFileSamplerate(nativeHandle);
    }

    @Override
    public final int getChannelsNum() {
        return nativeGetChannelsNum(nativeHandle);
    }

    @Override
    public final AudioFormat getFormat() {
        return nativeGetFormat(nativeHandle);
    }

    /**
     * An empty native filename means no file is open and gives null; hasFile applies the same
     * length test without creating an AudioFile.
     */
    @Override
    public final AudioFile getFile() {
        String filename = nativeGetFilename(nativeHandle);
        return filename.length() > 0 ? new AudioFile(filename) : null;
    }

    @Override
    public final boolean hasFile() {
        return nativeGetFilename(nativeHandle).length() > 0;
    }

    @Override
    public final void setReadBufferSize(int nChunks) {
        nativeSetReadBufferSize(nativeHandle, nChunks);
    }

    @Override
    public final int getReadBufferSize() {
        return nativeGetReadBufferSize(nativeHandle);
    }

    final void setFileEventListener(OnFileEventListener listener) {
        nativeSetFileEventListener(nativeHandle, listener);
    }

    @Override
    public final void commit() {
        nativeCommit(nativeHandle);
    }

    public static native void unloadLibraries();

    public static native void unloadMpegLibraries();

    private static native String getSndfileVersion();

    private static native String getMpg123Version();

    private static native String getLameVersion();

    private static native long getAVCodecVersion();

    private static native long getAVUtilVersion();

    public static native int loadSndfileLibrary(String soname, boolean check);

    public static native int loadMpg123Library(String soname, boolean check);

    public static native int loadLameLibrary(String soname, String codecname, boolean check);

    public static native int loadAVCodecResampleLibrary(String soname, boolean check);

    public static native void setArchivePath(String archive);

    public static native int nativegetFileSamplerate();

    public static native float fileDuration(String filename);

    private static native void nativeInit();
    private static native int nativeOpen(long handle, String filename, int format, int quality, int flags);
    private static native long nativeCreate(int flags, long maxNchunks, long nativeScanner);
    private static native void nativeClose(long handle);
    private static native void nativeDestroy(long handle);
    private static native String nativeGetFilename(long handle);
    private static native int nativeError(long handle);
    private static native void nativeRename(long handle, String newFilename);
    private static native int nativeGetFileSamplerate(long handle);
    private static native int nativeGetChannelsNum(long handle);
    private static native AudioFormat nativeGetFormat(long handle);
    private static native long nativeLength(long handle);
    private static native float nativeMaxDuration(long handle);
    private static native void nativeSetReadBufferSize(long handle, int nChunks);
    private static native int nativeGetReadBufferSize(long handle);
    private static native int nativeGetAverageLoad(long handle);
    private static native int nativeGetQuality(long handle);
    private static native boolean nativeIsWritable(long handle);
    private static native void nativeSetFileEventListener(long handle, OnFileEventListener listener);
    private static native void nativeCommit(long handle);

    static {
        NativeLibraryLoader.loadNative();
        nativeInit();
    }
}
