package com.example;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

public class MAPI {

    /**
     * The interface Message listener.
     */
    public interface MessageListener {
        /**
         * Put listener.
         *
         * @param length the length
         * @param data   the data
         */
        void putListener(int length, byte[] data);
    }


    private static volatile byte inFifo = 0;
    private static volatile byte outFifo = 0;
    private static short dataStart = 0;
    private static long startTime = 0;
    private static short addrBuffer[];
    private static short lengBuffer[];
    private static byte[] dataBuffer;
    private static String serverIp = null;
    private static int serverPort = 0;
    private static String filePath = null;
    private static CountDownLatch signal;
    private static MessageListener listener;


    /**
     * Initialize.
     *  @param path   the path
     * @param ip     the ip
     * @param port   the port
     */
    public static void INITIALIZE(String path, final String ip, int port) {
        filePath = path;
        // When ip is null or port is outside 1024..65530, no buffers or sender thread are created.
        // DBG_SEND then only reaches the listener.
        if (ip != null && port >= 1024 && port <= 65530) {
            serverIp = ip;
            serverPort = port;
            addrBuffer = new short[32];
            lengBuffer = new short[32];
            dataBuffer = new byte[0x1000];
            signal = new CountDownLatch(1);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    DatagramSocket clientSocket = null;
                    try {
                        clientSocket = new DatagramSocket();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Each queued frame is copied here before sending, so a frame must not be
                    // longer than this buffer.
                    byte[] buffer = new byte[0x05b4];
                    while (true) {
                        try {
                            // The latch starts at 1, so this blocks only until the first frame is
                            // queued. After that it returns at once and the loop keeps checking
                            // the indices.
                            signal.await();
                            // Equal indices mean the queue is empty. Each slot holds an offset and
                            // a length into dataBuffer, and the indices wrap at 32.
                            if (inFifo != outFifo) {
                                try {
                                    COPY_BUFF8(lengBuffer[outFifo], addrBuffer[outFifo], dataBuffer, 0, buffer);
                                    DatagramPacket sendPacket = new DatagramPacket(buffer, lengBuffer[outFifo],
                                            InetAddress.getByName(serverIp), serverPort);
                                    clientSocket.send(sendPacket);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The index advances even when the send failed, so a failed frame
                                // is dropped, not retried.
                                outFifo = (byte) ((outFifo + 1) % 32);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
            };
            Thread t = new Thread(runnable);
            t.start();
        }
    }

    /**
     * Message listener.
     *
     * @param l the l
     */
    public static void MessageListener(MessageListener l) {
        listener = l;
    }


   /**
    * Sys put message.
    *
    * @param len      the len
    * @param dataBuff the buff
    */
   public static void SYS_PUT_MESSAGE(int len, byte[] dataBuff) {
        // The listener receives the caller's array itself and is called on the caller's thread.
        if (listener != null)
            listener.putListener(len, dataBuff);
    }

    /**
     * File test string.
     *
     * @return the string
     */
    public static String FileTest() {
       RandomAccessFile iniFile = null;

       try {
           iniFile = new RandomAccessFile(filePath + "Test.txt", "rw");
       } catch (FileNotFoundException e) {
           e.printStackTrace();
       }
       byte[] buff = new byte[16];
       buff[0] = 0x12;
       buff[1] = 0x34;
       buff[2] = 0x56;
       try {
           iniFile.write(buff, 0, 3);
           // The bytes are zeroed so the DEBUG output shows what was read back, not what was left
           // in the buffer.
           buff[2] = buff[1] = buff[0] = 0;
       } catch (IOException e) {
           e.printStackTrace();
       }
        try {
            // The write left the file pointer at 3, so it must go back to 0 before reading.
            iniFile.seek(0);
        } catch (IOException e) {
            e.printStackTrace();
        }

       try {
            iniFile.read(buff, 0, 3);
            iniFile.close();
           DEBUG(buff[0]);
           DEBUG(buff[1]);
           DEBUG(buff[2]);
       }  catch (IOException e) {
           e.printStackTrace();
       }

        DEBUG(120);
        String fileDir = filePath;
        STRING(fileDir);
        String key = "long";
        String value = "212";
        WriteProperties(key, value, filePath + "Test.properties");
        key = "long";
        value = GetValueByKey(key, filePath + "Test.properties");
        STRING(value);
        return filePath + "&" + value;
    }

    /**
     * Write mem string.
     *
     * @param key 	the key
     * @param value the value
     * @return true once the value is saved
     */
    public static boolean WR_MEM_STRING(String key, String value) {
        // filePath is joined by plain concatenation, so it must end with a separator.
        return(WriteProperties(key, value, filePath + "memory.ini"));
    }


    /**
     * Rd mem string string.
     *
     * @param key the key
     * @return the string
     */
    public static String RD_MEM_STRING(String key) {
        return  GetValueByKey(key, filePath + "memory.ini");
    }


    /**
     * 写properties配置文件
     * @param pKey key值
     * @param pValue value值
     * @param filePath file路径
     * @return true once the file is written, false when it can't be read or written
     */
    public static boolean WriteProperties(String pKey, String pValue , String filePath ) {

        // The whole file is reloaded and rewritten on each call. Other keys are kept, and store
        // adds a comment and date header.
        Properties pps = new Properties();
        File file = new File(filePath);

        //创建
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return(false);
        }

        try {
            pps.load(in);  //加载
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return(false);
        }

        OutputStream out = null ;
        try {
            // FileOutputStream truncates the file, so it must be opened only after the load above
            // has read the existing keys.
            out = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return(false);
        }
        pps.setProperty(pKey, pValue);  // will replace the old value

        try {
            pps.store(out, "Update " + pKey + " name");
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return(false);
        }
        return(true);
    }

    /**
     * 根据secKey查询value
     * @param secKey the key
     * @param filePath the file path
     * @return the value, or null on error
     */
    public static String GetValueByKey(String secKey, String filePath) {
        Properties pps = new Properties();

        try {
            InputStream in = new BufferedInputStream(new FileInputStream(filePath));
            //加载
            pps.load(in);
            in.close();
            // A missing key and an I/O failure both give null to the caller.
            String value = pps.getProperty(secKey);
            System.out.println(secKey + " = " + value);
            return value;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }



    /**
     * Debug.
     *
     * @param c the c
     */
    public static void DEBUG(int c) {
        byte[] buff = new byte[2];
        buff[0] = 0x64;
        // Only the low 8 bits of c are sent, so 300 is sent as 44.
        buff[1]=(byte)c;
        DBG_SEND(2,buff);
    }

    /**
     * Dword.
     *
     * @param c the c
     */
    public static void DWORD(int c) {
        byte[] buff = new byte[5];
        buff[0] = 0x77;
        // c is sent little-endian, so 0x12345678 goes out as 78 56 34 12.
        buff[1] = (byte)c;buff[2] = (byte)(c >> 8);buff[3] = (byte)(c >> 16);buff[4] = (byte)(c >> 24);
        DBG_SEND(5,buff);
    }

    /**
     * Sys dec.
     *
     * @param num the num
     */
    public static void SYS_DEC(int num) {
        String s = String.format("%d", num);
        STRING(s);
    }



    /**
     * String.
     *  @param s the s
     */
    public static void STRING(String s) {
        short i = 1;
        short j = 0;
        byte[] buff = null;
        if (s != null) {
            // The frame is a tag byte, each char as two little-endian bytes, then four trailer
            // bytes. Its length is 5 + 2n, so "ab" takes 9 bytes.
            buff = new byte[5 + s.length() * 2];
            buff[0] = 0x73;
            int _s;
            while (j < s.length()) {
                _s = s.charAt(j++);
                buff[i++] = ((byte) _s);buff[i++] = (byte) (_s >> 8);
            }
            buff[i++] = 0x20;
            buff[i++] = 0;buff[i++] = 0;buff[i++] = 0;
            DBG_SEND(i , buff);
        }
    }

    /**
     * Dbuff 8.
     *
     * @param len 		the len
     * @param offset 	the offset
     * @param data 		the data
     */
    public static void DBUFF8(int len, int offset, byte[] data) {
        int i = 1;
        // Each source byte becomes two hex digits, each followed by a zero byte, so 4 bytes per
        // input. For example 0x3C becomes '3',0,'C',0. The loop runs exactly len times.
        byte[] buff = new byte[len * 4 + 5];
          buff[0] = 0x73;
          len *= 4;
          do {
              buff[i++] = MAPI.HEX_ASCII((byte) (data[offset] >> 4));buff[i++] = 0;
              buff[i++] = MAPI.HEX_ASCII(data[offset]);buff[i++] = 0;
              offset+=1;
          }
          while (i < len);
          buff[i++] = 32;buff[i++] = 0;buff[i++] = 0;buff[i++] = 0;
          DBG_SEND(i,buff);
    }

    /**
     * Check use time start.
     */
    public static void CHECK_USE_TIME_START() { startTime = System.currentTimeMillis(); }

    /**
     * Check use time show string.
     *
     * @return the string
     */
    public static String CHECK_USE_TIME_SHOW() { long t1 = System.currentTimeMillis();String s;
        t1 = t1 - startTime;
        if (t1 < 1000) { s = String.format("%d\u59e3\ue0a4\ue757", t1); }
        else { s = String.format("%d.%03d\u7ec9\ufffd", t1 / 1000, t1 % 1000); }
        return s;
    }

    /**
     * Copy buff 8.
     *
     * @param len        the len
     * @param in_offset  the in offset
     * @param in_data    the in data
     * @param out_offset the out offset
     * @param out_data   the out data
     */
    public static void COPY_BUFF8(int len, int in_offset, byte[] in_data, int out_offset, byte[] out_data) {
        int i = 0;
        // This is a do-while, so a len of zero still copies one byte.
        do {
            out_data[i + out_offset] = in_data[i + in_offset];
        } while (++i < len);
    }

    /**
     * Clear buff 8.
     *
     * @param len    the len
     * @param offset the offset
     * @param data   the data
     */
    public static void CLEAR_BUFF8(int len, int offset, byte[] data) {
        int i = 0;
        // As with COPY_BUFF8, a len of zero still clears one byte.
        do {
            data[i + offset] = 0;
        } while (++i < len);
    }

    /**
     * Comp buff 8 int.
     *
     * @param len    the len
     * @param d_Addr the d addr
     * @param d_Buff the d buff
     * @param s_Addr the s addr
     * @param s_Buff the s buff
     * @return the int
     */
    public static int COMP_BUFF8(int len, int d_Addr, byte[] d_Buff, int s_Addr, byte[] s_Buff) {
        int i = 0;
        do {
            // This returns 1 at the first differing byte and 0 when all len bytes match. At least
            // one byte is always compared.
            if (s_Buff[i + s_Addr] != d_Buff[i + d_Addr]) { return 1; }
        } while (++i < len);
        return 0;
    }

    /**
     * Buff 8 word int.
     *
     * @param offset the offset
     * @param data   the data
     * @return the int
     */
    public static int BUFF8_WORD(int offset, byte[] data) {
        // This reads a little-endian 16-bit value, sign-extended. Bytes 34 12 give 0x1234, and
        // bytes 00 80 give -32768.
        short b = data[offset + 1];
        b <<= 8;
        return ((short) (b & 0xff00) | (data[offset] & 0xff));
    }


    /**
     * Buff 8 dword int.
     *
     * @param offset 	the offset
     * @param data 		the data
     * @return the int
     */
    public static int BUFF8_DWORD(int offset, byte[] data) {
        // This reads a little-endian 32-bit value. Bytes 78 56 34 12 give 0x12345678.
        int b = data[offset + 1];
        b <<= 8;
        int b1 = ((b & 0xff00) | (data[offset] & 0xff));
        b = data[offset + 3];
        b <<= 24;
        int b2 = ((b & 0xff000000) | ((data[offset + 2] << 16) & 0xff0000));
        return (b2 | b1);
    }

    /**
     * Word buff 8.
     *
     * @param a1     the a 1
     * @param offset the offset
     * @param data   the data
     */
    public static void WORD_BUFF8(int a1, int offset, byte[] data) {
        // This writes the low 16 bits little-endian, the inverse of BUFF8_WORD.
        data[offset] = (byte)a1;data[offset+1]=(byte)(a1>>8);
    }

    /**
     * Dword buff 8.
     *
     * @param a1     the a 1
     * @param offset the offset
     * @param data   the data
     */
    public static void DWORD_BUFF8(int a1, int offset, byte[] data) {
        // This writes a little-endian 32-bit value, the inverse of BUFF8_DWORD.
        data[offset] = (byte)a1;data[offset+1] = (byte)(a1 >> 8);
        data[offset+2] = (byte)(a1 >> 16);data[offset+3] = (byte)(a1 >> 24);
    }

    /**
     * String dec 64 long.
     *
     * @param offset the offset
     * @param data   the data
     * @return the long
     */
    public static long STRING_DEC64(int offset, String data) {
        // Parsing starts at offset. A '-' counts only in the first position, and parsing stops at
        // the first non-digit. With "x-42a" and offset 1 the result is -42.
        byte flag = 0;
		long w = 0;
		int i = 0;
		do {
			char s = data.charAt(i + offset);
			if (i == 0 && s == '-') {flag = 1; }
            else{
                if (s < '0' || s > '9')
                    break;
                else w = w * 10 + (s - 0x30);
            }
        } while (++i + offset < data.length());
		if (flag > 0) {w = 0 - w; }
		return w;
	}

    /**
     * String buff 8 int.
     *
     * @param sData  the s data
     * @param offset the offset
     * @param data   the data
     * @return the int
     */
    public static int STRING_BUFF8(String sData, int offset, byte[] data) {
        // Only the low 8 bits of each char are stored. No terminator is written, and the result is
        // always 1.
        int i = 0;
        for (; i < sData.length(); ++i) {
            char _c = sData.charAt(i);
            data[offset++] = (byte)_c;
        }
        return 1;
    }

    /**
     * Buff 8 string string.
     *
     * @param len    the len
     * @param offset the offset
     * @param data   the data
     * @return the string
     */
    public static String BUFF8_STRING(int len, int offset, byte[] data) {
        if (len == 0) { do { if (data[offset + len]==0 && data[offset + len+1]==0) break;len +=2;} while (len < 0x400); }
        int i = 0;
        len/=2;
        char[] _s = new char[len];
        for (; i < len; ++i) {
            _s[i] = (char)(((int)data[offset + 1] << 8) | ((int)data[offset] & 0xff));
            offset +=2;
        }
        return new String(_s);
    }

    /**
     * Ipaddr string string.
     *
     * @param IPAddr the ip addr
     * @return the string
     */
    public static String IPADDR_STRING(int IPAddr) {
        String ip = String.format("%d.%d.%d.%d", IPAddr & 0xFF, (IPAddr >> 8) & 0xFF,
                (IPAddr >> 16) & 0xFF, (IPAddr >> 24) & 0xFF);
        return ip;
    }

    /**
     * Fix net name encode.
     *
     * @param _cnt  the cnt
     * @param Value the value
     * @param ofset the ofset
     * @param _pDat the p dat
     */
    public static void FIX_NET_NAME_ENCODE(int _cnt, String Value, int ofset, byte[] _pDat) {

        int i, cnt = _cnt, end = 0, bit = 0;
        int b = 0;
        i = 0;
        do {
            if (end == 0) {
                b = 0;
                // Past the end of Value, b is 0 and end stays set. Every remaining position up to
                // cnt then repeats that 0, which is the decoder's end code.
                if (i < Value.length()) b = Value.charAt(i);
                if (b < 0x20)
                    end = 1;
                else if (b >= '0' && b <= '9') { b = b - 0x30 + 1; }
                else if (b >= 'a' && b <= 'z') { b = b - 0x61 + 11; }
                else if (b >= 'A' && b <= 'Z') { b = b - 0x41 + 11; }
                else {
                    // A dot followed by printable characters is first matched against the
                    // two-character groups (codes 42..49). The three-character groups (codes 50
                    // and up) are tried only when no pair matched.
                    if (b == '.' && i + 2 < Value.length() && Value.charAt(i + 1) > 0x20 && Value.charAt(i + 2) > 0x20) {
                        int sj;
                        for (sj = 0; sj < Tab_NetNameCombo2.length; sj += 2) {
                            if (Tab_NetNameCombo2[sj] == Value.charAt(i + 1) && Tab_NetNameCombo2[sj + 1] == Value.charAt(i + 2)) {
                                b = 42 + sj / 2;
                                end = 1;
                                // The group consumed extra characters, so cnt grows by the same
                                // amount and the number of codes written stays _cnt.
                                i += 2;cnt += 2;
                                break;
                            }
                        }
                        if (end == 0 && i + 3 < Value.length() && Value.charAt(i + 3) > 0x20) {
                            for (sj = 0; sj < Tab_NetNameCombo3.length; sj += 3) {
                                if (Tab_NetNameCombo3[sj] == Value.charAt(i + 1)
                                        && Tab_NetNameCombo3[sj + 1] == Value.charAt(i + 2)
                                        && Tab_NetNameCombo3[sj + 2] == Value.charAt(i + 3)) {
                                    b = 50 + sj / 3;
                                    end = 1;
                                    i += 3;cnt += 3;
                                    break;
                                }
                            }
                        }
                    }
                    // FixNetNameSymbol returns 0 for a character with no entry, and 0 is the end
                    // code, so such a character ends the name when decoded.
                    if (end == 0) { b = MAPI.FixNetNameSymbol(0, b); }
                    // end is cleared here so a matched group does not stop encoding. Only a
                    // character below 0x20, or the end of Value, keeps end set.
                    end = 0;
                }
            }
            // every fourth 6-bit code goes into the top two bits of the previous three bytes
            if (++bit < 4)
                _pDat[ofset++] = (byte) b;
            else {
                // Four 6-bit codes share three bytes. For codes c0..c3 the bytes are c0|(c3&3)<<6,
                // c1|((c3>>2)&3)<<6 and c2|((c3>>4)&3)<<6, so _cnt = 8 codes fill 6 bytes.
                bit = 0;
                _pDat[ofset - 3] |= (b << 6) & 0xc0;
                _pDat[ofset - 2] |= (b << 4) & 0xc0;
                _pDat[ofset - 1] |= (b << 2) & 0xc0;
            }
        } while (++i < cnt);
    }

    /**
     * Fix net name decode string.
     *
     * @param cnt   the cnt
     * @param ofset the ofset
     * @param _pDat the p dat
     * @return the string
     */
    public static String FIX_NET_NAME_DECODE(int cnt, int ofset, byte[] _pDat) {
        byte b;char[] s = new char[cnt * 4];
        int i = 0, sj, p, end = ofset + cnt, t = 0;
        do {
            // i counts codes. Every fourth one, (i & 3) == 3, is rebuilt from the top two bits of
            // the previous three bytes. Here cnt counts bytes, not codes.
            if ((i & 3) != 3) {
                if (ofset >= end) { break; }
                b = (byte) (_pDat[ofset++] & 0x3f);
            }
            else
                b = (byte) (((_pDat[ofset - 3] >> 6) & 3) | ((_pDat[ofset - 2] >> 4) & 0xc) | ((_pDat[ofset - 1] >> 2) & 0x30));
            // Code 0 ends the name. Letters always decode to lowercase, because the encoder maps
            // both cases to the same codes.
            if (b == 0) { break; }
            else if (b < 11)
                b += (0x30 - 1);
            else if (b < 37)
                b += (0x61 - 11);
            else if (b < 42)
                b = MAPI.FixNetNameSymbol(b, 0);
            else if (b < 50) {
                sj = (b - 42) * 2;
                s[t++] = '.';
                s[t++] = (char) Tab_NetNameCombo2[sj + 0];
                b = (byte) Tab_NetNameCombo2[sj + 1];
            }
            else {
                sj = (b - 50) * 3;
                s[t++] = '.';
                s[t++] = (char) Tab_NetNameCombo3[sj + 0];
                s[t++] = (char) Tab_NetNameCombo3[sj + 1];
                b = (byte) Tab_NetNameCombo3[sj + 2];
            }
            s[t++] = (char) b;++i;
        } while (true);
        return new String(s, 0, t);
    }

    /**
     * Hex ascii byte.
     *
     * @param b the b
     * @return the byte
     */
    public static byte HEX_ASCII(byte b) {
        // Only the low nibble is used, so the sign extension from the caller's shift does not
        // matter. 0x3C gives 'C'.
        b&=0xf;
        if (b < 10) { b+=0x30; }
        else b=(byte) ((b - 10) + 0x41);
        return b;
    }

    /**
     * Delete file.
     *
     * @param fName the f name
     */
    public static void DeleteFile(String fName) {
        File f = new File(fName);
        if (f.exists())
            f.delete();
    }

    private static byte[] Tab_NetNameSymbol = {0x25, 0x2d, 0x26, 0x5f, 0x27, 0x2e, 0x28, 0x40};
    private static byte[] Tab_NetNameCombo2 = {0x63, 0x6e, 0x63, 0x63, 0x70, 0x77, 0x6c, 0x61, 0x6d, 0x65, 0x73, 0x6f, 0x68, 0x6b, 0x75, 0x6b};
    private static byte[] Tab_NetNameCombo3 = {0x63, 0x6f, 0x6d, 0x6e, 0x65, 0x74, 0x6f, 0x72, 0x67, 0x67, 0x6f, 0x76, 0x62, 0x69, 0x7a, 0x74, 0x65, 0x6c};

    private static byte FixNetNameSymbol(int rd, int utd) {
        int i = 0;
        do {
            // rd > 0 maps a code to its character, and utd > 0 maps a character to its code. 0
            // means there is no entry.
            if (rd > 0 && Tab_NetNameSymbol[i + 0] == rd)
                return Tab_NetNameSymbol[i + 1];
            if (utd > 0 && Tab_NetNameSymbol[i + 1] == utd)
                return Tab_NetNameSymbol[i + 0];
        } while ((i += 2) < Tab_NetNameSymbol.length);
        return 0;
    }


    private static synchronized void DBG_SEND(int len, byte[] s) {
        // The listener always gets the frame first, on the caller's thread. Queueing for UDP
        // happens only after a successful INITIALIZE, for a frame that fits the sender's buffer.
        SYS_PUT_MESSAGE(len, s);
        if (serverPort > 0 && dataBuffer != null && len <= 0x05b4) {
            // A frame that would run past the end of dataBuffer is written from offset 0 instead
            // of being split, once the sender has sent the older frames.
            if (dataStart + len > dataBuffer.length) {
                while (inFifo != outFifo) Thread.yield();
                dataStart = 0;
            }
            // A full queue waits for the sender, so inFifo never catches up with outFifo.
            while ((inFifo + 1) % 32 == outFifo) Thread.yield();
            COPY_BUFF8(len, 0, s, dataStart, dataBuffer);
            lengBuffer[inFifo] = (short)len;
            addrBuffer[inFifo] = dataStart;
            dataStart += len;
            inFifo = (byte) ((inFifo + 1) % 32);
            signal.countDown();
        }
    }
}
