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
	private volatile byte gThreadClose = 0;
	private short g2NRX_DataStart = 0;
	private String gsServerIP = null;
	private volatile short g2UDP_PORT = 0;
	private byte gNTX_Counter = 2;
	private byte[]  gNRX_RcvData;
	private byte[]  gNTX_SendData;
	private volatile short g2NRX_RcvLength = 0;
	private volatile short g2NTX_SendLength = 0;
	private DatagramSocket gmSOCKET=null;
	private CountDownLatch gmNRX_Signal;
	private CountDownLatch gmNTX_Signal;

	private byte[] Tab_CounterBit = {0x01,0x03,0x07,0x0F,0x1F,0x3F,(byte)0x7F,(byte)0xFF};
	private byte[] Tab_hsav={0x4B,0x45,0x59,0x5F,0x50,0x4C,0x41,0x43,0x45,0x48,0x4F,0x4C,0x44,0x45,0x52,0x5F};

	
	
	private void MUDP_Startup(String IPAddress) {
		gNRX_RcvData = new byte[1460];
	    gNTX_SendData = new byte[1460];
	    gmNRX_Signal = new CountDownLatch(1);
	    gmNTX_Signal = new CountDownLatch(1);
	    gsServerIP=IPAddress;
		Runnable RXrunnable=new Runnable(){
	    	@Override
			public void run(){

				int g4Local_1=1820;
				while(true){
					try{
						gmSOCKET = new DatagramSocket(g4Local_1);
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
							gmNTX_Signal.await();
							if(g2NTX_SendLength>0){
								try{
									DatagramPacket mPacket=new DatagramPacket(gNTX_SendData,g2NTX_SendLength,InetAddress.getByName(gsServerIP),g2UDP_PORT);
									gmSOCKET.send(mPacket);
								}catch(IOException e){
									MAPI.DEBUG(0xA4);
								}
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

	public byte MReadFileFromSvr(int length, int offset, byte[] in_data, int fileOffset, int fileLength, String fileName, String IPAddress, int[] in_out_state){
		byte[] gLocal_Buff2=new byte[5856];

		MUDP_Startup(IPAddress);

		byte gLocal_4=0;
		int g4Local_3=0;
		int g4Local_4=0;
		int g2Local_1;
		int g2Local_2;
		int g2Local_3=0;
		int g2Local_4;
		int g2Local_5;
		
		MAPI.CLEAR_BUFF8(1460,0,gNTX_SendData);
		g2Local_1=(short)(16+length);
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
		g2Local_4=1452;
		g2Local_5=Tab_CounterBit[gNTX_SendData[5]-1];
		// a whole group's mask, kept here as a resend puts the mask of the missing packets in byte 5
		byte gLocal_Mask=(byte)g2Local_5;
		gLocal_Buff2[3]=0;
		CreatePacket(g2Local_1,gNTX_SendData);
		SendCommand(g2Local_1);

		RandomAccessFile gfLocal_1=null;
		try{
			gfLocal_1= new RandomAccessFile(fileName,"rw");
		}catch(FileNotFoundException e){
			return MReadFileClose(null,(byte)(-1));
		}

		try{
			if(gfLocal_1.length()>0&&fileOffset>0){
				gfLocal_1.seek(fileOffset);
			}
		}catch(IOException e){
		}

		g4Local_3=0;

		while(true){
			g2Local_2=MReadFileGroup(gNTX_SendData[5],(byte)(in_out_state[3]&0x40),g2Local_1,g2Local_3,g2Local_5,g2Local_4,gLocal_Buff2);
			if((g2Local_2&0x01)!=0){
				g2Local_5=g2Local_2;
				g4Local_3++;
				if(g4Local_3<3)continue;
				break;
			}
			// cancelled by the caller or the thread is closing
			if((in_out_state[3]&0x40)>0||gThreadClose>0){
				FThreadBusy=0;
				return MReadFileClose(gfLocal_1,(byte)(21));
			}
			// server reported an error code
			if((gLocal_Buff2[3]&0x80)>0){
				gLocal_Buff2[3]&=0xFF-0x80;
				in_out_state[3]=gLocal_Buff2[3];
				if(gLocal_Buff2[3]==15)MAPI.DeleteFile(fileName);
				FThreadBusy=0;
				return MReadFileClose(gfLocal_1,gLocal_Buff2[3]);
			}
			g4Local_3=0;
			g2Local_5=g2Local_2;
			in_out_state[9]=MAPI.BUFF8_DWORD(19,gLocal_Buff2);
			in_out_state[10]=MAPI.BUFF8_DWORD(23,gLocal_Buff2);
			in_out_state[6]=MAPI.BUFF8_DWORD(27,gLocal_Buff2);
			in_out_state[7]=MAPI.BUFF8_DWORD(31,gLocal_Buff2);
			in_out_state[8]=MAPI.BUFF8_DWORD(35,gLocal_Buff2);
			MAPI.BUFF8_DWORD(39,gLocal_Buff2);
			if(g2Local_2==0){
				g2Local_3++;
				g2Local_5=gLocal_Mask;
				g2Local_1=MWriteGround2File(g2Local_4,gfLocal_1,gLocal_Buff2);
				if(g2Local_1<0)break;
				if((0x8000&g2Local_1)>0)return MReadFileClose(gfLocal_1,gLocal_4);
				gLocal_Buff2[3]=0;
				g4Local_4+=g2Local_1;
			}
			gNTX_SendData[2]=3;
			gNTX_SendData[3]=gLocal_Buff2[4];
			gNTX_SendData[5]=(byte)g2Local_2;
			MAPI.WORD_BUFF8(g2Local_3,6,gNTX_SendData);
			gNTX_SendData[8]=gLocal_Buff2[8];
			gNTX_SendData[9]=gLocal_Buff2[9];
			MAPI.COPY_BUFF8(4,11,gLocal_Buff2,10,gNTX_SendData);
			MAPI.DWORD_BUFF8(-1,14,gNTX_SendData);
			break;
		}
		// the file's last packet didn't come: the first packet was lost, a write failed, or the file is longer than a group
		return MReadFileClose(gfLocal_1,(byte)(-1));
	}

	// stops both threads (the receive thread closes the socket) and closes the file
	private byte MReadFileClose(RandomAccessFile gfLocal_1,byte gLocal_1){
		gThreadClose=1;
		try{
			if(gfLocal_1!=null)gfLocal_1.close();
		}catch(IOException e){
		}
		return gLocal_1;
	}

	private byte MReadFileGroup(int gLocal_1,int gLocal_5,int g2Local_1,int g2Local_Packet,int gLocal_Mask,int g2Local_len,byte[] out_data){
		int gLocal_2=0;
		int g2Local_2=0;
		int g2Local_3;
		int g2Local_4;
		int gLocal_4;
		int g4Local_1,g4Local_2;
		while(true){
			if(gLocal_2>0){
				gNTX_SendData[5]=(byte)gLocal_Mask;
				CreatePacket(g2Local_1,gNTX_SendData);
				SendCommand(g2Local_1);
			}

			while(true){
				g2Local_3=(short)ReceiveCommand(gLocal_5);
				if(gLocal_5<=0&&gThreadClose<=0){
					if(g2Local_3!=0){
						g4Local_1=gNRX_RcvData[2]&0x00FF;
						g4Local_2=-126;
						if((gNRX_RcvData[2]&0x00FF)==0x82&&gNRX_RcvData[3]==0){
							gLocal_4=(gNRX_RcvData[5]&0x0F);
							if(g2Local_3>=8&&gLocal_4<gLocal_1){
								if(MAPI.BUFF8_WORD(6,gNRX_RcvData)==g2Local_Packet&&(gLocal_Mask&(1<<gLocal_4))>0
										&&gLocal_4*g2Local_len+g2Local_3<=out_data.length
										&&(gLocal_4!=0||MAPI.BUFF8_WORD(6,gNRX_RcvData)!=0||(gNRX_RcvData[10]>=8&&gNRX_RcvData[10]<=g2Local_3))){
									gLocal_Mask&=~(1<<gLocal_4);
									g2Local_2=gLocal_4*g2Local_len;
									g2Local_4=MAPI.BUFF8_WORD(6,gNRX_RcvData);
									MAPI.COPY_BUFF8(g2Local_3-4,4,gNRX_RcvData,g2Local_2+4,out_data);
									if(g2Local_4==0&&gLocal_4==0){
										g2Local_3-=(gNRX_RcvData[10]-8);
										out_data[g2Local_2+2]=gNRX_RcvData[10];
									}else out_data[g2Local_2+2]=8;
									g2Local_3-=8;
									out_data[3]++;
									MAPI.WORD_BUFF8(g2Local_3,g2Local_2,out_data);
									// last packet of the group: drop the bits above it
									if((gNRX_RcvData[5]&0x80)>0)gLocal_Mask&=Tab_CounterBit[gLocal_4];
								}
							}
						}else if(gNRX_RcvData[3]>0){
							gLocal_Mask=0;
							out_data[3]=(byte)(0x80|gNRX_RcvData[3]);
							return 0;
						}
						if(gLocal_Mask>0)continue;
					}
					if(++gLocal_2<3&&gLocal_Mask>0)break;
					return(byte)gLocal_Mask;
				}else{
					out_data[3]=0;
					return 0;
				}
			}
		}
	}

	private int MWriteGround2File(int g2Local_4,RandomAccessFile gfLocal_1,byte[] gpLocal_2){
		int gLocal_4=0;
		int g2Local_3=0;
		int g2Local_5=0;
		int g2Local_1;
		int gLocal_2;
		do{
			g2Local_1=MAPI.BUFF8_WORD(g2Local_3,gpLocal_2);
			gLocal_2=gpLocal_2[g2Local_3+2];
			if(g2Local_1>0&&g2Local_1<g2Local_4&&gLocal_2>=0&&g2Local_3+gLocal_2+g2Local_1<=gpLocal_2.length){
				g2Local_5+=g2Local_1;
				try{
					gfLocal_1.write(gpLocal_2,g2Local_3+gLocal_2,g2Local_1);
				}catch(IOException e){	
					return(-1);
				}
			}
			if((gpLocal_2[g2Local_3+5]&0x80)>0)return(g2Local_5|0x8000);
			g2Local_3+=g2Local_4;
			gLocal_4++;
		}while(gLocal_4<gpLocal_2[3]);
		return g2Local_5;
	}

	private void SendCommand(int length){
		g2NTX_SendLength=(short)length;
		gmNTX_Signal.countDown();
	}

	private int ReceiveCommand(int type){
		long g4Local_1=System.currentTimeMillis();
		while(true){
			try{
				gmNRX_Signal.await();
				// the length is cleared as the packet is taken, so the next call waits for a new one
				int g4Local_2=g2NRX_RcvLength;
				if(g4Local_2>0){g2NRX_RcvLength=0;return g4Local_2;}
			}catch(InterruptedException e){
			}
			if(System.currentTimeMillis()-g4Local_1>5000)return 0;
		}

	}

	private byte GET_NET_CHECKSUM(int length, byte[] in_data){
		byte gLocal_1=in_data[1];
		int g4Local_1=2;
		do{
			gLocal_1+=in_data[g4Local_1];
		}while(++g4Local_1<length);
		return gLocal_1;
	}

	private void CreatePacket(int length, byte[] in_data){
		if(++gNTX_Counter==(byte)((byte)0xff))gNTX_Counter=(byte)(1);
		in_data[1]=gNTX_Counter;
		in_data[0]=GET_NET_CHECKSUM(length,in_data);
	}

}
