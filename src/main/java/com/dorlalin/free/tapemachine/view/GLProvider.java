/*
 * Interface for any object that can hand out its current GL interface.
 */
package com.dorlalin.free.tapemachine.view;

import javax.microedition.khronos.opengles.GL;

public interface GLProvider
{
    public abstract GL getGL();
}
