/*
 * Downloads a file from a server over UDP and writes it into a local file. MReadFileFromSvr starts
 * a receive thread and a send thread, which share the two packet buffers, their length fields and
 * two latches. It then sends a request and gathers numbered reply packets into a staging buffer by
 * group. MReadFileGroup asks again for packets that are missing, and MWriteGroup2File writes the
 * gathered payloads to the file. Setting gThreadClose through MReadFileClose ends both threads.
 */
package com.example;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

public class CKcbFile {
	private byte FThreadBusy = 0;
	/**
	 * Shared with both worker threads: any value above 0 makes their loops exit.
	 */
	private volatile byte gThreadClose = 0;
	private short g2NRX_DataStart = 0;
	private String gsServerIP = null;
	/**
	 * Local port the receive thread bound; the send thread also uses it as the server's
	 * destination port and waits while it is 0.
	 */
	private volatile short g2UDP_PORT = 0;
	private byte gNTX_Counter = 2;
	private byte[]  gNRX_RcvData;
	private byte[]  gNTX_SendData;
	/**
	 * Handoff between threads: the receive thread sets it, and ReceiveCommand reads it and clears
	 * it to 0.
	 */
	private volatile short g2NRX_RcvLength = 0;
	private volatile short g2NTX_SendLength = 0;
	private DatagramSocket gmSOCKET=null;
	private CountDownLatch gmNRX_Signal;
	private CountDownLatch gmNTX_Signal;

	/**
	 * Entry i has the low i+1 bits set, turning a packet count or last index into a mask, e.g.
	 * Tab_CounterBit[3] is 0x0F.
	 */
	private byte[] Tab_CounterBit = {0x01,0x03,0x07,0x0F,0x1F,0x3F,(byte)0x7F,(byte)0xFF};
	private byte[] Tab_hsav={0x4B,0x45,0x59,0x5F,0x50,0x4C,0x41,0x43,0x45,0x48,0x4F,0x4C,0x44,0x45,0x52,0x5F};

	
	
	/**
	 * Allocates fresh buffers and latches, then starts the receive and send threads; each call to
	 * MReadFileFromSvr repeats this.
	 */
	private void MUDP_Startup(String IPAddress) {
		gNRX_RcvData = new byte[1460];
	    gNTX_SendData = new byte[1460];
	    gmNRX_Signal = new CountDownLatch(1);
	    gmNTX_Signal = new CountDownLatch(1);
	    gsServerIP=IPAddress;
		Runnable RXrunnable=new Runnable(){
	    	@Override
			public void run(){

				// Binds the first free local port from 1820 upward; if 1820 is taken and 1821 is
				// free, g2UDP_PORT becomes 1821.
				int g4Local_1=1820;
				while(true){
					try{
						gmSOCKET = new DatagramSocket(g4Local_1);
						// The one-second timeout makes receive return regularly, so the close flag
						// is checked even when nothing arrives.
						gmSOCKET.setSoTimeout(1000);
					}catch(IOException e){
						g4Local_1++;
						if(g4Local_1<1900)continue;
					}
					if(g4Local_1==1900)g4Local_1=0;
					g2UDP_PORT=(short)g4Local_1;
					break;
				}

				while(gThreadClose<=0){
					try{	
						DatagramPacket receivePacket=new DatagramPacket(gNRX_RcvData,0,1460);
						gmSOCKET.receive(receivePacket);
						g2NRX_RcvLength=(short)receivePacket.getLength();
					}catch(IOException e){
					}
					// Counted down even after a timeout; once the latch reaches zero it stays
					// open, so later awaits return at once.
					gmNRX_Signal.countDown();
				}
				gmSOCKET.close();
			}
		};

		Thread RXthread=new Thread(RXrunnable);
		RXthread.start();

		Runnable TXrunnable=new Runnable(){
	    	@Override
			public void run(){
				while(gThreadClose<=0){
					try{
						while(g2UDP_PORT<=0)Thread.sleep(10);
					}catch (InterruptedException e){
						continue;
					}					
					while(gThreadClose<=0){
						try{
							// After the first SendCommand this latch stays open, so the loop keeps
							// polling g2NTX_SendLength and sends whenever it is nonzero.
							gmNTX_Signal.await();
							if(g2NTX_SendLength>0){
								try{
									DatagramPacket mPacket=new DatagramPacket(gNTX_SendData,g2NTX_SendLength,InetAddress.getByName(gsServerIP),g2UDP_PORT);
									gmSOCKET.send(mPacket);
								}catch(IOException e){
									MAPI.DEBUG(0xA4);
								}
								// Clearing the length marks the send buffer as sent, so the same
								// packet is not sent again.
								g2NTX_SendLength=0;
							}
						}catch(InterruptedException e){
						}
					}
				}
			}
		};

		Thread TXthread=new Thread(TXrunnable);
		TXthread.start();
	}

	/**
	 * Sends the file request built from in_data, opens fileName, and receives one group of up to
	 * four packets, retrying when packet 0 is missing. It returns 0 when the file's last packet is
	 * written, 21 on cancel, the server's code on error, and -1 otherwise.
	 */
	public byte MReadFileFromSvr(int length, int offset, byte[] in_data, int fileOffset, int fileLength, String fileName, String IPAddress, int[] in_out_state){
		byte[] gLocal_Buff2=new byte[5856];

		MUDP_Startup(IPAddress);

		int retries=0;
		int writtenLength=0;
		int sendLength;
		int groupLength;
		int missingMask;
		int group=0;
		int packetLength;
		int requestMask;
		
		MAPI.CLEAR_BUFF8(1460,0,gNTX_SendData);
		// The request adds 16 bytes to the caller's data, so length 40 gives 56.
		sendLength=16+length;
		gNTX_SendData[2]=8;
		gNTX_SendData[3]=0;
		gNTX_SendData[4]=in_data[18];
		gNTX_SendData[5]=4;
		MAPI.COPY_BUFF8(18,0,in_data,6,gNTX_SendData);
		MAPI.WORD_BUFF8(1452,24,gNTX_SendData);
		MAPI.DWORD_BUFF8(fileOffset,26,gNTX_SendData);
		MAPI.DWORD_BUFF8(fileLength,30,gNTX_SendData);
		MAPI.COPY_BUFF8(length-18,18,in_data,34,gNTX_SendData);
		in_out_state[4]=MAPI.BUFF8_DWORD(24,in_data);
		packetLength=1452;
		// Byte 5 holds 4, so the mask is Tab_CounterBit[3] = 0x0F, asking for packets 0 to 3.
		requestMask=Tab_CounterBit[gNTX_SendData[5]-1];
		// a whole group's mask, kept here as a resend puts the mask of the missing packets in byte 5
		byte groupMask=(byte)requestMask;
		gLocal_Buff2[3]=0;
		CreatePacket(sendLength,gNTX_SendData);
		SendCommand(sendLength);

		RandomAccessFile file=null;
		try{
			file= new RandomAccessFile(fileName,"rw");
		}catch(FileNotFoundException e){
			return MReadFileClose(null,(byte)(-1));
		}

		try{
			if(file.length()>0&&fileOffset>0){
				file.seek(fileOffset);
			}
		}catch(IOException e){
		}

		while(true){
			missingMask=MReadFileGroup(gNTX_SendData[5],in_out_state[3]&0x40,sendLength,group,requestMask,packetLength,gLocal_Buff2);
			// Bit 0 set means packet 0 is still missing, so the whole group is requested again, up
			// to three times.
			if((missingMask&0x01)!=0){
				requestMask=missingMask;
				retries++;
				if(retries<3)continue;
				break;
			}
			// cancelled by the caller or the thread is closing
			if((in_out_state[3]&0x40)>0||gThreadClose>0){
				FThreadBusy=0;
				return MReadFileClose(file,(byte)21);
			}
			// server reported an error code
			if((gLocal_Buff2[3]&0x80)>0){
				// Strips the 0x80 flag that MReadFileGroup set, leaving the server's code.
				gLocal_Buff2[3]&=0xFF-0x80;
				in_out_state[3]=gLocal_Buff2[3];
				if(gLocal_Buff2[3]==15)MAPI.DeleteFile(fileName);
				FThreadBusy=0;
				return MReadFileClose(file,gLocal_Buff2[3]);
			}
			retries=0;
			requestMask=missingMask;
			in_out_state[9]=MAPI.BUFF8_DWORD(19,gLocal_Buff2);
			in_out_state[10]=MAPI.BUFF8_DWORD(23,gLocal_Buff2);
			in_out_state[6]=MAPI.BUFF8_DWORD(27,gLocal_Buff2);
			in_out_state[7]=MAPI.BUFF8_DWORD(31,gLocal_Buff2);
			in_out_state[8]=MAPI.BUFF8_DWORD(35,gLocal_Buff2);
			MAPI.BUFF8_DWORD(39,gLocal_Buff2);
			if(missingMask==0){
				group++;
				requestMask=groupMask;
				groupLength=MWriteGroup2File(packetLength,file,gLocal_Buff2);
				if(groupLength<0)break;
				// Bit 15 of the result marks that the file's last packet was written.
				if((0x8000&groupLength)>0)return MReadFileClose(file,(byte)0);
				gLocal_Buff2[3]=0;
				writtenLength+=groupLength;
			}
			gNTX_SendData[2]=3;
			gNTX_SendData[3]=gLocal_Buff2[4];
			gNTX_SendData[5]=(byte)missingMask;
			MAPI.WORD_BUFF8(group,6,gNTX_SendData);
			gNTX_SendData[8]=gLocal_Buff2[8];
			gNTX_SendData[9]=gLocal_Buff2[9];
			MAPI.COPY_BUFF8(4,11,gLocal_Buff2,10,gNTX_SendData);
			MAPI.DWORD_BUFF8(-1,14,gNTX_SendData);
			break;
		}
		// the file's last packet didn't come: the first packet was lost, a write failed, or the file is longer than a group
		return MReadFileClose(file,(byte)(-1));
	}

	// stops both threads (the receive thread closes the socket) and closes the file
	private byte MReadFileClose(RandomAccessFile file,byte result){
		gThreadClose=1;
		try{
			if(file!=null)file.close();
		}catch(IOException e){
		}
		return result;
	}

	/**
	 * Waits for reply packets of the given group, copying each one into its slot of out_data at
	 * packetIndex*packetLength. Returns the mask of packets still missing; it returns 0 on a
	 * server error, when it sets out_data[3] to 0x80 plus the code, and on cancel.
	 */
	private byte MReadFileGroup(int packetCount,int cancelled,int sendLength,int group,int mask,int packetLength,byte[] out_data){
		int tries=0;
		int packetStart=0;
		int rcvLength;
		int rcvGroup;
		int packetIndex;
		while(true){
			if(tries>0){
				gNTX_SendData[5]=(byte)mask;
				CreatePacket(sendLength,gNTX_SendData);
				SendCommand(sendLength);
			}

			while(true){
				rcvLength=ReceiveCommand(cancelled);
				if(cancelled<=0&&gThreadClose<=0){
					if(rcvLength!=0){
						if((gNRX_RcvData[2]&0x00FF)==0x82&&gNRX_RcvData[3]==0){
							packetIndex=(gNRX_RcvData[5]&0x0F);
							// The low four bits of byte 5 are the packet's index within the group.
							if(rcvLength>=8&&packetIndex<packetCount){
								if(MAPI.BUFF8_WORD(6,gNRX_RcvData)==group&&(mask&(1<<packetIndex))>0
										&&packetIndex*packetLength+rcvLength<=out_data.length
										&&(packetIndex!=0||MAPI.BUFF8_WORD(6,gNRX_RcvData)!=0||(gNRX_RcvData[10]>=8&&gNRX_RcvData[10]<=rcvLength))){
									mask&=~(1<<packetIndex);
									packetStart=packetIndex*packetLength;
									rcvGroup=MAPI.BUFF8_WORD(6,gNRX_RcvData);
									// Copies from offset 4 onward to the same offsets in the slot,
									// so the slot's first four bytes stay free for the length,
									// data start and count.
									MAPI.COPY_BUFF8(rcvLength-4,4,gNRX_RcvData,packetStart+4,out_data);
									if(rcvGroup==0&&packetIndex==0){
										// Packet 0 of group 0 has a longer header: with rcvLength
										// 100 and byte 10 equal to 12, the payload is 100-4-8 = 88
										// bytes, starting at slot offset 12.
										rcvLength-=(gNRX_RcvData[10]-8);
										out_data[packetStart+2]=gNRX_RcvData[10];
									}else out_data[packetStart+2]=8;
									rcvLength-=8;
									out_data[3]++;
									MAPI.WORD_BUFF8(rcvLength,packetStart,out_data);
									// last packet of the group: drop the bits above it
									if((gNRX_RcvData[5]&0x80)>0)mask&=Tab_CounterBit[packetIndex];
								}
							}
						}else if(gNRX_RcvData[3]>0){
							// Any packet that does not match but has a nonzero byte 3 is a server
							// error.
							mask=0;
							out_data[3]=(byte)(0x80|gNRX_RcvData[3]);
							return 0;
						}
						if(mask>0)continue;
					}
					// A timeout or a leftover mask leads to a resend of only the missing packets,
					// for up to three tries in all.
					if(++tries<3&&mask>0)break;
					return(byte)mask;
				}else{
					out_data[3]=0;
					return 0;
				}
			}
		}
	}

	/**
	 * Walks the slots packetLength bytes apart and writes each valid payload. It stops after the
	 * slot flagged as the file's last packet or after as many slots as byte 3 counts. It returns
	 * the bytes written, with bit 15 set at the last packet, or -1 if a write fails.
	 */
	private int MWriteGroup2File(int packetLength,RandomAccessFile file,byte[] groupData){
		int packetIndex=0;
		int packetStart=0;
		int writtenLength=0;
		int dataLength;
		int dataStart;
		do{
			dataLength=MAPI.BUFF8_WORD(packetStart,groupData);
			dataStart=groupData[packetStart+2];
			// Skips slots with no data or an out-of-range length or offset, such as slots of
			// packets that never arrived.
			if(dataLength>0&&dataLength<packetLength&&dataStart>=0&&packetStart+dataStart+dataLength<=groupData.length){
				writtenLength+=dataLength;
				try{
					file.write(groupData,packetStart+dataStart,dataLength);
				}catch(IOException e){	
					return(-1);
				}
			}
			if((groupData[packetStart+5]&0x80)>0)return(writtenLength|0x8000);
			packetStart+=packetLength;
			packetIndex++;
		}while(packetIndex<groupData[3]);
		return writtenLength;
	}

	/**
	 * The length must be set before the countdown so the send thread sees it.
	 */
	private void SendCommand(int length){
		g2NTX_SendLength=(short)length;
		gmNTX_Signal.countDown();
	}

	/**
	 * Returns the next packet's length, or 0 once 5000 ms pass without a nonzero length.
	 */
	private int ReceiveCommand(int type){
		long startTime=System.currentTimeMillis();
		while(true){
			try{
				gmNRX_Signal.await();
				// the length is cleared as the packet is taken, so the next call waits for a new one
				int length=g2NRX_RcvLength;
				if(length>0){g2NRX_RcvLength=0;return length;}
			}catch(InterruptedException e){
			}
			if(System.currentTimeMillis()-startTime>5000)return 0;
		}

	}

	/**
	 * Adds bytes 1 to length-1 into a byte that wraps at 256; byte 0 is left out because it holds
	 * the result.
	 */
	private byte GET_NET_CHECKSUM(int length, byte[] in_data){
		byte gLocal_1=in_data[1];
		int g4Local_1=2;
		do{
			gLocal_1+=in_data[g4Local_1];
		}while(++g4Local_1<length);
		return gLocal_1;
	}

	private void CreatePacket(int length, byte[] in_data){
		// The counter starts at 2, so the first packet gets 3; when the byte reaches 0xFF it wraps
		// back to 1. Byte 1 is set before the checksum, so the checksum includes it.
		if(++gNTX_Counter==(byte)0xff)gNTX_Counter=1;
		in_data[1]=gNTX_Counter;
		in_data[0]=GET_NET_CHECKSUM(length,in_data);
	}

}
