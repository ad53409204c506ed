/*
 * Stand-in for the account and DDNS server, which can't be had here. Written from what the client
 * in com.example sends and checks: it serves UDP ports 1820 to 1899, takes its accounts from the
 * file named by its first argument (stubs/accounts.txt) and writes each verify code it makes to
 * standard output. stubs/with-server starts it in a network namespace of its own.
 */
import com.example.MAPI;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class StubServer {
	private static Map<String, String> accounts = new ConcurrentHashMap<>();
	private static Map<String, String[]> domains = new ConcurrentHashMap<>();
	private static Map<InetAddress, String> verifyCodes = new ConcurrentHashMap<>();
	private static Map<String, byte[]> heartBeats = new ConcurrentHashMap<>();
	private static Set<String> loginFlags = ConcurrentHashMap.newKeySet();
	private static SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get(args[0]))) {
			String[] word = line.trim().split("\\s+");
			if (word[0].equals("account"))
				accounts.put(word[1].toLowerCase(), word[2].toLowerCase());
			else if (word[0].equals("domain"))
				domains.put(word[1], new String[] {word[2], word[3]});
		}
		for (int port = 1820; port < 1900; port++) {
			final DatagramSocket socket = new DatagramSocket(port);
			new Thread(() -> serve(socket)).start();
		}
		System.out.println("listening on ports 1820 to 1899");
	}

	private static void serve(DatagramSocket socket) {
		while (true) {
			try {
				byte[] in = new byte[1500];
				DatagramPacket packet = new DatagramPacket(in, in.length);
				socket.receive(packet);
				int length = packet.getLength();
				byte checksum = 0;
				for (int i = 1; i < length; i++)
					checksum += in[i];
				if (length < 6 || checksum != in[0])
					continue;
				byte[] out = null;
				if (in[2] == 8 && in[4] != 1)
					out = reply(in, 15, 6);
				else if (in[2] == 8)
					sendFile(socket, packet, in);
				else if (in[2] == 0x1D && in[4] == 2)
					out = login(packet.getAddress(), in);
				else if (in[2] == 0x1C)
					out = reply(in, loginFlags.contains(loginFlag(in)) ? 0 : 3, 6);
				else if (in[2] == 1 && in[4] == 0x32 && in[5] == 0x41)
					out = domainLogin(new String(in, 6, length - 6, StandardCharsets.UTF_8).split("&", 2), in);
				else if (in[2] == 1 && in[4] == 0x32 && in[5] == 0x42)
					out = heartBeat(packet.getAddress(), in);
				if (out != null)
					socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// A reply copies the request's counter (byte 1) and code (byte 4) and answers its type with bit 7 set.
	private static byte[] reply(byte[] in, int status, int length) {
		byte[] out = new byte[length];
		out[1] = in[1];
		out[2] = (byte)(in[2] | 0x80);
		out[3] = (byte)status;
		out[4] = in[4];
		return(out);
	}

	// Bytes 6 to 10 and 16 to 19: where the login reply carries the flag and where later requests send it back.
	private static String loginFlag(byte[] data) {
		return(Arrays.toString(Arrays.copyOfRange(data, 6, 11)) + Arrays.toString(Arrays.copyOfRange(data, 16, 20)));
	}

	private static byte[] login(InetAddress from, byte[] in) {
		String verify = new String(in, 24, 6, StandardCharsets.ISO_8859_1).trim();
		if (!verify.equals(verifyCodes.get(from)))
			return(reply(in, 1, 6));
		String name = MAPI.FIX_NET_NAME_DECODE(18, 32, in).trim();
		String password = MAPI.FIX_NET_NAME_DECODE(9, 50, in).trim();
		if (!password.equals(accounts.get(name)))
			return(reply(in, 2, 6));
		byte[] out = reply(in, 0, 20);
		byte[] flag = new byte[9];
		random.nextBytes(flag);
		System.arraycopy(flag, 0, out, 6, 5);
		System.arraycopy(flag, 5, out, 16, 4);
		loginFlags.add(loginFlag(out));
		return(out);
	}

	// The heartbeat bytes are made at a domain's first login and kept: byte 8 is its interval in seconds.
	private static byte[] domainLogin(String[] nameAndPassword, byte[] in) {
		String[] domain = domains.get(nameAndPassword[0]);
		if (domain == null || nameAndPassword.length < 2 || !domain[0].equals(nameAndPassword[1]))
			return(reply(in, 2, 6));
		byte[] heartBeat = heartBeats.computeIfAbsent(nameAndPassword[0], name -> {
			byte[] bytes = new byte[10];
			random.nextBytes(bytes);
			bytes[8] = (byte)Integer.parseInt(domain[1]);
			return(bytes);
		});
		byte[] out = reply(in, 0, 16);
		System.arraycopy(heartBeat, 0, out, 6, 10);
		return(out);
	}

	private static byte[] heartBeat(InetAddress from, byte[] in) {
		byte[] sent = Arrays.copyOfRange(in, 6, 16);
		for (byte[] heartBeat : heartBeats.values()) {
			if (Arrays.equals(heartBeat, sent)) {
				byte[] out = reply(in, 0, 10);
				System.arraycopy(from.getAddress(), 0, out, 6, 4);
				return(out);
			}
		}
		return(reply(in, 3, 6));
	}

	// File kind 1 (the only kind here) is a new verify-code image. It goes out from the requested offset
	// (bytes 26 to 29) as one group of at most byte 5 packets of at most bytes 24 and 25 in length: type 0x82,
	// packet index in byte 5 with 0x80 on the file's last packet, group 0 at bytes 6 and 7, the first packet's
	// data start in byte 10.
	private static void sendFile(DatagramSocket socket, DatagramPacket packet, byte[] in) throws IOException, InterruptedException {
		String code = String.format("%04d", random.nextInt(10000));
		verifyCodes.put(packet.getAddress(), code);
		System.out.println("verify code " + code + " for " + packet.getAddress().getHostAddress());
		byte[] png = image(code);
		int offset = MAPI.BUFF8_DWORD(26, in);
		int start = 11;
		for (int index = 0; index < in[5] && offset < png.length; index++) {
			int length = Math.min(MAPI.BUFF8_WORD(24, in) - start, png.length - offset);
			byte[] out = reply(in, 0, start + length);
			out[2] = (byte)0x82;
			out[5] = (byte)(offset + length == png.length ? index | 0x80 : index);
			if (index == 0)
				out[10] = (byte)start;
			System.arraycopy(png, offset, out, start, length);
			socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
			offset += length;
			start = 8;
			// the client has a single receive buffer
			Thread.sleep(30);
		}
	}

	private static byte[] image(String code) throws IOException {
		BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, 100, 40);
		graphics.setColor(Color.BLACK);
		graphics.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
		graphics.drawString(code, 16, 30);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return(png.toByteArray());
	}
}
