/*
 * Maps a reply's status byte, three past the offset, to ok, one fixed message, or error text.
 */
package com.example;

public class MKCC {

	public static String MErrorCodeString(int offset, byte[] data) {
		int status = data[offset + 3] & 0xFF;

		if(status == 0)
			return("ok");
		if(status == 1)
			return("\u6960\u5c83\u7609\u942e\u4f7d\u79f4\u93c3\ufffd");
		return("error " + status);
	}
}
