/*
 * Common 10-byte header for the requests and replies: an int length, two command bytes and an int
 * timestamp. Subclasses call super.read or super.write first, then handle their own fields.
 */
package com.galbevel.sdk.net.protocol;

import com.galbevel.sdk.io.LittleEndianDataInputStream;
import com.galbevel.sdk.io.LittleEndianDataOutputStream;

import java.io.IOException;

public class GServerCmd implements IServerCmd {

	protected int header;
	protected byte lcmd=(byte) VOICE_MESSAGE_USERCMD;
	protected byte scmd;
	protected int timeStamp;

	
	protected final static int VOICE_MESSAGE_USERCMD=252;
	
	protected final static int eVMP_ReqServerTimeMessage=1;
	protected final static int eVMP_RtnServerTimeMessage=2;
	protected final static int eVMP_ReqServerVerifyMessage=3;
	protected final static int eVMP_RtnServerVerifyMessage=4;
	protected final static int eVMP_ReqServerUploadMessage=5;
	protected final static int eVMP_RtnServerUploadMessage=6;
	
	public boolean read(LittleEndianDataInputStream dis) throws IOException {
		header=dis.readInt();
		lcmd=dis.readByte();
		scmd=dis.readByte();
		timeStamp=dis.readInt();
		return true;
	}
	
	public boolean write(LittleEndianDataOutputStream dos) throws IOException {
		// getLength dispatches to the subclass, so header counts every byte after itself; a
		// 14-byte time request writes 10. Each override must match what its write emits.
		header=getLength()-4;
		// Seconds since the epoch, cast to int.
		timeStamp=(int)(System.currentTimeMillis()/1000);
		
		dos.writeInt(header);
		dos.writeByte(lcmd);
		dos.writeByte(scmd);
		dos.writeInt(timeStamp);
		return true;
	}
	
	public int getLength() {
		return 4+1+1+4;
	}


	public byte[] toBytes() {
		return null;
	}
	
	public String toString(){
		return super.toString()+" header="+header+" scmd="+scmd;
	}

}
