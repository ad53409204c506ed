/*
 * Wraps MKCB in login and verify-code calls whose state lives in static fields. INITIALIZE must
 * run first, because it stores the file path and starts MKCB's network threads. DomainUserLogin
 * sends name&password through MKCB.FAST_Command. On an accepted reply it keeps a 10-byte block
 * from that reply and, the first time only, starts a thread that works once per second.
 * heartBeatStart and heartBeatCounter are shared by callers and that thread.
 */
package com.example;

public class MDDNS {
	private static String filePath = null;
	private static String userNamePassword = null;
	private static byte[] loginHeartBeat = null;
	private static byte heartBeatStart = (byte)0;
	private static byte heartBeatCounter = (byte)0;
	private static int ipAddress = 0;

	public static void INITIALIZE(String filePath, String name) {
		MDDNS.filePath = filePath;
			
		MKCB.INITIALIZE(filePath, name);
	}
	/**
	 * A counter of 0 makes the next tick send at once. The int is cast to a byte, so 200 becomes
	 * -56 and, like 0, leaves the loop idle.
	 */
	public static void SetHeartBeatStart(int start)
	{
		MDDNS.heartBeatStart = (byte)start;
		MDDNS.heartBeatCounter = (byte)0;
	}
	/**
	 * filePath is joined to the name with no separator, so it must end with one. The 32-byte
	 * request holds the login flag at 0..17, 1 and 0 at 18 and 19, and the verify code at 24. Null
	 * comes back unless MReadFileFromSvr returns 0.
	 */
	public static String GetVerifyCode() {
		byte[] out_data = new byte [32];
		int[] localIP=new int[16];
		String fileName = MDDNS.filePath + "verifyCode.png";

		MAPI.DeleteFile(fileName);

		MKCB.CopyLoginFlag(0, out_data);
		out_data[18] = (byte)1;
		out_data[19] = (byte)0;
		MAPI.DWORD_BUFF8(0, 20, out_data);

		MKCB.CopyVerifyCode(24, out_data);
		CKcbFile mKCBFile=new CKcbFile();
		
		if(mKCBFile.MReadFileFromSvr((byte)26, 0, out_data, 0, 0, fileName, MKCB.CopySvrIPAddr(),localIP)==0)
		{
			return(fileName);
		}
		else
			return(null);
	}
	public static String DomainUserLogin(String name, String password) {
		String usePassWord;
		byte[] out_data = new byte [1462];

		MDDNS.userNamePassword = name + '&' + password;
		byte[] user_data = MDDNS.userNamePassword.getBytes();
		usePassWord = MKCB.FAST_Command(0x32, 0x41, user_data.length, user_data, out_data);
		// A login counts only when the text is "ok" and the word at offset 0, where MKCB stores
		// the reply length, is 16.
		if(usePassWord == "ok" && MAPI.BUFF8_WORD(0, out_data) == 16)
		{
			if(MDDNS.loginHeartBeat == null)
			{
				MDDNS.loginHeartBeat = new byte[10];
				Runnable runnable = new Runnable() {
					public void run() {
						while(true)
						{
							try {
								if(MDDNS.heartBeatStart > 0)
								{
									// Byte 8 of the stored block reloads the counter. With 3
									// there, one tick sends, the next three post counts 2, 1 and
									// 0, and the fifth sends again, so there is one send every 4
									// seconds. A failed send repeats the saved name&password
									// login.
									if(MDDNS.heartBeatCounter == 0)
									{
										String heartBeatResult;
										byte[] in_data = new byte [1462];
										byte[] out_data = new byte[5]; 

										MDDNS.heartBeatCounter = MDDNS.loginHeartBeat[8];
										heartBeatResult = MKCB.FAST_Command(0x32, 0x42, 10, MDDNS.loginHeartBeat, in_data);
										if(heartBeatResult == "ok")
										{
											out_data[0] = (byte)0x42;
											MAPI.COPY_BUFF8(4, 8, in_data, 1, out_data);
											MAPI.SYS_PUT_MESSAGE(5, out_data);
										}
										else
										{
											byte[] user_data = MDDNS.userNamePassword.getBytes();
											MKCB.FAST_Command(0x32, 0x41, user_data.length, user_data, in_data);
										}
									}
									else
									{
										byte[] out_data = new byte[3]; 

										MDDNS.heartBeatCounter--;
										out_data[0] = (byte)0x41;
										out_data[1] = MDDNS.heartBeatCounter;
										out_data[2] = MDDNS.loginHeartBeat[8];
										MAPI.SYS_PUT_MESSAGE(3, out_data);
									}
								}
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				};
				Thread thread = new Thread(runnable);
				thread.start();
			}
			MAPI.COPY_BUFF8(10, 8, out_data, 0, MDDNS.loginHeartBeat);
			MDDNS.heartBeatStart = 1;
		}
		return(usePassWord);
	}
	public static String ManageLoginServer(String mailPhone, String password, String verifyCode) {
		String usePassWord;

		usePassWord = MKCB.UserLoginServer(mailPhone, password, verifyCode);
		return(usePassWord);
	}

}
