/*
 * Drives the engine's audio process through one AudioEngineProxy. State changes (mode, record
 * preparation, input gain, auto gain, soft limit, dump file, speed) go through
 * proxy.remoteProcess. Reads and seeks call static native functions with proxy.nativeHandle. A
 * failed remote call is logged with AudioEngineProxy.logRemoteException and swallowed, so the
 * setters give the caller no sign of it, and only prepareRecord returns a fallback. The native
 * calls have no error handling here. hasSeekFailed asks the native side whether the last seek went
 * wrong.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.RemoteException;

public final class AudioProcessFacade
{
	public AudioProcessFacade(AudioEngineProxy proxy)
	{
		this.proxy = proxy;
	}

	public final void setMode(int mode)
	{
		try 
		{
			proxy.remoteProcess.setState(mode);
		}
		catch (RemoteException e) 
		{
			AudioEngineProxy.logRemoteException(e);
		}
	}
	
	public final long prepareRecord(boolean preload)
	{
		long position;

		try
		{
			position = proxy.remoteProcess.prepareRecord(preload);
		}
		catch (RemoteException e)
		{
			AudioEngineProxy.logRemoteException(e);
			// -1 marks a failed remote call, so callers must check for it before treating the
			// result as a position.
			position = -1;
		}
		
		return position;
	}

	public final int getProcessState()
	{
		return AudioEngineProxy.nativeGetProcessState(proxy.nativeHandle);
	}

	public final long getHeadPosition()
	{
		return AudioEngineProxy.nativeGetHeadPosition(proxy.nativeHandle);
	}

	public final float getInputGain()
	{
		return AudioEngineProxy.nativeGetInputGain(proxy.nativeHandle);
	}

	public final void setInputGain(float gain)
	{
		try 
		{
			proxy.remoteProcess.setInputGain(gain);
		}
		catch (RemoteException e) 
		{
			AudioEngineProxy.logRemoteException(e);
		}
	}

	public final boolean isAutoGainEnabled()
	{
		return AudioEngineProxy.nativeIsAutoGainEnabled(proxy.nativeHandle);
	}
	
	public final void setAutoGain(boolean enabled)
	{
		try 
		{
			proxy.remoteProcess.setAutoGain(enabled);
		}
		catch (RemoteException e) 
		{
			AudioEngineProxy.logRemoteException(e);
		}
	}	
	
	public final void seekTo(long position, int mode)
	{
		AudioEngineProxy.nativeReadSeek(proxy.nativeHandle, position, mode);
	}
	
	public final void seekToFraction(double fraction, int mode)
	{
		// The value goes through AudioEngine.secondsToChunks at proxy.sampleRate. seekTo then
		// receives that converted count with the same mode, not the raw fraction.
		seekTo(AudioEngine.secondsToChunks(proxy.sampleRate, fraction), mode);
	}
	
	public final boolean hasSeekFailed()
	{
		return AudioEngineProxy.nativeSeekFailed(proxy.nativeHandle);
	}
	public final int getCpuUsage()
	{
		return AudioEngineProxy.nativeGetProcessCpuUsage(proxy.nativeHandle);
	}
	
	public final void setSoftLimit(int seconds)
	{
		try 
		{
			proxy.remoteProcess.setSoftLimit(seconds);
		}
		catch (RemoteException e) 
		{
			AudioEngineProxy.logRemoteException(e);
		}

	}
	
	public final void setDumpFile(AudioFile file, int format)
	{
		try 
		{
			// The third argument is always 0 from this facade.
			proxy.remoteProcess.setDumpFile(file, format, 0);
		}
		catch (RemoteException e) 
		{
			AudioEngineProxy.logRemoteException(e);
		}
	}

	public final float getSpeed()
	{
		return AudioEngineProxy.nativeGetSpeed(proxy.nativeHandle);
	}
	
	public final void setSpeed(float speed)
	{
		try 
		{
			proxy.remoteProcess.setSpeed(speed);
		}
		catch (RemoteException e) 
		{
			AudioEngineProxy.logRemoteException(e);
		}
	}
		
	/**
	 * Package-visible, and shared with whoever built it. It supplies remoteProcess, nativeHandle
	 * and sampleRate to every method.
	 */
	final AudioEngineProxy proxy;
}
