/*
 * XOR-scrambles byte buffers in place against a key repeated to fill 0xffff bytes; init must run
 * first, or cryptBuff returns false, and running cryptBuff twice on a buffer restores it.
 */
package com.galbevel.sdk.utils;

public class GCryptUtils {
	
	static String key="XOR_KEY_PLACEHOLDER";
	static int PACKET_MASK=0xffff; 
	static byte keyVec[];
	
	static boolean isInit=false;
	
	
	public static void init()
	{
		if(!isInit){
			setKey(key);
			isInit=true;
		}
	}
	
	private static void setKey(String key)
	{
		keyVec=new byte[PACKET_MASK];
		byte keybytes[]=key.getBytes();
		//填充结构
		int i;
		for(i=0; i<PACKET_MASK; i++)
		{
			keyVec[i]=keybytes[i%key.length()];
		}
	}
	
	public static boolean cryptBuff(byte buffer[],int length)
	{
		//加入对输入数据的规范
		if(buffer==null || length>PACKET_MASK || keyVec==null)
			return false;
		for(int i=0; i<length; i++)
		{
			buffer[i]^=keyVec[i];
		}
		return true;
	}
	
}
