/*
 * Server time reply: it reads the common header, a result byte and an 8-byte time. byRet starts at
 * 1, so isSuccess stays false until a read stores 0.
 */
package com.galbevel.sdk.net.protocol;

import com.galbevel.sdk.io.LittleEndianDataInputStream;

import java.io.IOException;

public class GRtnServerTimeCmd extends GRtnServerCmd{

	private byte byRet=1;
	private long curTime;
	
	@Override
	public boolean read(LittleEndianDataInputStream dis)
			throws IOException {
		super.read(dis);
		byRet=dis.readByte();
		curTime=dis.readLong();
		return true;
	}
	public int getLength(){
		return super.getLength()+1+8;
	}
	
	public boolean isSuccess(){
		if(byRet==0)return true;
		return false;
	}
	public long getServerTime(){return curTime;}
	
	public String toString(){
		return super.toString()+" byRet="+byRet+" curTime="+curTime;
	}
	
}
