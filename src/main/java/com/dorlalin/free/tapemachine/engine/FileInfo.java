/*
 * Mutable holder pairing a File, null until it is set, with a boolean flag.
 */
package com.dorlalin.free.tapemachine.engine;

import java.io.File;

final class FileInfo
{
	/* package */ FileInfo() 
	{
		file = null;
	}

	/* package */ File file;
	/* package */ boolean flag;
}
