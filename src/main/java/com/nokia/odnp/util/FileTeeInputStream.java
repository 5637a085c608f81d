/*
 * Wraps an input stream so that every byte returned to the caller is also written to a dump file.
 * Errors from the real stream propagate, while dump-file errors are always swallowed so that a
 * failing dump never disturbs the read. openTee is the only way to build one.
 */
package com.nokia.odnp.util;

import com.nokia.odnp.dump.DumpFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tees in data read from this stream to target dump file.
 */

public final class FileTeeInputStream extends FilterInputStream
	{
	private final OutputStream fileStream; // target dump file

	/**
	 * Initializes this tee instance.
	 * @param in real input stream to be read.
	 * @param fileStream output stream to tee data to.
	 */

	private FileTeeInputStream(InputStream in, OutputStream fileStream)
		{
		super(in);
		this.fileStream = fileStream;
		}

	/**
	 * Opens a tee of real input stream to a debug file. Tee always opens successfully but silently gives up
	 * writing to dump file if any error occurs. Original input stream is always returned if tee fails to open.
	 * @param source input stream to be teed.
	 * @param fileName dump file name.
	 * @return tee created from source or source itself if dump cannot be opened.
	 */

	public static InputStream openTee(InputStream source, String fileName)
		{
		try
			{
			File file = DumpFiles.createFile(fileName);
			// If creating or opening the file fails, source is left as given and returned
			// unchanged.
			source = new FileTeeInputStream(source, new FileOutputStream(file));
			}
		catch (Exception e)
			{
			// suppressed
			}
		return source;
		}

	@Override public void close() throws IOException
		{
		try
			{
			// The finally block closes the dump file even when closing the real stream throws.
			super.close();
			}
		finally
			{
			try
				{
				fileStream.flush();
				fileStream.close();
				}
			catch (Exception e)
				{
				// suppressed
				}
			}
		}

	@Override public int read(byte[] buffer, int offset, int numBytes) throws IOException
		{
		int result = super.read(buffer, offset, numBytes);
		// Only bytes actually delivered are copied, counted by result rather than numBytes, so -1
		// and 0 write nothing. FilterInputStream's read(byte[]) calls this method, so those reads
		// are copied too.
		if (result > 0)
			{
			try
				{
				fileStream.write(buffer, offset, result);
				}
			catch (Exception e)
				{
				// suppressed
				}
			}
		return result;
		}

	@Override public int read() throws IOException
		{
		int result = super.read();
		// -1 means end of stream, not a byte.
		if (result != -1)
			{
			try
				{
				fileStream.write(result);
				}
			catch (Exception e)
				{
				// suppressed
				}
			}
		return result;
		}
	}
