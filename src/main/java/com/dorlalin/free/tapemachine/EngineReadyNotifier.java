/*
 * Runnable that rebuilds the controller's engine proxy against the bound service, applies stored
 * preferences to it and then tells the controller's listener the engine is ready. Any old proxy is
 * detached first, before its reference is overwritten. Only an engine that just started also gets
 * the edit temp folder, logging, the read buffer and the optional FLAC I/O dump; the soft limit is
 * set every time. A failure while building or configuring the proxy ends in onError instead of
 * onEngineReady.
 */
package com.dorlalin.free.tapemachine;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.engine.AudioEngine;
import com.dorlalin.free.tapemachine.engine.AudioEngineError;
import com.dorlalin.free.tapemachine.engine.AudioEngineFailureException;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.engine.AudioFile;

final class EngineReadyNotifier implements Runnable {
	final AudioEngineCallbacks owner;
	/**
	 * True when the engine has just started; it selects the one-time options and is passed on to
	 * onEngineReady.
	 */
	final boolean justStarted;
	final int sampleRate;

	EngineReadyNotifier(AudioEngineCallbacks owner, boolean justStarted,
			int sampleRate) {
		this.owner = owner;
		this.justStarted = justStarted;
		this.sampleRate = sampleRate;
	}

	@Override
	public void run() {
		// If a proxy exists, detach it from the service
		if (owner.controller.engineProxy != null) {
			// Done before the field is replaced, since the old reference is gone afterwards.
			owner.controller.engineProxy.detach();
		}
		try {
			// Create a new proxy to the Service
			owner.controller.engineProxy = new AudioEngineProxy(
					owner.controller.context, owner.controller.service);

			// These options apply only to an engine that just started; the maximum duration is set
			// in both cases.
			if (justStarted) {
				AudioEngineProxy eng = owner.controller.engineProxy;
				eng.setEditTmpDir(Config.getTmpDir(owner.controller.prefs.getNewFileFolder()));
				eng.setLogEnabled(owner.controller.prefs.isLoggingEnabled());
				// E.g. a buffer of 1000 frames with CHUNK_NFRAMES 256 gives 1000 / 256 = 3 chunks.
				final int bufSize = owner.controller.prefs.getReadBufferSize();
				// Chunk count is set only when the buffer size is at least the storage load;
				// integer division drops any remainder below one chunk.
				if (bufSize >= owner.controller.engineProxy.getCycleSize())
					owner.controller.engineProxy.storage
							.setReadBufferSize(bufSize / AudioEngine.CHUNK_NFRAMES);
				if (owner.controller.prefs.isIoDumpEnabled()) {
					// The dump directory is created on demand before the FLAC file is made in it.
					if (!Config.dumpDir.exists())
						Config.dumpDir.mkdirs();
					final AudioFile file = AudioFile.createRecordingFile(
							Config.dumpDir, AudioFile.FORMAT_FLAC);
					eng.process.setDumpFile(file, AudioFile.FORMAT_FLAC);
				}
			}
			// Licence state times 60: unlicensed (3) gives 180 s, licensed (0) no limit.
			owner.controller.engineProxy.process.setSoftLimit(owner.controller.prefs
					.getLicenseState() * 60);
			// Reached only when every step above succeeded; the listener gets the new proxy, the
			// rate passed in and the justStarted flag.
			owner.controller.listener.onEngineReady(
					owner.controller.engineProxy, sampleRate, justStarted);
		} catch (AudioEngineFailureException e) {
			// Engine failures are reported as error code 3 carrying the exception message.
			owner.controller.listener.onError(new AudioEngineError(
					3, e.getMessage()));
		} catch (AudioEngine.ProxyLockError e) {
			// The ProxyLockError constructor turns the lock error into code 6 with its message.
			owner.controller.listener.onError(new AudioEngineError(e));
		}
	}
}
