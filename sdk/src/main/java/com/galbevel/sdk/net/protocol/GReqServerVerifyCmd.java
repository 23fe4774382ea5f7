/*
 * Verify request: the constructor copies the extension name and token into zero-filled fixed
 * arrays. write packs every field into one 69-byte body, runs GCryptUtils.cryptBuff over it in
 * place, and sends it after the plain common header.
 */
package com.galbevel.sdk.net.protocol;

import com.galbevel.sdk.io.LittleEndianDataOutputStream;
import com.galbevel.sdk.utils.GByteUtils;
import com.galbevel.sdk.utils.GCryptUtils;

import java.io.IOException;
import java.util.Arrays;

public class GReqServerVerifyCmd extends GServerCmd{

	private long userID;
	private int gameID;
	private int zoneID;
	private char[] extensionName=new char[16];
	private int fileSize;
	private char[] token=new char[33];
	
	public GReqServerVerifyCmd(long UID,int GID,int ZID
								,char[] extName
								,int fsize
								,char[] tok){
		this.userID=UID;
		this.gameID=GID;
		this.zoneID=ZID;
		Arrays.fill(this.extensionName,(char)0);
		// An extName longer than 16 chars, or a tok longer than 33, makes System.arraycopy throw;
		// shorter ones leave trailing zero chars.
		System.arraycopy(extName,0, this.extensionName,0, extName.length);
		this.fileSize=fsize;
		Arrays.fill(this.token,(char)0);
		System.arraycopy(tok,0, this.token,0, tok.length);
		scmd=eVMP_ReqServerVerifyMessage;
	}
	
	@Override
	public boolean write(LittleEndianDataOutputStream dos) throws IOException{
		super.write(dos);
		// getLength minus the base 10 bytes gives 8+4+4+16+4+33 = 69. The fixed offsets 0, 8, 12,
		// 16, 32 and 36 fit only if the converters give 8 and 4 bytes for the numbers and one byte
		// per char.
		int bytecount=getLength() - super.getLength();
		byte[] buffer=new byte[bytecount];

		byte[] tmp=GByteUtils.getBytes(this.userID);
		System.arraycopy(tmp,0,buffer,0,tmp.length);		
		tmp=GByteUtils.getBytes(this.gameID);
		System.arraycopy(tmp,0,buffer,8,tmp.length);
		tmp=GByteUtils.getBytes(this.zoneID);
		System.arraycopy(tmp,0,buffer,12,tmp.length);
		tmp=GByteUtils.charsToBytes(this.extensionName);
		System.arraycopy(tmp,0,buffer,16,tmp.length);
		tmp=GByteUtils.getBytes(this.fileSize);
		System.arraycopy(tmp,0,buffer,32,tmp.length);		
		tmp=GByteUtils.charsToBytes(this.token);
		System.arraycopy(tmp,0,buffer,36,tmp.length);
		GCryptUtils.cryptBuff(buffer,buffer.length);
		dos.write(buffer);
		
		dos.flush();
		return true;
	}
	@Override
	public int getLength() {
		return super.getLength()+8+4+4+16+4+33;
	}

	@Override
	public String toString() {
		return super.toString()
				+ " userID="+userID
				+" gameID="+gameID
				+" zoneID="+zoneID
				+" extensionName="+new String(extensionName)
				+" fileSize="+fileSize
				+" token="+new String(token)
				;
				
	}
	
}
