/*
 * Builds arrays lowest byte first by shifting, as LittleEndianDataOutputStream writes numbers; for
 * example, getBytes(1) gives 01 00 00 00.
 */
package com.galbevel.sdk.utils;

/**
 * Byte conversions of the upload protocol: numbers little-endian, one byte per char.
 */
public class GByteUtils {

	public static byte[] getBytes(long v){
		byte[] b=new byte[8];
		for(int i=0;i<8;i++){
			b[i]=(byte)(v>>(8*i));
		}
		return b;
	}

	public static byte[] getBytes(int v){
		byte[] b=new byte[4];
		for(int i=0;i<4;i++){
			b[i]=(byte)(v>>(8*i));
		}
		return b;
	}

	public static byte[] charsToBytes(char[] chars){
		byte[] b=new byte[chars.length];
		for(int i=0;i<chars.length;i++){
			// The cast keeps only the low byte, so chars above 255 do not survive a round trip
			// through bytesToChars.
			b[i]=(byte)chars[i];
		}
		return b;
	}

	/**
	 * Each byte becomes the char 0 to 255, so charsToBytes gives the same bytes back.
	 */
	public static char[] bytesToChars(byte[] bytes){
		char[] c=new char[bytes.length];
		for(int i=0;i<bytes.length;i++){
			c[i]=(char)(bytes[i]&0xff);
		}
		return c;
	}
}
