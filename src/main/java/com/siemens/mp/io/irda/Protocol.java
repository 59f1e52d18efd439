/*
 * Provides an IrDA datagram connection over an underlying connection opened with the name "IRDA:".
 * openPrim creates that connection and registers this object as its listener. send copies a
 * datagram's bytes out, and receive blocks until the listener callback hands over incoming data.
 * The open flag gates send, receive and the byte-array newDatagram variants, and close only clears
 * that flag.
 */
package com.siemens.mp.io.irda;

import java.io.IOException;

import javax.microedition.io.Datagram;

public 	class Protocol extends com.sun.cldc.io.ConnectionBase implements
			javax.microedition.io.DatagramConnection,
			com.siemens.mp.io.ConnectionListener,
			com.sun.cldc.io.ConnectionBaseInterface {

	static final boolean DebugOutp = false;

	private com.siemens.mp.io.Connection IrdaCon = null;
	protected byte [] dataBuffer;
	protected boolean open = false;

	/**
	 * Callers must use openPrim; this entry point always throws.
	 */
	public void open(String name, int mode, boolean timeouts) throws java.io.IOException {
		throw new RuntimeException("'open' Should not be called, use openPrim");
	}
	
	public javax.microedition.io.Connection openPrim(String name, int mode, boolean timeout) throws java.io.IOException {
		IrdaCon = new com.siemens.mp.io.Connection("IRDA:");
		IrdaCon.setListener(this);	
		open = true;
		return this;
	}
	
	public int getMaximumLength() {
		throw new java.util.NoSuchElementException("There's no size limit for Irda datagram");
	}

	public int getNominalLength() {
		return getMaximumLength();
	}

	public void send(Datagram dgram) throws java.io.IOException {

		if (!open) throw new java.io.IOException("connection not open");
		try {
			// Only the datagram's length of bytes from its offset goes out.
			byte[] data = new byte[dgram.getLength()];
			System.arraycopy(dgram.getData(), dgram.getOffset(), data, 0, data.length);
			IrdaCon.send(data);
		} catch (com.siemens.mp.NotAllowedException nae) {
			throw new java.io.IOException("NotAllowedException from send");
		}
	}

	/**
	 * Blocks on this object's monitor until receiveData calls notify. If the wait ends with no
	 * data stored, for example after an interrupt, the datagram is reset and an IOException is
	 * thrown.
	 */
	public void receive(Datagram dgram) throws java.io.IOException {
		if ((!open)) throw new java.io.IOException("connection not open");
		synchronized(this) {
			dataBuffer = null;
			try { wait(); } catch(InterruptedException ie){};
			if (dataBuffer == null) {
				dgram.reset();
				throw new IOException("no data received");
			}
			// The whole received array is handed to the datagram as its data, from offset 0.
			dgram.setData(dataBuffer, 0, dataBuffer.length);
			dataBuffer = null;
		}
	}

	// Callback from ConnectionListener
	public void receiveData(byte[]data) {
		synchronized(this) {
			// The array is stored under the same lock that receive waits on, so the waiting thread
			// sees it once it is notified.
			dataBuffer = data;
			notify();
		}	
	}

	public void close() throws java.io.IOException {
		open = false;
	}

	public Datagram newDatagram(int size) throws java.io.IOException {
		return newDatagram(new byte[size], size);
	}
	
	/**
	 * The address argument is not used, because IrDA datagrams carry only the fixed prefix.
	 */
	public Datagram newDatagram(int size, String addr) throws java.io.IOException{
		return newDatagram(new byte[size], size);
	}	
		
	public Datagram newDatagram(byte[] buf, int size) throws java.io.IOException {
		if (!open) throw new java.io.IOException("connection not open");
		return new IrDA_Datagram(buf, size);
	}
	
	public Datagram newDatagram(byte[] buf, int size, String addr) throws java.io.IOException {
		return newDatagram(buf, size);
	}
}
