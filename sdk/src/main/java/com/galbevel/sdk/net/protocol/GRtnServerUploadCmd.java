/*
 * Upload reply: it reads a result byte, a short length and that many bytes after the common
 * header. It decrypts those bytes in place with GCryptUtils.cryptBuff and turns them into the url
 * chars.
 */
package com.galbevel.sdk.net.protocol;

import com.galbevel.sdk.io.LittleEndianDataInputStream;
import com.galbevel.sdk.utils.GByteUtils;
import com.galbevel.sdk.utils.GCryptUtils;

import java.io.EOFException;
import java.io.IOException;

public class GRtnServerUploadCmd extends GRtnServerCmd{
	private byte byRet=1;
	private short size;
	private char[] url;
	
	public boolean read(LittleEndianDataInputStream dis) throws IOException{
		super.read(dis);
		byRet=dis.readByte();
		size=dis.readShort();
		// A negative short would make the array allocation throw, so it is rejected as a stream
		// error; zero gives an empty url.
		if(size<0){
			throw new IOException("invalid url size: "+size);
		}
		byte[] databytes=new byte[size];
		int offset=0;
		while(offset<databytes.length){
			int n=dis.read(databytes,offset,databytes.length-offset);
			if(n<0){
				throw new EOFException();
			}
			offset+=n;
		}
		GCryptUtils.cryptBuff(databytes,databytes.length);
		url=GByteUtils.bytesToChars(databytes);
		
		return true;
	}
	public int getLength(){
		if(url==null){return super.getLength()+1+2;}
		return super.getLength()+1+2+url.length;
	}
	
	public boolean isSuccess(){
		if(byRet==0)return true;
		return false;
	}
	
	public String toString(){
		if(url==null){return super.toString()+" byRet="+byRet+" size="+size+" url=null";}
		return super.toString()+" byRet="+byRet+" size="+size+" url="+new String(url);
	}
	
	public String getUrl(){
		// Before a successful read, this returns placeholder text rather than null.
		if(url==null){return "url is null";}
		else return new String(url);
	}
}
