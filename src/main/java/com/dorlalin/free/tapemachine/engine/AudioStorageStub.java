/*
 * Server half of the same interface: a Binder subclass that decodes incoming transactions and
 * dispatches them to the abstract AudioFileSession methods a concrete subclass implements. Each
 * case checks the interface token and reads arguments in exactly the order AudioStorageProxy
 * writes them. It then calls the method and writes a no-exception header followed by any result.
 * asInterface chooses between this local object and a proxy, so callers in the same process skip
 * parcelling entirely. DESCRIPTOR and the transaction codes are shared with the proxy and must
 * stay identical on both sides.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AudioStorageStub extends Binder implements AudioFileSession
{
	/**
	 * Interface token written first by the proxy. enforceInterface throws SecurityException when
	 * an incoming request carries a different token.
	 */
	static final String DESCRIPTOR = "com.dorlalin.free.tapemachine.engine.IAudioStorage";

	/**
	 * Codes start at IBinder.FIRST_CALL_TRANSACTION, which is 1, and each must equal what the
	 * proxy sends. Renumbering only one side would route calls to the wrong method.
	 */
	static final int OPENFILE_TRANSACTION = 1;
	static final int COMMIT_TRANSACTION = 2;
	static final int RENAME_TRANSACTION = 3;
	static final int GETFILE_TRANSACTION = 4;
	static final int ISOPEN_TRANSACTION = 5;
	static final int GETFORMAT_TRANSACTION = 6;
	static final int SETBUFFERSIZE_TRANSACTION = 7;
	static final int GETCHANNELS_TRANSACTION = 8;
	static final int GETBUFFERSIZE_TRANSACTION = 9;
	static final int GETSAMPLERATE_TRANSACTION = 10;
	static final int GETVERSIONINFO_TRANSACTION = 11;
	static final int CLOSE_TRANSACTION = 12;

	public AudioStorageStub() 
	{
		// Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
		// returns it directly.
		attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Cast an IBinder object into an audio storage interface,
	 * generating a proxy if needed.
	 */
	public static AudioFileSession asInterface(IBinder obj)
	{
		// A null binder yields null, not a proxy.
		if (obj == null) 
		{
			return null;
		}
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		// When the binder holds a local AudioFileSession it is returned as is. Otherwise every
		// call goes through a new AudioStorageProxy.
		if (((iin!=null)) && (iin instanceof AudioFileSession))
		{
			return ((AudioFileSession)iin);
		}
		return new AudioStorageProxy(obj);
	}
	
	public IBinder asBinder() 
	{
		return this;
	}

	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException 
	{
		switch (code)
		{
			// Answers the descriptor query without enforceInterface, since such requests carry no
			// token.
			case INTERFACE_TRANSACTION: 
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
	
			case OPENFILE_TRANSACTION: 
			{
				data.enforceInterface(DESCRIPTOR);
				AudioFile _arg0;
				// 1 means an AudioFile follows, 0 means the caller passed null.
				if (0 != data.readInt()) 
				{
					_arg0 = (AudioFile) AudioFile.CREATOR.createFromParcel(data);
				} 
				else
				{
					_arg0 = null;
				}
				int _arg1;
				_arg1 = data.readInt();
				int _arg2;
				_arg2 = data.readInt();
				int _arg3;
				_arg3 = data.readInt();
				int _result = openFile(_arg0, _arg1, _arg2, _arg3);
				// writeNoException precedes the result because the proxy calls readException
				// before readInt.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
	
			case COMMIT_TRANSACTION:
			{
				data.enforceInterface(DESCRIPTOR);
				commit();
				reply.writeNoException();
				return true;
			}
	
			case RENAME_TRANSACTION:
			{
				data.enforceInterface(DESCRIPTOR);
				AudioFile _arg0;
				if (0 != data.readInt()) 
				{
					_arg0 = (AudioFile) AudioFile.CREATOR.createFromParcel(data);
				}
				else
				{
					_arg0 = null;
				}
				rename(_arg0);
				reply.writeNoException();
				return true;
			}
	
			case GETFILE_TRANSACTION:
			{
				data.enforceInterface(DESCRIPTOR);
				AudioFile _result = getFile();
				reply.writeNoException();
				if (_result != null)
				{
					reply.writeInt(1);
					// PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value, letting it
					// release resources after writing itself.
					_result.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} 
				else 
				{
					reply.writeInt(0);
				}
				return true;
			}
												
			case ISOPEN_TRANSACTION:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean _result = hasFile();
				reply.writeNoException();
				// Encoded as 1 or 0 for the proxy's nonzero test.
				reply.writeInt(_result ? 1 : 0);
				return true;
			}

			case GETFORMAT_TRANSACTION:
			{
				
				data.enforceInterface(DESCRIPTOR);
				AudioFormat _result = getFormat();
				reply.writeNoException();
				if (_result != null) 
				{
					reply.writeInt(1);
					_result.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} 
				else 
				{
					reply.writeInt(0);
				}
				return true;
			}
			
			case SETBUFFERSIZE_TRANSACTION:
			{
				
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				setReadBufferSize(_arg0);
				reply.writeNoException();
				return true;

			}
			case GETCHANNELS_TRANSACTION:
			{
				data.enforceInterface(DESCRIPTOR);
				int _result = getChannelsNum();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case GETBUFFERSIZE_TRANSACTION:
			{
				data.enforceInterface(DESCRIPTOR);
				int _result = getReadBufferSize();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;

			}
			case GETSAMPLERATE_TRANSACTION:
			{
				data.enforceInterface(DESCRIPTOR);
				int _result = getFileSamplerate();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case GETVERSIONINFO_TRANSACTION:
			{
				data.enforceInterface(DESCRIPTOR);
				String _result = getVersionInfo();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
	
			case CLOSE_TRANSACTION:
			{
				data.enforceInterface(DESCRIPTOR);
				close();
				reply.writeNoException();
				return true;
			}
		}
		// Unknown codes fall through to Binder, which handles system transactions and returns
		// false for anything else.
		return super.onTransact(code, data, reply, flags);
	}

}
