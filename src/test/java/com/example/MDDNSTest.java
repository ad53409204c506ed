/*
 * Drives MDDNS and MKCB against the server from stubs/with-server, in the order the code needs.
 * The steps are a refused name, a verify-code image, an account login with the code the server
 * logged, concurrent commands, a domain login with its heartbeat answer, a heartbeat stop, a
 * second image read after login, and a read into a missing folder. The test0 to test7 prefixes fix
 * that order, because each step relies on state that an earlier step left behind. One listener,
 * set once, collects the 0x41 and 0x42 heartbeat frames into a shared list that tests 4 and 5
 * read.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Runs against the stand-in server (stubs/with-server); the jobs run in this order, as an app calls them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MDDNSTest {
	/**
	 * Synchronized, since frames may be added while a test reads or clears the list.
	 */
	private static List<byte[]> heartBeatMessages = Collections.synchronizedList(new ArrayList<byte[]>());

	@BeforeClass
	public static void INITIALIZE() throws Exception {
		// Uses the same domain name that test4 logs in.
		MDDNS.INITIALIZE(Files.createTempDirectory("mddns").toString() + File.separator, "alice.example.net");
		MAPI.MessageListener(new MAPI.MessageListener() {
			public void putListener(int length, byte[] data) {
				if(data[0] == 0x41 || data[0] == 0x42)
					heartBeatMessages.add(Arrays.copyOf(data, length));
			}
		});
	}

	@Test
	public void test0NameThatIsNoMailPhoneOrNumberIsRefused() {
		assertEquals("\u6748\u64b3\u53c6\u9428\u52eb\u7159\u935a\u5d84\u7b09\u7ed7\ufe40\u608e\u7459\u52ec\u7278",
				MDDNS.ManageLoginServer("not a name!", "wonderland", "1234"));
	}

	@Test
	public void test1GetVerifyCode() throws Exception {
		// The returned path must open as an image, or ImageIO gives null and the assert fails.
		assertNotNull(ImageIO.read(new File(MDDNS.GetVerifyCode())));
	}

	@Test
	public void test2ManageLoginServer() throws Exception {
		// The server's last log line reads "verify code NNNN for ADDR", so word 2 is the code made
		// for test1's image fetch.
		List<String> log = Files.readAllLines(Paths.get(System.getProperty("kcb.log")));
		String code = log.get(log.size() - 1).split(" ")[2];
		// A wrong code and an empty code both get the text that MKCC gives for the server's status
		// 1.
		assertEquals("\u6960\u5c83\u7609\u942e\u4f7d\u79f4\u93c3\ufffd",
				MDDNS.ManageLoginServer("alice@example.com", "wonderland", "abcd"));
		assertEquals("\u6960\u5c83\u7609\u942e\u4f7d\u79f4\u93c3\ufffd",
				MDDNS.ManageLoginServer("alice@example.com", "wonderland", ""));
		assertEquals("ok", MDDNS.ManageLoginServer("alice@example.com", "wonderland", code));
	}

	// while another thread sends its own commands, as the heartbeat does; a lost request would cost a 5 s retry
	@Test(timeout = 5000)
	public void test3OPTION_Command() throws Exception {
		// The 26 bytes are the 17-char domain, '&' and the 8-char password.
		Thread domainLogins = new Thread(() -> {
			for(int i = 0; i < 50; i++)
				MKCB.FAST_Command(0x32, 0x41, 26, "alice.example.net&ddnspass".getBytes(), new byte[1462]);
		});
		domainLogins.start();
		// Each call must get its own ok while the other thread shares the channel, and the 5000 ms
		// timeout turns a lost reply into a failure.
		for(int i = 0; i < 50; i++)
			assertEquals("ok", MKCB.OPTION_Command(1, 0, 0, null, new byte[1462]));
		domainLogins.join();
	}

	@Test
	public void test4DomainUserLogin() throws Exception {
		assertNotEquals("ok", MDDNS.DomainUserLogin("alice.example.net", "wrong"));
		assertEquals("ok", MDDNS.DomainUserLogin("alice.example.net", "ddnspass"));
		// Connecting a UDP socket sends nothing but picks the local address routed to the server,
		// which the server echoes in 0x42 frames.
		DatagramSocket probe = new DatagramSocket();
		probe.connect(InetAddress.getByName(MKCB.CopySvrIPAddr()), 1820);
		String clientAddress = probe.getLocalAddress().getHostAddress();
		probe.close();
		// Polls for up to 100 × 100 ms = 10 s; toArray takes a copy to iterate while the listener
		// keeps adding.
		for(int wait = 0; wait < 100; wait++) {
			for(byte[] message : heartBeatMessages.toArray(new byte[0][])) {
				if(message[0] == 0x42) {
					assertEquals(clientAddress, MAPI.IPADDR_STRING(MAPI.BUFF8_DWORD(1, message)));
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no heartbeat answer");
	}

	@Test
	public void test5SetHeartBeatStartStops() throws Exception {
		MDDNS.SetHeartBeatStart(0);
		// The first 1.5 s lets a frame already under way land before the list is cleared; then 3.5
		// s must pass with none.
		Thread.sleep(1500);
		heartBeatMessages.clear();
		Thread.sleep(3500);
		assertTrue(heartBeatMessages.isEmpty());
	}

	// after the login the request carries the login flag where the file's packets carry their group number
	@Test(timeout = 30000)
	public void test6GetVerifyCodeAfterLogin() throws Exception {
		int open = new File("/proc/self/fd").list().length;
		assertNotNull(ImageIO.read(new File(MDDNS.GetVerifyCode())));
		// the read's socket closes within its one-second receive timeout
		Thread.sleep(1500);
		assertTrue("the read's socket or file is left open", new File("/proc/self/fd").list().length <= open);
	}

	@Test
	public void test7ReadIntoMissingFolderFails() {
		byte[] request = new byte[32];
		request[18] = 1;
		// Must return non-zero, since no file can be written under /missing.
		assertNotEquals(0, new CKcbFile().MReadFileFromSvr(26, 0, request, 0, 0, "/missing/verifyCode.png", MKCB.CopySvrIPAddr(), new int[16]));
	}
}
