/*
 * Hashes text with MessageDigest and writes the 16-byte digest out as hex.
 */
package com.galbevel.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GMD5Utils {

	/**
	 * MD5 of the string's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String stringToMD5(String str){
		try {
			byte[] hash=MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex=new StringBuilder(32);
			for(byte b:hash){
				// %02x pads each byte to two digits, so 0x0a gives "0a" and the result is always
				// 32 characters.
				hex.append(String.format("%02x",b&0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch only turns the checked
			// exception into an unchecked one.
			throw new IllegalStateException(e);
		}
	}
}
