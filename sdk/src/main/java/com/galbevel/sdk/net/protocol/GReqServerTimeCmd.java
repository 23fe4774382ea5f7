/*
 * Request for the server time: it writes the client version as one int after the common header,
 * and getLength adds those 4 bytes, so the header written is 14 - 4 = 10.
 */
package com.galbevel.sdk.net.protocol;

import com.galbevel.sdk.io.LittleEndianDataOutputStream;

import java.io.IOException;

public class GReqServerTimeCmd extends GServerCmd{
	public GReqServerTimeCmd(int cv){
		clientVer=cv;
		scmd=eVMP_ReqServerTimeMessage;
	}
	private int clientVer=0;

	@Override
	public boolean write(LittleEndianDataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(clientVer);
		dos.flush();
		return true;
	}
	
	@Override
	public int getLength() {
		return super.getLength()+4;
	}
	
	public String toString(){
		return super.toString()+" clientVer="+clientVer;
	}
	
}
