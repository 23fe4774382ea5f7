/*
 * Turns an IPv4 address stored with its first octet in the lowest byte into dotted text, e.g.
 * 0x0100A8C0 gives 192.168.0.1.
 */
package com.galbevel.sdk.utils;

public class GIpUtils {
	
	
	public static String long2StringIp(long ip){
		StringBuffer sb = new StringBuffer();  
		sb.append(String.valueOf((ip&0x000000FF))+ ".");  
		sb.append(String.valueOf((ip&0x0000FF00) >>8)+ ".");  
		sb.append(String.valueOf((ip&0x00FF0000) >> 16)+ ".");  
		sb.append(String.valueOf((ip&0xFF000000L) >>24));    
		
		return sb.toString();  
	}
	
	
}
