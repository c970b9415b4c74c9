/*
 * Allocates, once when the class loads, two direct buffers in native byte order: 16 bytes viewed
 * as 8 shorts and 64 bytes viewed as 16 ints.
 */
package com.dorlalin.free.tapemachine.view;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class GLBuffers
{
    private static ShortBuffer shortBuffer = ByteBuffer.allocateDirect( 8 * 2 )
        .order( ByteOrder.nativeOrder() ).asShortBuffer(); 

    private static IntBuffer intBuffer = ByteBuffer.allocateDirect( 16 * 4 )
        .order( ByteOrder.nativeOrder() ).asIntBuffer(); 
}
