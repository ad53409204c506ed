/*
 * Checks MAPI's debug frames, its settings store, its net-name codec and its byte-order and number
 * helpers, all behind one shared setup. The setup gives MAPI a fresh temporary folder and a UDP
 * log host on a free loopback port. Each debug call can then be caught both by a listener and by
 * that socket. frameOf puts a copying listener in place around one call, and the static frame
 * field carries the copy back to the assertion.
 */
package com.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MAPITest {
	private static String folder;
	private static DatagramSocket logHost;
	private static byte[] frame;

	@BeforeClass
	public static void INITIALIZE() throws Exception {
		folder = Files.createTempDirectory("mapi").toString() + File.separator;
		// Port 0 lets the system pick a free port, which INITIALIZE then gets as the log host's
		// port.
		logHost = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// Without this timeout, a frame that never arrives would hang the receive loops for good;
		// with it, they fail after 5 s.
		logHost.setSoTimeout(5000);
		MAPI.INITIALIZE(folder, "127.0.0.1", logHost.getLocalPort());
	}

	private static byte[] frameOf(Runnable call) {
		MAPI.MessageListener(new MAPI.MessageListener() {
			public void putListener(int length, byte[] data) {
				frame = Arrays.copyOf(data, length);
			}
		});
		call.run();
		MAPI.MessageListener(null);
		return(frame);
	}

	@Test
	public void debugFramesReachTheListener() {
		// 300 is 0x12C, and only its low byte 0x2C = 44 follows the 0x64 tag.
		assertArrayEquals(new byte[] {0x64, 44}, frameOf(() -> MAPI.DEBUG(300)));
		// After the 0x77 tag, the value comes low byte first.
		assertArrayEquals(new byte[] {0x77, 0x78, 0x56, 0x34, 0x12}, frameOf(() -> MAPI.DWORD(0x12345678)));
		assertArrayEquals(new byte[] {0x73, 'a', 0, 'b', 0, 0x20, 0, 0, 0}, frameOf(() -> MAPI.STRING("ab")));
		assertArrayEquals(new byte[] {0x73, 0x20, 0, 0, 0}, frameOf(() -> MAPI.STRING("")));
		// Two bytes from offset 1, 0x3C and 0xA5, go out as the upper-case hex string "3CA5".
		assertArrayEquals(new byte[] {0x73, '3', 0, 'C', 0, 'A', 0, '5', 0, 32, 0, 0, 0},
				frameOf(() -> MAPI.DBUFF8(2, 1, new byte[] {0, 0x3C, (byte)0xA5, 0x11})));
	}

	// after a frame too long for one datagram, frames still reach the host, and more than the queue holds arrive whole and in order
	@Test
	public void debugFramesReachTheLogHost() throws Exception {
		// 800 chars at two bytes each make over 1600 bytes, more than the 0x05b4 = 1460-byte
		// buffer below.
		char[] longString = new char[800];
		Arrays.fill(longString, 'x');
		MAPI.STRING(new String(longString));
		MAPI.DEBUG(0x5A);
		byte[] buffer = new byte[0x05b4];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		// Skips leftover frames until the two-byte DEBUG(0x5A) frame shows up.
		do {
			logHost.receive(packet);
		} while(packet.getLength() != 2 || buffer[0] != 0x64 || buffer[1] != 0x5A);
		for(int i = 0; i < 100; i++)
			MAPI.DWORD(0x5A5A0000 + i);
		// i only advances on this test's frames, so each one must hold the next value; a gap fails
		// the assert, and a shortfall times out.
		for(int i = 0; i < 100; ) {
			logHost.receive(packet);
			if(packet.getLength() == 5 && buffer[0] == 0x77 && MAPI.BUFF8_DWORD(1, buffer) >>> 16 == 0x5A5A)
				assertEquals(0x5A5A0000 + i++, MAPI.BUFF8_DWORD(1, buffer));
		}
	}

	@Test
	public void settingsKeepEveryKey() {
		// Counts this process's open descriptors through Linux /proc, so a file left open by the
		// writes shows as a higher count.
		int open = new File("/proc/self/fd").list().length;
		MAPI.WR_MEM_STRING("user", "alice");
		MAPI.WR_MEM_STRING("domain", "home");
		// Overwriting "user" must keep "domain".
		MAPI.WR_MEM_STRING("user", "bob");
		assertEquals("bob", MAPI.RD_MEM_STRING("user"));
		assertEquals("home", MAPI.RD_MEM_STRING("domain"));
		assertTrue("the settings file is left open", new File("/proc/self/fd").list().length <= open);
		assertEquals(folder + "&212", MAPI.FileTest());
	}

	@Test
	public void netNameRoundTrip() {
		byte[] data = new byte[18];
		MAPI.FIX_NET_NAME_ENCODE(24, "John.Doe@example.com", 0, data);
		// Upper case comes back lower case.
		assertEquals("john.doe@example.com", MAPI.FIX_NET_NAME_DECODE(18, 0, data));
		MAPI.FIX_NET_NAME_ENCODE(24, "mail@example.de", 0, data);
		assertEquals("mail@example.de", MAPI.FIX_NET_NAME_DECODE(18, 0, data));
		// eight codes fill six bytes, with no end code
		MAPI.FIX_NET_NAME_ENCODE(8, "abcdefgh", 0, data);
		assertEquals("abcdefgh", MAPI.FIX_NET_NAME_DECODE(6, 0, data));
	}

	@Test
	public void byteOrderAndNumberRules() {
		assertEquals(0x1234, MAPI.BUFF8_WORD(0, new byte[] {0x34, 0x12}));
		// 0x8000 reads back as -32768, so the word is signed.
		assertEquals(-32768, MAPI.BUFF8_WORD(0, new byte[] {0x00, (byte)0x80}));
		byte[] data = new byte[4];
		// 0x89ABCDEF has its top bit set, so the round trip covers a negative int.
		for(int value : new int[] {0x12345678, 0x89ABCDEF}) {
			MAPI.DWORD_BUFF8(value, 0, data);
			assertEquals(value, MAPI.BUFF8_DWORD(0, data));
		}
		assertEquals(-42, MAPI.STRING_DEC64(1, "x-42a"));
		assertEquals(4, MAPI.STRING_DEC64(0, "4-2"));
		assertEquals("ab", MAPI.BUFF8_STRING(4, 1, new byte[] {9, 'a', 0, 'b', 0}));
		// With a length of 0, the read runs up to the two zero bytes.
		assertEquals("ab", MAPI.BUFF8_STRING(0, 2, new byte[] {0, 0, 'a', 0, 'b', 0, 0, 0}));
		assertEquals("", MAPI.BUFF8_STRING(0, 0, new byte[] {0, 0}));
	}
}
