/*
 * Verify reply: only a result byte follows the common header, so getLength is 10 + 1 = 11. byRet
 * starts at 1, so isSuccess is false until a read stores 0.
 */
package com.galbevel.sdk.net.protocol;

import com.galbevel.sdk.io.LittleEndianDataInputStream;

import java.io.IOException;

public class GRtnServerVerifyCmd extends GRtnServerCmd{

	private byte byRet=1;
	
	@Override
	public boolean read(LittleEndianDataInputStream dis)
			throws IOException {
		super.read(dis);		
		byRet=dis.readByte();
		return true;
	}
	@Override
	public int getLength() {
		return super.getLength()+1;
	}
	@Override
	public boolean isSuccess(){
		if(byRet==0)return true;
		return false;
	}

	public String toString(){
		return super.toString()+" byRet="+byRet;
	}

}
