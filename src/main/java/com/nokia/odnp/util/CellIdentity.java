/*
 * Holds the MCC, MNC and cell id shared by the concrete cell identity types, range-checking each
 * value as it is set. The cid check is handed to the subclass through validateCid. Neither
 * constructor sets a cid, so subclasses must call setCid themselves or the cid stays 0.
 */
package com.nokia.odnp.util;

/**
 * Represents identity of a cell on a mobile network.
 */

public abstract class CellIdentity extends ComparableItem
	{
	private int mcc; // mobile country code
	private int mnc; // mobile network code
	private int cid; // cell identity

	/**
	 * Initializes this identity instance.
	 * @param mccMnc MCC + MNC as string in "mccmnc" format.
	 */

	protected CellIdentity(String mccMnc)
		{
		// The first three characters become the MCC and the rest the MNC, e.g. "310260" gives 310
		// and 260.
		parseMccMnc(mccMnc);
		}

	/**
	 * Initializes this identity instance.
	 * @param mcc mobile country code.
	 * @param mnc mobile network code.
	 */

	protected CellIdentity(int mcc, int mnc)
		{
		setMcc(mcc);
		setMnc(mnc);
		}

	/**
	 * Sets mobile country code.
	 * @param mcc mobile country code (valid range: [0, 999]).
	 * @throws IllegalArgumentException if @p mcc is outside of valid range.
	 */

	public void setMcc(int mcc)
		{
		if (mcc < 0 || mcc > 999)
			throw new IllegalArgumentException("Invalid MCC value " + mcc);
		this.mcc = mcc;
		}

	/**
	 * Returns mobile country code.
	 * @return mobile country code.
	 */

	public int getMcc()
		{
		return mcc;
		}

	/**
	 * Sets mobile network code.
	 * @param mnc mobile network code (valid range: [0, 999]).
	 * @throws IllegalArgumentException if @p mnc is outside of valid range.
	 */

	public void setMnc(int mnc)
		{
		if (mnc < 0 || mnc > 999)
			throw new IllegalArgumentException("Invalid MNC value " + mnc);
		this.mnc = mnc;
		}

	/**
	 * Returns mobile network code.
	 * @return mobile network code.
	 */

	public int getMnc()
		{
		return mnc;
		}

	/**
	 * Sets cell id.
	 * @param cid cell id.
	 * @throws IllegalArgumentException if @p cid is outside of valid range.
	 */

	public void setCid(int cid)
		{
		// The subclass check runs before assignment, so a rejected value leaves the previous cid
		// in place.
		validateCid(cid);
		this.cid = cid;
		}

	/**
	 * Returns cell id
	 * @return cell id.
	 */

	public int getCid()
		{
		return cid;
		}

	/**
	 * Checks if CID value is valid choice for this type of cell identity.
	 * @param cid CID value.
	 * @throws IllegalArgumentException if @p cid is invalid.
	 */

	protected abstract void validateCid(int cid);

	/**
	 * Unboxes given @c Integer value.
	 * @param value value to map.
	 * @return @p value if it's is not @c null, -1 otherwise.
	 */

	protected final int intOrMinusOne(Integer value)
		{
		// Maps null to -1, the marker the serializer writes for an absent optional code.
		return value != null ? value : -1;
		}

	/**
	 * Parses MCC/MNC string and sets MCC and MNC from it.
	 * @param mccMnc MCC/MNC string.
	 * @throws IllegalArgumentException if @p mccMnc is not a valid MCC/MNC representation.
	 */

	private final void parseMccMnc(String mccMnc)
		{
		try
			{
			setMcc(Integer.valueOf(mccMnc.substring(0, 3)));
			// Digits are parsed as numbers, so MNC "01" and "1" both become 1 and the digit count
			// is not kept.
			setMnc(Integer.valueOf(mccMnc.substring(3)));
			}
		catch (IndexOutOfBoundsException e)
			{
			// A string shorter than three characters fails substring and is reported as
			// IllegalArgumentException. A null string throws NullPointerException, which is not
			// caught.
			throw new IllegalArgumentException("Illegal MCC/MNC format detected", e);
			}
		catch (NumberFormatException e)
			{
			// Non-numeric text, or nothing after the first three characters as in "310", is
			// reported the same way.
			throw new IllegalArgumentException("Illegal MCC/MNC format detected", e);
			}
		}
	}
