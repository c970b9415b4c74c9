/*
 * Holds only int constants shared with the native editor and has no behaviour of its own.
 */
package com.dorlalin.free.tapemachine.engine;

/**
 * Edit actions, states and flags of the native editor (AudioEngineProxy.performEdit and the edit
 * poll). The native code reads these fields at run time. State 0 is idle; every finished state
 * has a bit of STATE_FINISHED_MASK, PROCESSING has none. The flags may be combined.
 */
public final class AudioEditor {
    /**
     * Action codes run from 1 to 11 without gaps; no action uses 0.
     */
    public static final int ACTION_UNDO = 1;
    public static final int ACTION_COPY = 2;
    public static final int ACTION_CUT = 3;
    public static final int ACTION_PASTE = 4;
    public static final int ACTION_DELETE = 5;
    public static final int ACTION_SILENCE = 6;
    public static final int ACTION_CROP = 7;
    public static final int ACTION_AMP = 8;
    public static final int ACTION_NORMALIZE = 9;
    public static final int ACTION_REVERSE = 10;
    public static final int ACTION_TRANSCODE = 11;

    public static final int STATE_PROCESSING = 1;
    /**
     * A state is finished when (state & 0x100) != 0: e.g. STATE_ERR_WRITE gives 0x103 & 0x100 =
     * 0x100, STATE_PROCESSING gives 1 & 0x100 = 0.
     */
    public static final int STATE_FINISHED_MASK = 0x100;
    /**
     * Equal to the mask itself, so a low byte of 0 means success and 1 to 7 the cancel and error
     * kinds.
     */
    public static final int STATE_DONE = 0x100;
    public static final int STATE_CANCELED = 0x101;
    public static final int STATE_ERR_READ = 0x102;
    public static final int STATE_ERR_WRITE = 0x103;
    public static final int STATE_ERR_INTERNAL = 0x104;
    public static final int STATE_ERR_HISTORY = 0x105;
    public static final int STATE_ERR_SAMPLERATE = 0x106;
    public static final int STATE_ERR_CHANNELS = 0x107;

    /**
     * E.g. FLAG_DELETE_ORIGINAL | FLAG_LOAD_OUTFILE = 3 requests both.
     */
    public static final int FLAG_DELETE_ORIGINAL = 1;
    public static final int FLAG_LOAD_OUTFILE = 2;
}
