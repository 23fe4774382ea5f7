/*
 * Reads little-endian numbers from a wrapped InputStream. Each fixed-size reader fills a new byte
 * array through readFully and puts the lowest-addressed byte in the low bits. readFloat and
 * readDouble build on readInt and readLong. Both read methods pass straight through and may return
 * fewer bytes than asked. close drops the reference without closing the wrapped stream, so reads
 * after it fail on the null field.
 */
package com.galbevel.sdk.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianDataInputStream {

	InputStream is=null;
	public LittleEndianDataInputStream(InputStream is){
		this.is=is;
	}
	public void close(){
		is=null;
	}

	/**
	 * A stream may give fewer bytes than asked, so this reads until buf is full; end of stream
	 * first throws EOFException.
	 */
	private void readFully(byte[] buf) throws IOException {
		int off=0;
		while(off<buf.length){
			int n=is.read(buf,off,buf.length-off);
			if(n<0){
				throw new EOFException();
			}
			off+=n;
		}
	}

	public final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public final double readDouble() throws IOException{
		return Double.longBitsToDouble(readLong());
	}
	public final long readLong() throws IOException{
		byte buf[]=new byte[8];
		readFully(buf);
		// Each byte is widened to long and masked, because widening sign-extends; without the
		// masks, a byte 0x80 at index 0 would set every upper bit.
		return ((0xff & buf[0])| (0xff00L & (((long)buf[1]) << 8)) |
				(0xff0000L & (((long)buf[2]) << 16)) |
				(0xff000000L & (((long)buf[3]) << 24)) |
				(0xff00000000L & (((long)buf[4]) << 32)) |
				(0xff0000000000L & (((long)buf[5]) << 40)) |
				(0xff000000000000L & (((long)buf[6]) << 48)) |
				(0xff00000000000000L & (((long)buf[7]) << 56)));
	}
	public final int readInt() throws IOException{
		byte buf[]=new byte[4];
		readFully(buf);
		// Example: bytes 01 02 00 00 give 0x0201 = 513, and the masks keep a negative byte from
		// filling the bits above its own.
		return (0xff & buf[0] |
				0xff00 & (buf[1] << 8) |
				0xff0000 & (buf[2] << 16) |
				0xff000000 & (buf[3] << 24));
	}
	public final byte readByte() throws IOException {
		byte []buf=new byte[1];
		readFully(buf);
		return buf[0];
	}

	/**
	 * Like readByte, this throws EOFException at end of stream; it returns 0 to 255.
	 */
	public final int readUnsignedByte() throws IOException {
		int temp = is.read();
		if (temp < 0) {
			throw new EOFException();
		}
		return temp;
	}

	public final short readShort() throws IOException {
		byte buf[]=new byte[2];
		readFully(buf);
		return (short)(0xff & buf[0] |
				0xff00 & (buf[1] << 8));
	}



	public final int readUnsignedShort() throws IOException {
		// Masking the sign-extended short gives 0 to 65535, so bytes FF FF come out as 65535
		// instead of -1.
		return 0xffff & readShort();
	}


	public final char readChar() throws IOException {
		byte []buf=new byte[1];
		readFully(buf);
		return (char)(buf[0]);
	}

	public final int read(byte[] buf) throws IOException{
		return is.read(buf);
	}
	
	public final int read(byte[] buf,int byteOffset,int byteCount) throws IOException{
		return is.read(buf,byteOffset,byteCount);
	}

}
