/*
 * Engine exception naming the library that failed to load. The name is kept both in the message
 * and in a public field for callers.
 */
package com.dorlalin.free.tapemachine.engine;

/**
 *	Occurs when a library could not be loaded.
 *
 */
public final class LibraryLoadException extends AudioEngineException 
{
	/**
	 * Creates a new exception, with the name of the library that could not be loaded.
	 * 
	 * @param libraryName the name of the library that could not be loaded.
	 */
	public LibraryLoadException(String libraryName)
	{
		super("Failed to load library: " + libraryName);
		this.libraryName = libraryName;
	}
	/**
	 * The name of the library that could not be loaded.
	 */
	public String libraryName;
}
