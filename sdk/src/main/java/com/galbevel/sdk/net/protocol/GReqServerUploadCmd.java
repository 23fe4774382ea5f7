/*
 * Upload request: it writes a short size, a one-byte flag and the character data after the common
 * header, then flushes.
 */
package com.galbevel.sdk.net.protocol;

import com.galbevel.sdk.io.LittleEndianDataOutputStream;

import java.io.IOException;

public class GReqServerUploadCmd extends GServerCmd{
	
	public GReqServerUploadCmd(short siz,byte flag,char[] dat){
		size=siz;
		byFlag=flag;
		data=dat;
		scmd=eVMP_ReqServerUploadMessage;
	}
	
	private short size;
	private byte byFlag;
	private char[] data;
	
	public boolean write(LittleEndianDataOutputStream dos) throws IOException{
		super.write(dos);
		dos.writeShort(size);
		dos.writeByte(byFlag);
		dos.writeChars(data);
		dos.flush();
		return true;
	}
	/**
	 * Adds data.length to the 2-byte size and the 1-byte flag; null data counts as empty, which
	 * gives 10 + 3 = 13.
	 */
	public int getLength(){
		if(data==null){return super.getLength()+2+1;}
		return super.getLength()+2+1+data.length;
	}
	
	public String toString(){
		if(data==null){return super.toString()+" size="+size+" byFlag="+byFlag+" data=null";}
		return super.toString()+" size="+size+" byFlag="+byFlag+" data="+new String(data);
	}
}
