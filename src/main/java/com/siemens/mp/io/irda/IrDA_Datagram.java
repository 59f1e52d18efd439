/*
 * Holds one IrDA datagram payload as a byte array with an offset and a length, for use with the
 * IrDA datagram connection. Its address is always the fixed "IrDA:" prefix, and setting an address
 * only checks for that prefix.
 */
package com.siemens.mp.io.irda;

public class IrDA_Datagram extends com.sun.cldc.io.GeneralBase implements javax.microedition.io.Datagram {

	private byte[] buf;
	private int length;
	
	private String protocolPrefix = "IrDA:";
	private int offset;
	/**
	 * Throws when iLength is larger than the array; otherwise the caller's own array becomes the
	 * datagram's buffer.
	 */
	public IrDA_Datagram(byte []iBuf, int iLength) {
		super();
		if (iLength > iBuf.length) {
			throw new IllegalArgumentException("buffer smaller than length parameter");
		}
		buf = new byte[iLength];
		buf = iBuf;
		length = iLength; 
	}
	
	public String getAddress() {
		return protocolPrefix;
	}
	
	public byte[] getData() {
		return buf;
	}
	
	public int getLength() {
		return length;
	}
	
	public int getOffset() {
		return offset;
	}
	
	/**
	 * After a reset, getData returns null until setData supplies a new buffer.
	 */
	public void reset() {
		offset = 0;
		length = 0;
		buf = null;
	}
	
	public void setAddress(String addr) {
		if (!addr.startsWith(protocolPrefix)) {
			throw new IllegalArgumentException("Invalid datagram address " + addr);
		}
	}
	
	public void setAddress(javax.microedition.io.Datagram dg) {
		setAddress(dg.getAddress());
	}
	
	public void setData(byte[] buffer, int off, int len) {
		// The buffer holds off + len bytes so that index off is valid: for off 2 and len 3 it has
		// 5 bytes, with the data at indexes 2 to 4.
		buf = new byte[off + len];
		length = len;
		offset = off;
		// The data keeps its place at off, as getOffset reports it.
		System.arraycopy(buffer, off, buf, off, len);
	}
	
	public void setLength(int len) {
		length = len;
	}
	
	public String toString() {
		StringBuffer tmp = new StringBuffer();
		tmp.append("IrDADatagram: \n");
		tmp.append("protocol = " + protocolPrefix + '\n');			
		return tmp.toString();
	}
}
