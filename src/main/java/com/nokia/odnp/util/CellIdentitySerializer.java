/*
 * Converts cell identities to and from a compact binary record. Each record is a type byte (1 GSM,
 * 2 WCDMA, 3 LTE), then MCC, MNC, area code and cid as four big-endian ints, and GSM adds a fifth
 * int for the rx-level. write picks the format from the concrete class and flushes. read picks it
 * from the type byte and rebuilds the object through its validating constructor. Checked failures
 * leave through sneakyThrow, so callers can receive an IOException that no throws clause declares.
 */
package com.nokia.odnp.util;

import com.nokia.odnp.cell.GeranRxLevels;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Utility class to convert cell identities to/from binary file format.
 */

public final class CellIdentitySerializer
	{
	/**
	 * Attempts to read cell identity from given input stream. Function only reads number of bytes required for
	 * complete identity serialization. Stream errors and invalid identities are rethrown unchecked.
	 * @param in input stream to read from or @c null.
	 * @return read cell identity or @c null if @p in is @c null or the identity type is unknown.
	 */

	public static CellIdentity read(DataInputStream in)
		{
		CellIdentity identity = null;
		if (in != null)
			{
			try
				{
				// read type first
				byte type = in.readByte();

				// read the remaining part of identity
				switch (type)
					{
					// An unknown type byte matches no case, so null is returned after only that
					// one byte is consumed. A stream already at its end makes readByte throw
					// EOFException, which is rethrown.
					case 0x01:
						identity = readGsm(in);
						break;
					case 0x02:
						identity = readWcdma(in);
						break;
					case 0x03:
						identity = readLte(in);
						break;
					}
				}
			catch (Exception e)
				{
				// A truncated record and a record that fails validation both reach this point as
				// IOException and leave undeclared.
				throw sneakyThrow(e);
				}
			}
		return identity;
		}

	/**
	 * Writes given identity to an output stream. Stream errors are rethrown unchecked.
	 * @param out output stream to write to.
	 * @param identity cell identity to serialize.
	 */

	public static void write(DataOutputStream out, CellIdentity identity)
		{
		if (identity != null)
			{
			try
				{
				// A subclass outside these three writes nothing and skips the flush.
				if (identity instanceof GeranCellIdentity)
					writeGsm(out, (GeranCellIdentity)identity);
				else if (identity instanceof UtranCellIdentity)
					writeWcdma(out, (UtranCellIdentity)identity);
				else if (identity instanceof LteCellIdentity)
					writeLte(out, (LteCellIdentity)identity);
				else
					return;
				// Flushing after each record pushes it through any buffering layer beneath out.
				out.flush();
				}
			catch (Exception e)
				{
				throw sneakyThrow(e);
				}
			}
		}

	/**
	 * Writes generic cell identity attributes to an output stream.
	 * @param out output stream to write to.
	 * @param identity cell identity to serialize.
	 * @throws IOException if error occurs during stream write.
	 */

	private static void writeIdentity(DataOutputStream out, CellIdentity identity) throws IOException
		{
		// This header is common to all three formats.
		out.writeInt(identity.getMcc());
		out.writeInt(identity.getMnc());
		}

	/**
	 * Writes GSM cell identity to an output stream.
	 * @param out output stream to write to.
	 * @param identity cell identity to write.
	 * @throws IOException if error occurs during stream write.
	 */

	private static void writeGsm(DataOutputStream out, GeranCellIdentity identity) throws IOException
		{
		// write type
		out.writeByte(1);

		// write common part of identity
		writeIdentity(out, identity);

		// write GSM-specific part
		out.writeInt(identity.getLocationAreaCode());
		// A GSM record is 1 + 5 × 4 = 21 bytes. WCDMA and LTE records are 17 bytes.
		out.writeInt(identity.getCid());

		// write SLP rx-level value
		int rxLevel = identity.getRxLevel();
		// -1 marks an absent rx-level and is written unchanged. Other values are converted from
		// dBm to the SLP level scale, and readGsm converts them back.
		rxLevel = rxLevel != -1 ? GeranRxLevels.dbmToRxLevel(rxLevel) : rxLevel;
		out.writeInt(rxLevel);
		}

	/**
	 * Writes WCDMA cell identity to an output stream.
	 * @param out output stream to write to.
	 * @param identity cell identity to write.
	 * @throws IOException if error occurs during stream write.
	 */

	private static void writeWcdma(DataOutputStream out, UtranCellIdentity identity) throws IOException
		{
		// write type
		out.writeByte(2);

		// write common part of identity
		writeIdentity(out, identity);

		// write WCDMA-specific part
		out.writeInt(identity.getLocationAreaCode() != null ? identity.getLocationAreaCode() : -1);
		// An absent LAC is written as -1 above, and readWcdma tests for -1 to leave the code
		// unset.
		out.writeInt(identity.getCid());
		}

	/**
	 * Writes LTE cell identity to an output stream.
	 * @param out output stream to write to.
	 * @param identity cell identity to write.
	 * @throws IOException if error occurs during stream write.
	 */

	private static void writeLte(DataOutputStream out, LteCellIdentity identity) throws IOException
		{
		// write type
		out.writeByte(3);

		// write common part of identity
		writeIdentity(out, identity);

		// write LTE-specific part
		out.writeInt(identity.getTac() != null ? identity.getTac() : -1);
		// The same -1 convention is used for an absent TAC.
		out.writeInt(identity.getCid());
		}

	/**
	 * Reads a GSM cell identity from given input stream.
	 * @param in input stream to read identity from.
	 * @return GSM cell identity.
	 * @throws IOException if any stream operation fails.
	 */

	private static GeranCellIdentity readGsm(DataInputStream in) throws IOException
		{
		GeranCellIdentity identity;

		// read core identity
		try
			{
			// Java evaluates arguments left to right, so the four ints are consumed in the order
			// they were written.
			identity = new GeranCellIdentity(in.readInt(), in.readInt(), in.readInt(), in.readInt());
			}
		catch (IllegalArgumentException e)
			{
			// A record whose values fail validation becomes IOException, which read then rethrows.
			throw new IOException(e);
			}

		// read rx-level
		int rxLevel = in.readInt();
		try
			{
			// The -1 written for a missing rx-level also goes through this conversion. Whenever
			// the conversion or the setter rejects a value, the identity is returned without an
			// rx-level instead of being discarded.
			identity.setRxLevel(GeranRxLevels.slpLevelToDbm(rxLevel));
			}
		catch (IllegalArgumentException e)
			{
			// ignore, valid identity being cached but invalid rx-level value
			}

		return identity;
		}

	/**
	 * Reads a WCDMA cell identity from given input stream.
	 * @param in input stream to read identity from.
	 * @return WCDMA cell identity.
	 * @throws IOException if any stream operation fails.
	 */

	private static UtranCellIdentity readWcdma(DataInputStream in) throws IOException
		{
		int mcc, mnc, lac, cid;
		UtranCellIdentity identity;

		// read core identity
		mcc = in.readInt();
		mnc = in.readInt();
		lac = in.readInt();
		// All four ints are read before validation, so the stream always moves past the whole
		// record even if the constructor then rejects it.
		cid = in.readInt();
		try
			{
			identity = new UtranCellIdentity(mcc, mnc, cid);
			}
		catch (IllegalArgumentException e)
			{
			throw new IOException(e);
			}

		// read LAC
		if (lac != -1)
			identity.setLocationAreaCode(lac);

		return identity;
		}

	/**
	 * Reads an LTE cell identity from given input stream.
	 * @param in input stream to read identity from.
	 * @return LTE cell identity.
	 * @throws IOException if any stream operation fails.
	 */

	private static LteCellIdentity readLte(DataInputStream in) throws IOException
		{
		int mcc, mnc, tac, cid;
		LteCellIdentity identity;

		// read core identity
		mcc = in.readInt();
		mnc = in.readInt();
		tac = in.readInt();
		// Same layout as WCDMA, with the TAC in the area slot.
		cid = in.readInt();
		try
			{
			identity = new LteCellIdentity(mcc, mnc, cid);
			}
		catch (IllegalArgumentException e)
			{
			throw new IOException(e);
			}

		// read TAC
		if (tac != -1)
			identity.setTac(tac);

		return identity;
		}

	/**
	 * Rethrows given throwable without declaring it.
	 * @param t throwable to rethrow.
	 * @return never returns.
	 */

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
		{
		// The cast to the type parameter is erased and unchecked, so any Throwable, checked or
		// not, is thrown as is. Callers write "throw sneakyThrow(e)" only so the compiler sees
		// that branch end.
		throw (T)t;
		}
	}
