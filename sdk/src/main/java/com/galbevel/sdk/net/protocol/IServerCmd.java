/*
 * Contract for protocol messages: write and read work on the little-endian streams, and getLength
 * gives the full message size in bytes.
 */
package com.galbevel.sdk.net.protocol;

import com.galbevel.sdk.io.LittleEndianDataInputStream;
import com.galbevel.sdk.io.LittleEndianDataOutputStream;

import java.io.IOException;

public interface IServerCmd {

	boolean write(LittleEndianDataOutputStream dos) throws IOException;
	boolean read(LittleEndianDataInputStream dis) throws IOException;
	int getLength();
	byte[] toBytes();
}
