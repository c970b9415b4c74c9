/*
 * One codec package file, whether it is installed, and its parsed CodecInfo.
 */
package com.dorlalin.free.tapemachine;

import com.dorlalin.free.tapemachine.common.CodecInfo;
import com.dorlalin.free.tapemachine.common.CodecInfoFormatException;
import com.dorlalin.free.tapemachine.common.CodecPackageException;
import com.dorlalin.free.tapemachine.common.UnsupportedCodecVersionException;

import java.io.File;
import java.io.IOException;

public final class CodecItem {
	public File file;
	public boolean installed;
	public CodecInfo info;

	CodecItem(final File file, final boolean installed)
			throws UnsupportedCodecVersionException, CodecInfoFormatException,
			CodecPackageException, IOException {
		this.file = file;
		this.installed = installed;
		// The info is parsed from the file here, so any of the declared exceptions aborts
		// construction and no item exists for an unparsable package.
		this.info = new CodecInfo(file);
	}
};
