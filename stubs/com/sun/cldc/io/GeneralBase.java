package com.sun.cldc.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Stand-in for the phone's CLDC internals: the base of datagram classes that do not read or write
 * typed data; every DataInput and DataOutput call is refused.
 */
public abstract class GeneralBase implements DataInput, DataOutput {

    private static IOException unsupported() {
        return new IOException("not supported by this datagram");
    }

    public void readFully(byte[] b) throws IOException { throw unsupported(); }
    public void readFully(byte[] b, int off, int len) throws IOException { throw unsupported(); }
    public int skipBytes(int n) throws IOException { throw unsupported(); }
    public boolean readBoolean() throws IOException { throw unsupported(); }
    public byte readByte() throws IOException { throw unsupported(); }
    public int readUnsignedByte() throws IOException { throw unsupported(); }
    public short readShort() throws IOException { throw unsupported(); }
    public int readUnsignedShort() throws IOException { throw unsupported(); }
    public char readChar() throws IOException { throw unsupported(); }
    public int readInt() throws IOException { throw unsupported(); }
    public long readLong() throws IOException { throw unsupported(); }
    public float readFloat() throws IOException { throw unsupported(); }
    public double readDouble() throws IOException { throw unsupported(); }
    public String readLine() throws IOException { throw unsupported(); }
    public String readUTF() throws IOException { throw unsupported(); }
    public void write(int b) throws IOException { throw unsupported(); }
    public void write(byte[] b) throws IOException { throw unsupported(); }
    public void write(byte[] b, int off, int len) throws IOException { throw unsupported(); }
    public void writeBoolean(boolean v) throws IOException { throw unsupported(); }
    public void writeByte(int v) throws IOException { throw unsupported(); }
    public void writeShort(int v) throws IOException { throw unsupported(); }
    public void writeChar(int v) throws IOException { throw unsupported(); }
    public void writeInt(int v) throws IOException { throw unsupported(); }
    public void writeLong(long v) throws IOException { throw unsupported(); }
    public void writeFloat(float v) throws IOException { throw unsupported(); }
    public void writeDouble(double v) throws IOException { throw unsupported(); }
    public void writeBytes(String s) throws IOException { throw unsupported(); }
    public void writeChars(String s) throws IOException { throw unsupported(); }
    public void writeUTF(String s) throws IOException { throw unsupported(); }
}
