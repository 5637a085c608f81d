/*
 * Holds a stored fingerprint's recorded payload size and checksum without its payload, and exposes
 * the checksum through the Checksummable interface.
 */
package com.nokia.odnp.fingerprintstore;

import com.nokia.odnp.protocol.encoder.Checksum;

public class FingerprintSummary implements Checksum.Checksummable
{
	private int size;
	private int sum;
	
	public FingerprintSummary()
	{ }
	
	public FingerprintSummary(int size, int sum)
	{
		setSize(size);
		setSum(sum);
	}
	
	public void setSize(int size) { this.size = size; }
	public int getSize() { return size; }
	public void setSum(int sum) { this.sum = sum; }
	
	@Override
	public int checksum() { return sum; }
}
