/*
 * Each writer splits its value with right shifts and relies on OutputStream.write keeping only the
 * low eight bits of its int argument. Output waits in the BufferedOutputStream until flush, close
 * or a full buffer.
 */
package com.galbevel.sdk.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values least significant byte first, the writing twin of LittleEndianDataInputStream.
 * Bytes are buffered until flush.
 */
public class LittleEndianDataOutputStream {

	OutputStream os=null;
	public LittleEndianDataOutputStream(OutputStream os){
		this.os=new BufferedOutputStream(os);
	}
	/**
	 * Flushes and drops the reference; the wrapped stream stays open and is closed by whoever owns
	 * it.
	 */
	public void close() throws IOException{
		if(os!=null){
			os.flush();
			// After close the field is null, so any later write throws NullPointerException, while
			// a second close does nothing.
			os=null;
		}
	}

	public final void writeInt(int v) throws IOException{
		// For example, 0x01020304 goes out as 04 03 02 01.
		os.write(v);
		os.write(v>>8);
		os.write(v>>16);
		os.write(v>>24);
	}

	public final void writeShort(int v) throws IOException{
		os.write(v);
		// Bits above the low 16 are never written, so 0x12345 gives 45 23.
		os.write(v>>8);
	}

	public final void writeByte(int v) throws IOException{
		os.write(v);
	}

	/**
	 * One byte per char, the low byte, as readChar and the commands' getLength count them.
	 */
	public final void writeChars(char[] chars) throws IOException{
		if(chars==null)return;
		for(char c:chars){
			// A char above 255 loses its high byte here.
			os.write(c);
		}
	}

	public final void write(byte[] buf) throws IOException{
		os.write(buf);
	}

	public void flush() throws IOException{
		os.flush();
	}
}
