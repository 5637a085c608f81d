/*
 * Mirrors every byte written to the real stream into a dump file. Errors from the real stream
 * propagate, while dump-file errors are swallowed. openTee is the only way to build one.
 */
package com.nokia.odnp.util;

import com.nokia.odnp.dump.DumpFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Tees out data written to this stream to target dump file.
 */

public final class FileTeeOutputStream extends FilterOutputStream
	{
	private final OutputStream fileStream; // target dump file

	/**
	 * Initializes this tee instance.
	 * @param out real output stream to be written to.
	 * @param fileStream output stream to tee data to.
	 */

	private FileTeeOutputStream(OutputStream out, OutputStream fileStream)
		{
		super(out);
		this.fileStream = fileStream;
		}

	/**
	 * Opens a tee of real output stream to a debug file. Tee always opens successfully but silently gives up
	 * writing to dump file if any error occurs. Original output stream is always returned if tee fails to open.
	 * @param source output stream to be teed.
	 * @param fileName dump file name.
	 * @return tee created from source or source itself if dump cannot be opened.
	 */

	public static OutputStream openTee(OutputStream source, String fileName)
		{
		try
			{
			File file = DumpFiles.createFile(fileName);
			source = new FileTeeOutputStream(source, new FileOutputStream(file));
			}
		catch (Exception e)
			{
			// suppressed
			}
		return source;
		}

	/**
	 * FilterOutputStream.close flushes through the overridden flush before closing out, so the
	 * dump file is flushed too, then closed in finally.
	 */
	@Override public void close() throws IOException
		{
		try
			{
			super.close();
			}
		finally
			{
			try
				{
				fileStream.close();
				}
			catch (Exception e)
				{
				// suppressed
				}
			}
		}

	@Override public void flush() throws IOException
		{
		// The real flush runs first and may throw, in which case the dump file is not flushed.
		super.flush();
		try
			{
			fileStream.flush();
			}
		catch (Exception e)
			{
			// suppressed
			}
		}

	@Override public void write(int oneByte) throws IOException
		{
		// The dump copy is made only after the real write succeeds.
		super.write(oneByte);
		try
			{
			fileStream.write(oneByte);
			}
		catch (Exception e)
			{
			// suppressed
			}

		}

	@Override public void write(byte[] buffer, int offset, int numBytes) throws IOException
		{
		// FilterOutputStream's array write loops over write(int), so each byte still reaches the
		// dump through the method above, one call at a time.
		super.write(buffer, offset, numBytes);
		}
	}
