/*
 * Client half of a binder interface for an audio file session. Each method packs its arguments
 * into a fresh Parcel and sends it under a fixed transaction code from AudioStorageStub, then
 * unpacks the reply. Every request starts with the interface token, which the stub checks with
 * enforceInterface. Every reply is passed through readException before any result is read, so a
 * failure on the remote side is rethrown here. Nullable objects travel behind a 1/0 presence int
 * that matches the stub's reads. Instances come from AudioStorageStub.asInterface when the binder
 * has no local AudioFileSession.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the audio storage interface, forwarding each call
 * through the remote binder.
 */
final class AudioStorageProxy implements AudioFileSession
{
	@Override
	public final IBinder asBinder()
	{
		return binder;
	}

	@Override
	public final int openFile(AudioFile file, int format, int quality, int flags) throws RemoteException
	{
		Parcel _data = Parcel.obtain();

		Parcel _reply = Parcel.obtain();
		int _result;
		try
		{
			_data.writeInterfaceToken(AudioStorageStub.DESCRIPTOR);
			// A null file is sent as a single 0. Otherwise a 1 is followed by the file's own
			// fields, so the stub knows whether to call AudioFile.CREATOR.
			if (file != null)
			{
				_data.writeInt(1);
				file.writeToParcel(_data, 0);
			}
			else
			{
				_data.writeInt(0);
			}
			// This order must match the stub's reads: format, quality, flags, which arrive as
			// _arg1 to _arg3. Swapping two of them here would silently swap the values on the far
			// side.
			_data.writeInt(format);
			_data.writeInt(quality);
			_data.writeInt(flags);
			// Flags 0 makes this a blocking two-way call, so _reply is filled before transact
			// returns.
			binder.transact(AudioStorageStub.OPENFILE_TRANSACTION, _data, _reply, 0);
			// Must come before readInt. It consumes the header the stub writes with
			// writeNoException, and it throws if the remote side failed.
			_reply.readException();
			_result = _reply.readInt();
		}
		finally
		{
			// Both parcels are recycled even when transact or readException throws, so the pooled
			// parcels are never leaked. The result was already copied into _result.
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public final void commit() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain(); 

		try
		{
			_data.writeInterfaceToken(AudioStorageStub.DESCRIPTOR);
			binder.transact(AudioStorageStub.COMMIT_TRANSACTION, _data, _reply, 0);
			_reply.readException();
		}
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
	}


	@Override
	public final void rename(AudioFile file) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try
		{
			_data.writeInterfaceToken(AudioStorageStub.DESCRIPTOR);
			// Uses the same 1/0 presence flag as openFile, which the stub's RENAME case reads
			// before calling AudioFile.CREATOR.
			if (file != null)
			{
				_data.writeInt(1);
				file.writeToParcel(_data, 0);
			}
			else
			{
				_data.writeInt(0);
			}

			binder.transact(AudioStorageStub.RENAME_TRANSACTION, _data, _reply, 0);
			_reply.readException();
		}
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final AudioFile getFile() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		AudioFile _result;
		try
		{
			_data.writeInterfaceToken(AudioStorageStub.DESCRIPTOR);
			binder.transact(AudioStorageStub.GETFILE_TRANSACTION, _data, _reply, 0);
			_reply.readException();
			// A 0 flag means the remote getFile returned null, so no AudioFile fields follow in
			// the reply.
			if (0 != _reply.readInt())
			{
				_result = (AudioFile) AudioFile.CREATOR.createFromParcel(_reply);
			}
			else
			{
				_result = null;
			}
		}
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public final boolean hasFile() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try
		{
			_data.writeInterfaceToken(AudioStorageStub.DESCRIPTOR);
			binder.transact(AudioStorageStub.ISOPEN_TRANSACTION, _data, _reply, 0);
			_reply.readException();
			// The stub encodes the boolean as 1 or 0. Any nonzero int is taken as true.
			_result = (0 != _reply.readInt());
		}
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public final AudioFormat getFormat() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		AudioFormat _result;
		try
		{
			_data.writeInterfaceToken(AudioStorageStub.DESCRIPTOR);
			binder.transact(AudioStorageStub.GETFORMAT_TRANSACTION, _data, _reply, 0);
			_reply.readException();
			// A 0 flag means the remote getFormat returned null and nothing else follows.
			if (0 != _reply.readInt())
			{
				_result = (AudioFormat) AudioFormat.CREATOR.createFromParcel(_reply);
			}
			else
			{
				_result = null;
			}
		}
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public final void setReadBufferSize(int position) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain(); 

		try
		{
			_data.writeInterfaceToken(AudioStorageStub.DESCRIPTOR);
			// The stub reads this single int as _arg0 and passes it unchanged to
			// setReadBufferSize.
			_data.writeInt(position);
			binder.transact(AudioStorageStub.SETBUFFERSIZE_TRANSACTION, _data, _reply, 0);
			_reply.readException();
			
		}
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
	
	}

	

	@Override
	public final int getChannelsNum() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try
		{
			_data.writeInterfaceToken(AudioStorageStub.DESCRIPTOR);
			binder.transact(AudioStorageStub.GETCHANNELS_TRANSACTION, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		}

		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public final int getReadBufferSize() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try
		{
			_data.writeInterfaceToken(AudioStorageStub.DESCRIPTOR);
			binder.transact(AudioStorageStub.GETBUFFERSIZE_TRANSACTION, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		}
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public final int getFileSamplerate() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try
		{
			_data.writeInterfaceToken(AudioStorageStub.DESCRIPTOR);
			binder.transact(AudioStorageStub.GETSAMPLERATE_TRANSACTION, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		}

		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public final String getVersionInfo() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		String _result;
		try
		{
			_data.writeInterfaceToken(AudioStorageStub.DESCRIPTOR);
			binder.transact(AudioStorageStub.GETVERSIONINFO_TRANSACTION, _data, _reply, 0);
			_reply.readException();
			// Parcel.readString yields null if the remote getVersionInfo returned null.
			_result = _reply.readString();
		}

		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public final void close() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain(); 

		try
		{
			_data.writeInterfaceToken(AudioStorageStub.DESCRIPTOR);
			binder.transact(AudioStorageStub.CLOSE_TRANSACTION, _data, _reply, 0);
			_reply.readException();
		}
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * Wraps the binder of the remote session. Every method of this class transacts through it.
	 */
	AudioStorageProxy(IBinder binder)
	{
		this.binder = binder;
	}
	
	/**
	 * Assigned only in the constructor and used by every call, including asBinder.
	 */
	private IBinder binder;
}
