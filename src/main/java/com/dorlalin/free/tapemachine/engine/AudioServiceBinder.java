/*
 * Implements the service's remote interface on top of AudioService. Calls that change state are
 * posted to the service handler and return before they run: starting the engine, adding or
 * removing listeners, scanning and stopping. Queries lock on the service and read its engine. They
 * give 0, false or null unless the engine exists and reports ready.
 */
package com.dorlalin.free.tapemachine.engine;

import com.dorlalin.free.tapemachine.common.Log;

import java.io.File;

final class AudioServiceBinder extends AudioServiceStub {

	final AudioService service;
	
	
	AudioServiceBinder(AudioService audioService) {
		this.service = audioService;
	}
	
	
	@Override
	public final void startEngine(int flags, int inputSource, int sampleRate,
			int bufferSize, int cycleSize) {
		// The five arguments are captured in a BinderDispatchRunnable so startEngine runs later on
		// the handler's thread.
		service.handler.post(new BinderDispatchRunnable(this, flags,
				inputSource, sampleRate, bufferSize, cycleSize));
	}

	
	@Override
	public final boolean isActive() {
		boolean pb;
		synchronized (service) {
			pb = service.engine != null && service.engine.isReady();
		}
		return pb;
	}

	@Override
	public final int getSampleRate() {
		int pb;
		synchronized (service) {
			pb = service.engine != null ? service.engine.getSampleRate() : 0;
		}
		return pb;
	}

	@Override
	public final void addListener(AudioServiceListener callback) {
		service.handler.post(
				new RegisterListenerRunnable(this, callback));
	}

	@Override
	public final void removeListener(AudioServiceListener callback) {
		service.handler.post(new UnregisterListenerRunnable(
				this, callback));
	}

	@Override
	public final AudioProcessInterface getProcess() {
		AudioProcess pb;
		synchronized (service) {
			// Hands out the engine's process object only when ready; callers must handle null.
			pb = service.engine != null && service.engine.isReady() ? service.engine.process
					: null;
		}
		return pb;
	}

	@Override
	public final AudioFileSession getStorage() {
		AudioStorage pb;
		synchronized (service) {
			pb = service.engine != null && service.engine.isReady() ? service.engine.storage
					: null;
		}
		return pb;
	}

	@Override
	public final void scanFolder(String path) {
		// Message 1 carries the folder and message 2 stops. Both are handled later, so these calls
		// return before the work is done.
		service.handler.sendMessage(service.handler.obtainMessage(1,
				new File(path)));
	}

	@Override
	public final void stop() {
		// Queued on the same handler, so it is handled after work posted earlier.
		service.handler.sendEmptyMessage(2);
	}

	@Override
	public final boolean isStarted() {
		boolean pb;
		synchronized (service) {
			pb = service.engine != null && service.engine.isReady() ? service.engine.isStarted()
					: false;
		}
		return pb;
	}

	@Override
	public final void pause() {
		synchronized (service) {
			if (service.engine != null && service.engine.isReady()
					&& service.engine.isStarted())
				service.engine.pause();
		}
	}

	@Override
	public final void setPauseOnInCall(boolean enabled) {
		// Same flag as bit 1 of setConfig; whichever call comes last wins.
		service.handleCalls = enabled;
	}

	@Override
	public final int getClipboardLength() {
		int pb;
		synchronized (service) {
			pb = service.engine != null && service.engine.isReady() ? service.engine.getClipboardLength() : 0;
		}
		return pb;
	}

	@Override
	public final int getCycleSize() {
		synchronized (service) {
			return service.engine != null && service.engine.isReady() ? service.engine.getCycleSize() : 0;
		}
	}

	@Override
	public final int getLatency() {
		int pb;
		synchronized (service) {
			pb = service.engine != null && service.engine.isReady() ? service.engine.getLatency() : 0;
		}
		return pb;
	}
	
	@Override
	public final int getMinLatency() {
		synchronized (service) {
			return service.engine != null && service.engine.isReady() ? service.engine.getMinLatency() : 0;
		}
	}

	@Override
	public final void setConfig(int flags) {
		// Bit 1 enables pausing on calls and bit 2 keeps the file open; for example, flags 3 turns
		// both on and 0 turns both off.
		service.handleCalls = (flags & 1) != 0;
		service.keepFileOpen = (flags & 2) != 0;
	}

	@Override
	public final void setLogEnabled(boolean enable) {
		Log.setEnabled(enable);
	}

	@Override
	public final long getReadPosition() {
		long pos;
		synchronized (service) {
			// The ready check and the position read happen under one lock; the result is 0 when
			// not ready.
			pos = service.engine != null && service.engine.isReady() ? service.engine.process
					.getPosition() : 0L;
		}
		return pos;
	}

}
