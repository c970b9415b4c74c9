/*
 * File system helpers for copying, moving, deleting and unzipping, plus reading text and asking
 * native code which file system a path is on. move and copyTree both run transferTree, which walks
 * a tree depth first. It creates target folders before their contents and, when moving, deletes
 * source folders only after their contents are gone. Single files are moved by rename when source
 * and target share a file system id, and by safeCopy plus delete otherwise; safeCopy protects an
 * existing target by copying to a temporary sibling first. The listener hears of each step and can
 * cancel through its onProgress result, which becomes FileOperationCanceledException.
 */
package com.dorlalin.free.tapemachine.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil 
{
	static final String TAG = FileUtil.class.getSimpleName();
	
	/**
	 * Loading and initializing native code here means any use of the class first pulls in the
	 * library that getFileSystemId needs.
	 */
	static
	{
		NativeLibraryLoader.loadNative();
		nativeInit();
	}
	
	public static void copy(File in, File out) throws IOException
	{
		try
		{
			// A null callback gives copyFile no way to cancel, so the caught exception cannot
			// arise here.
			copyFile(in, out, null);
		}
		catch (FileOperationCanceledException e)
		{
			// Shouldn't happen
		}
	}
	
	private static void safeCopy(File in, File out, ProgressCallback callback) throws FileOperationCanceledException, IOException
	{
		// Copying straight over an existing file would destroy it on failure, so the data goes to
		// a temporary sibling that replaces the target only once complete.
		if (out.exists())
		{
			File dir = out.getParentFile();
			String tmpName = out.getName() + ".tmp";
			File tmpFile = new File(dir, tmpName);
			// Picks the first unused name: name.tmp, then name.tmp.1, name.tmp.2, and so on.
			for (int i=1; tmpFile.exists(); i++)
			{
				tmpFile = new File(dir, tmpName + "." + i);
			}
			try
			{
				copyFile(in, tmpFile, callback);
				Log.debug(TAG, "Safe copy: renaming " + tmpFile + " to " + out);
				if (!tmpFile.renameTo(out))
				{
					throw new IOException("Safe copy: failed to rename " + tmpFile + " to " + out);
				}
			}
			finally
			{
				// Also runs on success, but a successful rename leaves no temporary, so only
				// leftovers from a failed copy, cancel or failed rename are removed.
				if (tmpFile.exists())
				{
					Log.debug(TAG, "Safe copy: deleting " + tmpFile);
					tmpFile.delete();
				}
			}
		}
		else
		{
			try
			{
				copyFile(in, out, callback);
			}
			catch (Throwable t)
			{
				// There is no earlier file to protect here, so partial output from a failure or
				// cancel is deleted before the exception is rethrown.
				if (out.exists())
				{
					Log.debug(TAG, "Safe copy: deleting " + out);
					out.delete();
				}
				throw t;
			}
		}
	}
	
	// Does not make any check
	private static void copyFile(File in, File out, ProgressCallback callback) throws FileOperationCanceledException, IOException
	{
		Log.debug(TAG, "Copying file " + in + " to " + out);
		
		// Opening the FileOutputStream below truncates any existing content, so an existing target
		// is overwritten from the start.
		if (!out.exists())
		{
			out.createNewFile();
		}

	    FileChannel sourceChannel = null;
	    try
	    {
	    	sourceChannel = new FileInputStream(in).getChannel();
		    FileChannel destinationChannel = null;
		    try
		    {
		        long pos = 0;
		        long count;
		        // Size is read once; an empty source skips the loop, so no progress is reported
		        // and nothing divides by zero.
		        long length = sourceChannel.size();
		        destinationChannel = new FileOutputStream(out).getChannel();
		        int lastProgress = -1;
		        int progress;
		        while(pos < length)
		        {
		            // Chunks of at most 64 KiB let progress and cancel be checked between
		            // transfers.
		            count = 64 * 1024;
		            long transCount = destinationChannel.transferFrom(sourceChannel, pos, count);
		            pos += transCount;
		            if (callback != null)
		            {
		            	// Progress is reported only when the whole percentage changes. Example: a
		            	// 200 KiB file reaches 64, 128, 192 and 200 KiB, reporting 32, 64, 96 and
		            	// 100.
		            	progress = (int)(100 * pos / length);
		            	if (progress != lastProgress)
		            	{
		            		lastProgress = progress;
		            		if (!callback.onProgress(progress, transCount))
		            		{
		            			// A false return cancels; safeCopy then removes the partial
		            			// output.
		            			throw new FileOperationCanceledException("File copy canceled");
		            		}
		            	}
		            }
		        }
		    }
		    finally
		    {
		    	// The nested finally blocks close the destination and then the source, each even
		    	// when the copy or the other close throws.
		    	if (destinationChannel != null)
		    	{
		    		destinationChannel.close();
		    	}
		    }
	    }
	    finally
	    {
	    	if (sourceChannel != null)
	    	{
	    		sourceChannel.close();
	    	}
	    }
	}
	
	/**
	 * Recursive worker for move and copyTree; the listener doubles as the progress callback for
	 * file copies and cancel checks.
	 */
	private static void transferTree(File in, File out, ProgressListener listener, boolean isMove) throws FolderCreateException, FileDeleteException, FileConflictException, FileOperationCanceledException, FolderNestingException, RenameFailedException, IOException
	{
		if (in.isDirectory())
		{
			// Rejects copying or moving a folder into its own subtree, which would otherwise
			// recurse into the copies it keeps creating.
			if (isUnder(out, in))
			{
				throw new FolderNestingException(in, out);
			}
			// An existing folder target is merged into; a plain file in its place is a conflict.
			if (out.exists())
			{
				if (!out.isDirectory())
				{
					throw new FileConflictException(in, out);					
				}
			}
			else
			{
				Log.debug(TAG, "Creating directory " + out);
				// mkdir needs the parent to exist, which holds during recursion because parents
				// are made first; onFileStart is sent only for folders created here, not for
				// merged ones.
				if (out.mkdir())
				{
					checkCancel(listener);
					if (listener != null)
					{
						listener.onFileStart(out);
					}
				}
				else
				{
					throw new FolderCreateException(out);
				}
			}
			File[] inFiles = in.listFiles();
			// listFiles returns null on an I/O or permission failure; this is reported instead of
			// being treated as an empty folder.
			if (inFiles == null)
			{
				throw new IOException("Failed to list " + in);
			}
			for (File inFile : inFiles)
			{
				File outFile = new File(out, inFile.getName());
				transferTree(inFile, outFile, listener, isMove);
			}
			// The source folder is removed only after all its children have been moved out, since
			// File.delete only removes empty folders.
			if (isMove)
			{
				Log.debug(TAG, "Deleting directory " + in);
				if (in.delete())
				{
					checkCancel(listener);
					if (listener != null)
					{
						listener.onFileDone(in);
					}
				}
				else
				{
					throw new FileDeleteException(in);
				}
			}
		}
		else
		{
			// A plain file may overwrite an existing file target but never a folder.
			if (out.exists() && out.isDirectory())
			{
				throw new FileConflictException(in, out);
			}
			if (isMove)
			{
				// getFileSystemIdFor walks up to the nearest existing folder, so a target that
				// does not exist yet still gets its drive's id; equal ids mean a cheap rename,
				// different ids mean copy then delete.
				long inFsId = getFileSystemIdFor(in);
				long outFsId = getFileSystemIdFor(out);
				boolean isRename = inFsId == outFsId;
				if (isRename)
				{
					Log.debug(TAG, "Renaming file " + in + " to " + out);
					if (!in.renameTo(out))
					{
						throw new RenameFailedException(in, out);
					}
				}
				else
				{
					safeCopy(in, out, listener);
					Log.debug(TAG, "Deleting file " + in);
					if (!in.delete())
					{
						throw new FileDeleteException(in);
					}
				}
				// Checked only once the file has fully moved, so a cancel here stops the walk
				// before the next item.
				checkCancel(listener);
				if (listener != null)
				{
					listener.onFileMoved(in, out, isRename);
				}
			}
			else
			{
				// Copy mode gets no separate cancel check; cancelling happens only through the
				// progress callback inside the copy.
				safeCopy(in, out, listener);
				if (listener != null)
				{
					listener.onFileCopied(in, out);
				}
			}
		}
	}
	
	/**
	 * onProgress with -1 marks a step with no percentage; the return value alone decides whether
	 * to go on.
	 */
	private static void checkCancel(ProgressCallback progress) throws FileOperationCanceledException
	{
		if (progress != null)
		{
			// Check for atomic operation
			if (!progress.onProgress(-1, 16))
			{
				throw new FileOperationCanceledException("Canceled upon atomic operation");
			}
		}
	}
	
	public static void move(File in, File out, ProgressListener progress) throws FolderCreateException, FileDeleteException, FileConflictException, FileOperationCanceledException, FolderNestingException, RenameFailedException, IOException
	{
		transferTree(in, out, progress, true);
	}

	public static void copyTree(File in, File out, ProgressListener progress) throws FolderCreateException, FileConflictException, FileOperationCanceledException, FolderNestingException, IOException
	{
		try
		{
			// With isMove false, the delete and rename branches are never reached, so those two
			// exceptions cannot arise.
			transferTree(in, out, progress, false);
		}
		catch (FileDeleteException e)
		{
			// Shouldn't happen
		}
		catch (RenameFailedException e)
		{
			// Shouldn't happen
		}
	}

	/**
	 * Walks f's parents with getParentFile and equals, comparing paths as written without
	 * resolving them. Example: /a/b/c is under /a, /a is not under /a, and a relative path never
	 * matches an absolute one.
	 */
	public static boolean isUnder(File f, File d)
	{
		do
		{
			f = f.getParentFile();
			if (f == null)
			{
				return false;
			}
		}
		while (!f.equals(d));
		return true;
	}

	public static boolean isSameOrUnder(File f, File d)
	{
		return f.equals(d) || isUnder(f, d);
	}

	/**
	 * Children go first because File.delete only removes empty folders. If listFiles returns null,
	 * the folder's own delete then fails with FileDeleteException; a missing file fails the same
	 * way.
	 */
	private static void deleteRecursive(File file, ProgressListener progress) throws FileDeleteException, FileOperationCanceledException
	{
	    boolean isDirectory = file.isDirectory();
	    if (isDirectory)
	    {
	        final File[] files = file.listFiles();
	        if (files != null)
	        {
	            for (int i = 0; i < files.length; i++)
	            {
	                deleteRecursive(files[i], progress);
	            }
	        }
	    }
	    Log.debug(TAG, "Deleting file/folder " + file);
	    if (file.delete())
	    {
	    	if (progress != null)
	    	{
	    		if (isDirectory)
	    		{
	    			progress.onFileDone(file);
	    		}
	    		else
	    		{
	    			progress.onFileDeleted(file);
	    		}
	    		// The cancel check follows each successful delete, so items already deleted stay
	    		// gone.
	    		if (!progress.onProgress(-1, 16))
	    		{
	    			throw new FileOperationCanceledException("Recursive delete canceled");
	    		}
	    	}
	    	
	    }
	    else
	    {
	    	throw new FileDeleteException(file);
	    }
	}
	
	/**
	 * Deletes the provided file or folder
	 */
	public static void delete(File file) throws FileDeleteException
	{
		try
		{
			deleteRecursive(file, null);
		}
		catch (FileOperationCanceledException e)
		{
			// Shouldn't happen
		}
	}

	/**
	 * Extracts every entry of the archive under outFolder and reports progress once per entry; the
	 * callback can stop early, leaving entries already written in place.
	 */
	public static void unzip(File archive, File outFolder, ProgressCallback callback) throws IOException
	{
		ZipFile zip = new ZipFile(archive);
		Log.debug(TAG, "Opened zip archive: " + archive.getAbsolutePath());
		try
		{
		    Enumeration<?> entries = zip.entries();
		    int totalSize = zip.size();
		    int index = 0;
		    while (entries.hasMoreElements())
		    {
		    	// The output folder is created only once there is an entry, so an empty archive
		    	// leaves no folder behind.
		    	if (!outFolder.exists())
		    	{
		    		outFolder.mkdirs();
		    	}
		        ZipEntry entry = (ZipEntry) entries.nextElement();
		        File entryFile = new File(outFolder, entry.getName());
		        
		        // Make sure entry file is -strictly- under folder (avoid breaking out of out folder)
		        if (!isUnder(entryFile.getCanonicalFile(), outFolder.getCanonicalFile()))
		        {
		        	// Canonical paths resolve ".." and links, so an entry such as ../x lands
		        	// outside the folder and is refused before anything is written for it.
		        	throw new IOException("Inconsistent zip entry: " + entry.getName());
		        }
		        
		        // Counts the bytes written for this entry; folders report 0.
		        long size = 0;
		        if (entry.isDirectory())
		        {
		            Log.debug(TAG, "Creating directory: " + entryFile.getAbsolutePath());
		            entryFile.mkdirs();
		        }
		        else
		        {
		            // The archive need not list an entry's folders before the entry.
		            entryFile.getParentFile().mkdirs();
		            // A file already at the entry path is overwritten.
		            FileOutputStream out = new FileOutputStream(entryFile);
		            Log.debug(TAG, "Extracting: " + entryFile.getAbsolutePath());
		            try
		            {
		            	InputStream in = zip.getInputStream(entry);
		            	try
		            	{
				            byte[] buffer = new byte[4096];
				            int count;
				            do
				            {
				            	count = in.read(buffer);
				            	if (count > 0)
				            	{
				            		size += count;
				            		out.write(buffer, 0, count);
				            	}
				            }
				            while (count > 0);
		            	}
		            	finally
		            	{
		            		in.close();
		            	}
		            }
		            finally
		            {
		            	out.close();
		            }
		        }
		        // The percent is taken before index grows, so four entries report 0, 25, 50 and
		        // 75, never 100; totalSize is at least 1 whenever an entry exists. A false return
		        // stops the loop, and the zip is still closed.
		        if (callback != null && !callback.onProgress(index++ * 100 / totalSize, size))
		        {
		        	break;
		        }
		    }
		}
		finally
		{
		    zip.close();
		}
	}
	
	/**
	 * FileReader decodes with the platform default charset.
	 */
	public static String readText(File in) throws IOException
	{
		StringBuffer text = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(in.getAbsolutePath()));
		try
		{
			char[] inBuffer = new char[1024];
			while (true)
			{
				int nb = reader.read(inBuffer);
				if (nb != -1)
				{
					text.append(String.valueOf(inBuffer, 0, nb));
					inBuffer = new char[1024];
				}
				else
				{
					break;
				}
			}
		}
		finally
		{
			reader.close();
		}
		return text.toString();
	}

	private static native long getFileSystemId(String name);
	
	private static native void nativeInit();
	
	/**
	 * Walks up to the nearest existing ancestor and queries that path; returns 0 when no ancestor
	 * exists.
	 */
	public static long getFileSystemIdFor(File f)
	{
		while (!f.exists())
		{
			f = f.getParentFile();
			if (f == null)
			{
				return 0;
			}
		}
		return getFileSystemId(f.getAbsolutePath());
	}
	
	/**
	 * Receives file events as event and state codes together with a file path and an extension.
	 */
	public static interface OnFileEventListener
	{
		void onFileEvent(int event, int state, String file, String ext);
		
	}
	
	public static int EVENT_OPEN_ERROR;
	public static int EVENT_OPENING;
	public static int EVENT_OPENED;
	public static int EVENT_CLOSING;
	public static int EVENT_CLOSED;
	public static int EVENT_CLOSED_EMPTY;
	public static int EVENT_MODIFIED;
	public static int EVENT_MOVED;
	public static int EVENT_COMMITED;
	public static int EVENT_DELETED;
	public static int EVENT_CONVERTED;
	
	/**
	 * Finds the root of the storage device that contains the passed file.
	 */
	public static File findStorageRoot(File file)
	{
		// Check device id to see when is the file system changing.
		File curDir = file;
		// Unlike getFileSystemIdFor, this queries the file itself; an id of 0 counts as failure
		// and yields null.
		long fsId = FileUtil.getFileSystemId(curDir.getAbsolutePath());
		if (fsId != 0)
		{
			for (;;)
			{
				File parentDir = curDir.getParentFile();
				// Climbs while the parent is on the same device and writable, so the root is the
				// highest writable folder on that device; "/" has no parent.
				if (parentDir != null
						&& FileUtil.getFileSystemId(parentDir.getAbsolutePath()) == fsId && parentDir.canWrite())
				{
					curDir = parentDir;
					continue;
				}
				else
				{
					break;
				}
			}
			// Example: if /mnt/sdcard/music and /mnt/sdcard share an id but /mnt has another, the
			// root is /mnt/sdcard.
			return curDir;
		}
		else
		{
			return null;
		}
	}
}
