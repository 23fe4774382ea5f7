/*
 * Checks the framing of upload and time commands entirely in memory, through the little-endian
 * streams. As these tests build it, a frame is an int length counting the bytes after itself, then
 * the byte 0xFC, a command byte, an int, and the command's fields. Reads must end in EOFException
 * when the stream stops early and must keep reading when bytes arrive one at a time.
 */
package com.galbevel.sdk.net.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galbevel.sdk.io.LittleEndianDataInputStream;
import com.galbevel.sdk.io.LittleEndianDataOutputStream;
import com.galbevel.sdk.utils.GByteUtils;
import com.galbevel.sdk.utils.GCryptUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class GServerCmdTest {

	@Test
	public void uploadChunkIsFramedLittleEndianWithItsBytesIntact() throws IOException {
		// 0x80 and 0xFF show that bytes above 127 survive bytesToChars and the one-byte-per-char
		// writer.
		byte[] chunk = {0, 1, (byte) 0x80, (byte) 0xFF, 0x7F};
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(sent);
		new GReqServerUploadCmd((short) chunk.length, (byte) 3, GByteUtils.bytesToChars(chunk)).write(dos);
		ByteBuffer msg = ByteBuffer.wrap(sent.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		// 18 bytes = 4 length + 1 + 1 + 4 + 2 size + 1 + 5 payload, and the length field holds the
		// 14 bytes that follow it.
		assertEquals(18, msg.remaining());
		assertEquals(14, msg.getInt());
		assertEquals((byte) 0xFC, msg.get());
		assertEquals(5, msg.get());
		// This int is skipped without checking its value.
		msg.getInt();
		assertEquals(chunk.length, msg.getShort());
		assertEquals(3, msg.get());
		// The payload starts at 4 + 1 + 1 + 4 + 2 + 1 = 13.
		assertArrayEquals(chunk, Arrays.copyOfRange(msg.array(), 13, 18));
	}

	/**
	 * The size field and the body are passed separately, so a reply can claim more or fewer bytes
	 * than it carries. The length 9 + body counts 0xFC, the command byte, the int, the zero byte
	 * and the short.
	 */
	private static LittleEndianDataInputStream reply(short size, byte[] body) {
		ByteBuffer msg = ByteBuffer.allocate(13 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		msg.putInt(9 + body.length).put((byte) 0xFC).put((byte) 6).putInt(0).put((byte) 0).putShort(size).put(body);
		return new LittleEndianDataInputStream(new ByteArrayInputStream(msg.array()));
	}

	@Test
	public void uploadReplyDecryptsTheUrlAndRejectsBadSizes() throws IOException {
		// The URL is crypted in place to give the bytes the reply carries, and read must turn them
		// back into the plain text.
		GCryptUtils.init();
		byte[] url = "http://h/v/a.amr".getBytes();
		byte[] sent = url.clone();
		GCryptUtils.cryptBuff(sent, sent.length);
		GRtnServerUploadCmd rtn = new GRtnServerUploadCmd();
		assertTrue(rtn.read(reply((short) sent.length, sent)));
		assertTrue(rtn.isSuccess());
		assertEquals("http://h/v/a.amr", rtn.getUrl());

		// A negative size is refused with IOException.
		assertThrows(IOException.class, () -> new GRtnServerUploadCmd().read(reply((short) -1, new byte[0])));
		// A size of 10 with only 4 bytes present must end in EOFException rather than a short URL.
		assertThrows(EOFException.class, () -> new GRtnServerUploadCmd().read(reply((short) 10, new byte[4])));
	}

	@Test
	public void timeReplyIsReadWholeWhenTheSocketGivesOneByteAtATime() throws IOException {
		// 19 bytes = 4 + 1 + 1 + 4 + 1 + an 8-byte time, and the length holds the 15 bytes after
		// it.
		ByteBuffer msg = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
		msg.putInt(15).put((byte) 0xFC).put((byte) 2).putInt(0).put((byte) 0).putLong(1797357546L);
		// Returns at most one byte per bulk read, so a read that relied on a single call to fill
		// its buffer would get a wrong time.
		InputStream slow = new ByteArrayInputStream(msg.array()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		GRtnServerTimeCmd rtn = new GRtnServerTimeCmd();
		rtn.read(new LittleEndianDataInputStream(slow));
		assertTrue(rtn.isSuccess());
		assertEquals(1797357546L, rtn.getServerTime());

		// Keeping 15 of the 19 bytes cuts the stream off inside the time value.
		InputStream cut = new ByteArrayInputStream(Arrays.copyOf(msg.array(), 15));
		assertThrows(EOFException.class, () -> new GRtnServerTimeCmd().read(new LittleEndianDataInputStream(cut)));
	}
}
