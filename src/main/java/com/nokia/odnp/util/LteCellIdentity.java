/*
 * E-UTRAN variant of CellIdentity with an optional tracking area code. Both constructors set the
 * cid right after the base fields, so the E-UTRAN range check applies to every instance.
 */
package com.nokia.odnp.util;

import java.util.Locale;

/**
 * Represents unique identity of a cell on a E-UTRAN network.
 */

public class LteCellIdentity extends CellIdentity
	{
	private Integer tac; // tracking area code

	/**
	 * Initializes this identity instance.
	 * @param mccMnc MCC + MNC as string in "mccmnc" format.
	 * @param cid CID value.
	 */

	public LteCellIdentity(String mccMnc, int cid)
		{
		super(mccMnc);
		setCid(cid);
		}

	/**
	 * Initializes this identity instance.
	 * @param mcc mobile country code.
	 * @param mnc mobile network code.
	 * @param cid CID value.
	 */

	public LteCellIdentity(int mcc, int mnc, int cid)
		{
		super(mcc, mnc);
		setCid(cid);
		}

	/**
	 * Called from setCid before the field changes. Accepts values from 1 to 268435454.
	 */
	@Override
	protected void validateCid(int cid)
		{
		// valid range: 1..268435454
		if (cid < 1 || cid > 268435454)
			throw new IllegalArgumentException("Invalid E-UTRAN CID value " + cid);
		}

	/**
	 * Sets tracking area code.
	 * @param tac tracking area code or @c null.
	 * @throws IllegalArgumentException if @p tac is outside of valid range.
	 */

	public void setTac(Integer tac)
		{
		// valid range: 1..65534
		if (tac != null && (tac < 1 || tac > 65534))
			throw new IllegalArgumentException("Invalid TAC value " + tac);
		// null clears the TAC, which the serializer then writes as -1.
		this.tac = tac;
		}

	/**
	 * Returns tracking area code.
	 * @return tracking area code or @c null.
	 */

	public Integer getTac()
		{
		return tac;
		}

	@Override
	public String toString()
		{
		// Locale.US keeps the digits ASCII whatever the default locale, e.g. "[E-UTRAN] mcc: 310
		// mnc: 260 cid: 12345 tac:77", with no space after "tac:".
		StringBuilder str = new StringBuilder(String.format(Locale.US, "[E-UTRAN] mcc: %d mnc: %d cid: %d",
			getMcc(), getMnc(), getCid()));
		if (getTac() != null)
			str.append(" tac:").append(getTac());
		return str.toString();
		}
	}
