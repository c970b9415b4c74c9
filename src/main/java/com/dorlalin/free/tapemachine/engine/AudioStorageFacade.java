/*
 * Gives clients one object for the engine's file storage: opening, committing and closing a file,
 * querying its format, length and status, and controlling read buffering, the read window and
 * looping. Every method reads proxy at call time, so this facade sees the same remoteStorage and
 * nativeHandle as anything else sharing that AudioEngineProxy. Fallbacks differ by method
 * (ERROR_OPEN, null, false, 0, "N/A"), and the void remote calls give callers no sign that they
 * failed.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.RemoteException;

/**
 * Client-side wrapper around the engine's storage. Calls through proxy.remoteStorage are remote: each one catches
 * RemoteException, logs it and returns a fallback instead of throwing. The native* calls use
 * proxy.nativeHandle directly and have no fallback.
 */
public final class AudioStorageFacade {
     /**
      * Package-visible. It supplies remoteStorage for the remote calls and nativeHandle for the
      * native ones.
      */
     final AudioEngineProxy proxy; 
    
    public AudioStorageFacade(AudioEngineProxy proxy) {
        this.proxy = proxy;
    }

     /**
      * Returns AudioStorage.ERROR_OPEN when the remote call fails, so callers must check the
      * result rather than wait for an exception.
      */
     public final int openFile(AudioFile audioFile, int format, int quality, int flags) {
    	try {
            return proxy.remoteStorage.openFile(audioFile, format, quality, flags);
        } catch (RemoteException e) {
            AudioEngineProxy.logRemoteException(e);
            return AudioStorage.ERROR_OPEN;
        }
    }
    
    
    public final void commit() {
		try {
			// A failed commit is only logged, so the caller cannot tell whether the data was
			// committed.
			proxy.remoteStorage.commit();
		} catch (RemoteException e) {
			AudioEngineProxy.logRemoteException(e);
		}
	}
    

     /**
      * Null when the remote call fails.
      */
     public final AudioFile getCurrentFile() {
    	 try {
             return proxy.remoteStorage.getFile();
         } catch (RemoteException e) {
             AudioEngineProxy.logRemoteException(e);
             return null;
         }
	}

     /**
      * False on remote failure, so a broken connection reads as inactive.
      */
     public final boolean hasFile() {
         try {
             return proxy.remoteStorage.hasFile();
         } catch (RemoteException e) {
         	AudioEngineProxy.logRemoteException(e);
             return false;
         }
     }


     public final long getTotalLength() {
    	 // There is no try/catch here; whatever the native call returns goes straight to the
    	 // caller, with no fallback value.
    	 return AudioEngineProxy.nativeGetTotalLength(proxy.nativeHandle);
     }


     public final AudioFormat getFormat() {
    	 try {
    		 return proxy.remoteStorage.getFormat();
         } catch (RemoteException e) {
             AudioEngineProxy.logRemoteException(e);
             // Null on remote failure, so callers must check it before reading fields such as
             // mimetype.
             return null;
         }
     }

     /**
      * 0 on remote failure, which callers cannot tell apart from a real zero.
      */
     public final int getReadBufferSize() {
    	 try {
             return proxy.remoteStorage.getReadBufferSize();
         } catch (RemoteException e) {
             AudioEngineProxy.logRemoteException(e);
             return 0;
         }
     }

     /**
      * 0 on remote failure, as above.
      */
     public final int getFileSampleRate() {
    	 try {
    		 return proxy.remoteStorage.getFileSamplerate();
         } catch (RemoteException e) {
             AudioEngineProxy.logRemoteException(e);
             return 0;
         }
	}

     public final int getStorageError() {
         return AudioEngineProxy.nativeGetStorageError(proxy.nativeHandle);
     }
     
     public final void setReadBufferSize(int nChunks) {
    	 try {
             // nChunks is passed through as given, with no range check here. A failed call is only
             // logged, and nothing is returned to signal it.
             proxy.remoteStorage.setReadBufferSize(nChunks);
         } catch (RemoteException e) {
         	AudioEngineProxy.logRemoteException(e);
         }
     }

     public final int getChannelCount() {
    	 try {
             return proxy.remoteStorage.getChannelsNum();
         } catch (RemoteException e) {
             AudioEngineProxy.logRemoteException(e);
             // 0 on remote failure, which a caller could take as a channel count; check for it
             // before dividing by it.
             return 0;
         }
    }

     public final boolean isStorageWritable() {
    	 return AudioEngineProxy.nativeIsStorageWritable(proxy.nativeHandle);
     }

     public final float getMaxDuration() {
    	 return AudioEngineProxy.nativeGetMaxDuration(proxy.nativeHandle);
     }

     /**
      * Falls back to "N/A" so a failed call still yields text to display.
      */
     public final String getStatusText() {
    	 try {
    		 return proxy.remoteStorage.getVersionInfo();
         } catch (RemoteException e) {
             AudioEngineProxy.logRemoteException(e);
             return "N/A";
         }
     }

     public final int getStorageLoad() {
    	 return AudioEngineProxy.nativeGetStorageLoad(proxy.nativeHandle);
     }

     public final int getFileIndexProgress() {
    	 return AudioEngineProxy.nativeGetFileIndexProgress(proxy.nativeHandle);
     }
     
     /**
      * Failures are logged and swallowed, and the caller gets no sign that the close did not
      * happen.
      */
     public final void close() {
    	 try {
             proxy.remoteStorage.close();
         } catch (RemoteException e) {
         	AudioEngineProxy.logRemoteException(e);
         }
     }

     public final void setReadWindow(long offsetBytes, long lengthBytes) {
    	 // Both values are byte counts passed straight to native code; nothing here checks them
    	 // against getTotalLength.
    	 AudioEngineProxy.nativeSetReadWindow(proxy.nativeHandle, offsetBytes, lengthBytes);
     }


     public final void setLoopEnabled(boolean enable) {
    	 // The flag is set natively on the same handle that isLoopEnabled reads, so the two stay
    	 // consistent without a remote round trip.
    	 AudioEngineProxy.nativeSetLoopEnabled(proxy.nativeHandle, enable);
     }


     public final boolean isLoopEnabled() {
    	 return AudioEngineProxy.nativeIsLoopEnabled(proxy.nativeHandle);
     }

}
