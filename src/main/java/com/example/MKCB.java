/*
 * Runs a request/reply UDP link to one server address, which the kcb.server property can override.
 * INITIALIZE starts a receive thread and a send thread. The receive thread binds the first free
 * port from 1820 up and queues server packets in a 32-slot ring over a 4096-byte buffer. The send
 * thread waits for that port, then transmits txDataBuffer. The three synchronized command methods
 * write a header into txDataBuffer. SendRcvCommand then stamps counter and checksum, passes the
 * length to the send thread and matches the reply, so INITIALIZE must precede any command.
 */
package com.example;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

public class MKCB {
	
	private static String serverIp = null;
	/**
	 * Stays 0 until a local port is bound. The send thread waits on it and also uses it as the
	 * server's port.
	 */
	private static short  udpPort = 0;
	private static byte   txCounter = 2;
	/**
	 * Ring indices 0..31: the receive thread advances rxInFifo and SendRcvCommand reads from
	 * rxOutFifo.
	 */
	private static volatile byte rxInFifo,rxOutFifo;
	private static byte   txBusy = 0;

	private static short  rxDataStart = 0;
	private static short[]rxAddrBuffer;
	private static short[]rxLengBuffer;
	private static byte[] rxDataBuffer;
	private static byte[] txDataBuffer;

	private static byte[] ddnsHeartBeat = null;
	private static short txSendLength = 0;
	private static DatagramSocket socket=null;
	private static CountDownLatch rxSignal;
	private static CountDownLatch txSignal;

	private static byte[] loginFlag;
	private static short verifyCode;

	public static void INITIALIZE(String filePath, String ddnsname) {
		//define data fifo for rx
		loginFlag = new byte[18];
		rxAddrBuffer = new short[32];
		rxLengBuffer = new short[32];
		rxDataBuffer = new byte  [4096];
		
		txDataBuffer = new byte  [1460];
		
		// Both latches start at 1 and are not reset, so after the first countDown every await
		// returns at once. From then on the sender polls txSendLength and the reader polls the
		// ring.
		rxSignal = new CountDownLatch(1);
	    txSignal = new CountDownLatch(1);

		verifyCode = -1;
		serverIp = "203.0.113.10";
		serverIp = "203.0.113.20";
		serverIp = System.getProperty("kcb.server", serverIp);

		Runnable runnable = new Runnable(){
				public void run(){
					udpPort = 1820;
					// Tries ports 1820 to 1899 in turn. If all fail, udpPort reaches 1900 and is
					// then set to 0.
					while(true)
					{
						try{
							socket=new DatagramSocket(udpPort);
							socket.setSoTimeout(1000);
						}catch (IOException e){
							if((++udpPort) < 1900)
							continue;
						}
						break;
					}
					if(udpPort == 1900)
						udpPort = 0;

					while (true)
					{
						try {
							DatagramPacket inPacket=new DatagramPacket(rxDataBuffer, rxDataStart, 1460);
						    socket.receive(inPacket);
						    // Empty packets and those from any other address are dropped, but
						    // rxSignal is still counted down.
						    if(inPacket.getLength() > 0
						    && inPacket.getAddress().equals(InetAddress.getByName(serverIp)))
						    {
								rxAddrBuffer[rxInFifo]  = rxDataStart;
								rxLengBuffer[rxInFifo]  = (short)inPacket.getLength();
								rxDataStart += rxLengBuffer[rxInFifo];
								// wrap so the next packet still fits into the receive buffer
								if(rxDataStart > rxDataBuffer.length - 1460) rxDataStart = 0;
		 
								// one write, so SendRcvCommand never reads 32 as an index
								rxInFifo = (byte)((rxInFifo + 1) % 32);
					    	}
		   				} catch (IOException e)
		   				{
						}
						rxSignal.countDown();
					}
				}
			};
		Thread   rxThread = new Thread(runnable);
				 rxThread.start();

		runnable = new Runnable(){
				public void run()
				{
					while (true)
					{
						try {
							Thread.sleep(100);
							if(udpPort > 0)
							break;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					while (true)
					{
						try {
							txSignal.await();
							if(txSendLength > 0)
							{
								DatagramPacket outPacket;
								// taken before the send, so the length of a command that follows at once is kept
								short sendLength = txSendLength;
								txSendLength = 0;
								try{
									outPacket = new DatagramPacket(txDataBuffer, sendLength, InetAddress.getByName(serverIp), udpPort);
									socket.send(outPacket);
								}catch(IOException e){
									e.printStackTrace();
									MAPI.DEBUG(10*16+4);
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
		Thread   txThread = new Thread(runnable);
				 txThread.start();
	}

	public static String GetVerifyCode(String verifyCode) {
		return("aaaaa");
	}

	public static String UserLoginServer(String mailPhone, String password, String verifyCode) {
		String  usePassWord;
		byte[] in_data = new byte [1460];
		byte[] out_data = new byte [1462];

		// Results 0x40 and 0x41 are 64 or above and end the call with nothing sent.
		byte type = MUserIdPhoneEmail(mailPhone, 8, in_data);

		if(type >= 64)
			return("\u6748\u64b3\u53c6\u9428\u52eb\u7159\u935a\u5d84\u7b09\u7ed7\ufe40\u608e\u7459\u52ec\u7278");
		else
			MRegisterClassCommand(mailPhone, password, verifyCode, null, in_data);
		// The class code goes in header byte 5, and 35 payload bytes follow from offset 24.
		usePassWord = PASS_OPTION_Command((byte)2, type, 35, in_data, out_data);
		if(usePassWord == "ok")
		{
			MAPI.COPY_BUFF8(5, 8, out_data, 0, loginFlag);
			MAPI.COPY_BUFF8(4, 18, out_data, 10, loginFlag);
		}
		else if(usePassWord == "\u6960\u5c83\u7609\u942e\u4f7d\u79f4\u93c3\ufffd")
		{
			MAPI.DEBUG(14*16+4);
			MKCB.verifyCode = -1;
		}

		MAPI.SYS_DEC(out_data[5]);

		return(usePassWord);
	}

	/**
	 * Byte 2 is 0x1C, byte 4 the code, byte 5 the caller's value, 6..23 the login flag and the
	 * payload from 24, so length may be at most 1436. Bytes 0 and 1 come from CreatePacket.
	 */
	public static synchronized String OPTION_Command(int code, int checksum, int length, byte[] buf, byte[] out_data) {
		String  usePassWord;
		int     read_length;
		
		txDataBuffer[2] = (byte)0x1C;
		txDataBuffer[3] = (byte)0x00;
		txDataBuffer[4] = (byte)code;
		txDataBuffer[5] = (byte)checksum;
		MAPI.COPY_BUFF8(18, 0, loginFlag, 6, txDataBuffer);
		if(length > 0)
			MAPI.COPY_BUFF8(length, 0, buf, 24, txDataBuffer);
		read_length = SendRcvCommand(24 + length, 2, out_data);
		if(read_length > 0)
		{
			// The reply lands at out_data offset 2 and its length at offset 0, so out_data needs 2
			// bytes more than the reply, up to 1462.
			MAPI.WORD_BUFF8((short)read_length, 0, out_data);
			MAPI.DBUFF8(read_length, 0, out_data);
			usePassWord = MKCC.MErrorCodeString(2, out_data);
		}
		else
			usePassWord = "\u7f03\u6220\u7cb6\u9351\u6d2a\u654a";

		return(usePassWord);
	}
	
	/**
	 * Type 0x1D with no login flag, so bytes 6..23 keep what the previous command left.
	 */
	public static synchronized String PASS_OPTION_Command(int code, int checksum, int length, byte[] buf, byte[] out_data) {
		String  usePassWord;
		int     read_length;
		
		txDataBuffer[2] = (byte)0x1D;
		txDataBuffer[3] = (byte)0x00;
		txDataBuffer[4] = (byte)code;
		txDataBuffer[5] = (byte)checksum;
		if(length > 0)
			MAPI.COPY_BUFF8(length, 0, buf, 24, txDataBuffer);
		read_length = SendRcvCommand(24 + length, 2, out_data);
		if(read_length > 0)
		{
			MAPI.WORD_BUFF8((short)read_length, 0, out_data);
			usePassWord = MKCC.MErrorCodeString(2, out_data);
		}
		else
			usePassWord = "\u7f03\u6220\u7cb6\u9351\u6d2a\u654a";

		return(usePassWord);
	}

	/**
	 * Type 0x01 with the payload right after the 6-byte header, so up to 1454 bytes fit.
	 */
	public static synchronized String FAST_Command(int code, int checksum, int length, byte[] buf, byte[] out_data) {
		String  usePassWord;
		int     read_length;
		
		txDataBuffer[2] = (byte)0x01;
		txDataBuffer[3] = (byte)0x00;
		txDataBuffer[4] = (byte)code;
		txDataBuffer[5] = (byte)checksum;
		if(length > 0)
			MAPI.COPY_BUFF8(length, 0, buf, 6, txDataBuffer);
		read_length = SendRcvCommand(6 + length, 2, out_data);
		if(read_length > 0)
		{
			MAPI.WORD_BUFF8((short)read_length, 0, out_data);
			usePassWord = MKCC.MErrorCodeString(2, out_data);
		}
		else
			usePassWord = "\u7f03\u6220\u7cb6\u9351\u6d2a\u654a";

		return(usePassWord);
	}

	public static void CopyLoginFlag(int start_position, byte[] out_18_byte_data) {
		MAPI.COPY_BUFF8(18, 0, loginFlag, start_position, out_18_byte_data);
	}

	public static void CopyVerifyCode(int start_position, byte[] out_2_byte_data) {
		MAPI.WORD_BUFF8(verifyCode, start_position, out_2_byte_data);
	}

	public static String CopySvrIPAddr() {                                  
		return(serverIp);
	}                         

	private static void MRegisterClassCommand(String mailPhone, String password, String verify, String modifyingPassword, byte[] buf) {

		if(verify != null)
		{
			MAPI.STRING_BUFF8(verify, 0, buf);
			MAPI.WORD_BUFF8(MKCB.verifyCode, 6, buf);
		}
		if(mailPhone != null)
		{
			MAPI.FIX_NET_NAME_ENCODE(12, mailPhone, 8, buf);
		}
		if(password != null)
		{
			MAPI.FIX_NET_NAME_ENCODE(12, password, 26, buf);
		}
		if(modifyingPassword != null)
		{
			MAPI.FIX_NET_NAME_ENCODE(12, modifyingPassword, 35, buf);
		}
	}
	
	private static byte MUserIdPhoneEmail(String name, int index, byte[] data) {
		int     length = 0;
		byte    errorCode = 0x00;
		boolean bolATSignExist = false;
		boolean bolDotSignExist = false;

		if(name.length() == 0)
			return(0x41);
		while(true)
		{
			if(name.charAt(length) == '@')
			{
				if(bolATSignExist == false)
					bolATSignExist = true;
			}
			else if(name.charAt(length) == '.')
			{
				if(bolATSignExist == true)
					bolDotSignExist = true;
			}
			else
			{
				if((name.charAt(length) >= '0') && (name.charAt(length) <= '9'))
				{
					if(name.charAt(length) > 0x7F)
						return(0x40);
				}
				else
					errorCode |= 0x01;
			}
			length++;
			if((length < name.length()) == false)
				break;
		}
		if(bolDotSignExist == true)
		{
			MAPI.FIX_NET_NAME_ENCODE(24, name, index, data);
			return(0x02);
		}
		if(errorCode == 0)
		{
			if(name.length() > 10)
			{
				MAPI.STRING_BUFF8(name, index, data);
				return(0x01);
			}
			else
			{
				long longValue = MAPI.STRING_DEC64(0, name);

				MAPI.DWORD_BUFF8((int)longValue, index, data);
				return(0);
			}
		}
		else
		{
			return(0x41);
		}
	}

	/**
	 * Sums data[1] to data[length-1] as a byte, wrapping at 256. The loop runs at least once, so
	 * length must be 3 or more. Example: 3, 0x01, 0x00, 0x32, 0x41 gives 119.
	 */
	private static byte GET_NET_CHECKSUM(int length, byte[] data) {
		byte checksum;
		int  loop = 2;

		checksum = data[1];
		do
		{
			checksum += data[loop];
		} while((++loop) < length);

		return(checksum);
	}

	private static void CreatePacket(int length, byte[] txData) {

		// The counter runs 3..127, then -128..-2. On reaching (byte)255, which is -1, it restarts
		// at 1, so byte 1 is never 0 or 255. It is set before the checksum because the sum
		// includes it.
		if((++txCounter) == (byte)255) txCounter = 1;
		txData[1] = txCounter;
		txData[0] = GET_NET_CHECKSUM(length, txData);
	}


	/**
	 * Starting rxOutFifo at rxInFifo discards older replies. Sends up to 3 times with 5000 ms
	 * waits, so a silent server costs about 15 s before 0 comes back. A null buffer hands the
	 * packet over three times without waiting.
	 */
	private static int SendRcvCommand(int length, int byteOffst, byte[] buffer) {
		long startTime;
		long diffTime;
		byte timeOut=0;
		int  readLength=0;

		while(txBusy > 0)
		{
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		txBusy = 1;
		CreatePacket(length, txDataBuffer);
		rxOutFifo = rxInFifo;
		
		do {
			txSendLength = (short)length;
			txSignal.countDown();
			
			startTime = System.currentTimeMillis();
			do
			{
				if(buffer == null)
					break;
				try {
					rxSignal.await();
					if(rxInFifo != rxOutFifo)
					{
						readLength = rxAddrBuffer[rxOutFifo];
						// Byte 2 is compared without its top bit, so FAST's 0x01 also accepts
						// 0x81. Non-matching slots are skipped.
						if((txDataBuffer[2] == (rxDataBuffer[readLength+2] & 0x7F))
						&&(txDataBuffer[4] == rxDataBuffer[readLength+4]))
						{
							readLength = rxLengBuffer[rxOutFifo];
							MAPI.COPY_BUFF8(readLength, rxAddrBuffer[rxOutFifo], rxDataBuffer, byteOffst, buffer);
							txBusy = 0;
							return(readLength);
						}
						if((++rxOutFifo) == 32) rxOutFifo = 0;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	
				diffTime = System.currentTimeMillis() - startTime;
				if (diffTime > 5000)
				{
					break;
				}
			} while(true);

			if((++timeOut) >= 3) break;
		} while (true);
		
		txBusy = 0;
		
		return(0);
	}


}
