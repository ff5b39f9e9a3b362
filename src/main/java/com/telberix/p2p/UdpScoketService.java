/*
 * Talks to a server over one UDP socket. init resolves the host and opens the socket, and
 * sendDataToServer sends a prepared frame to port 20000. run loops on a blocking receive that
 * parses each reply header and passes the payload or the host to the ResponseLisenter. init must
 * run before run or any send, since it creates the address, the receive packet and the socket.
 * stopTask clears the running flag and closes the socket, which makes a pending receive throw and
 * lets the loop end.
 */
package com.telberix.p2p;

import hsl.p2pipcam.util.DBLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpScoketService implements Runnable{

	
	private DatagramSocket serverSocket; 	
	/**
	 * One 1024-byte buffer is reused for every receive, so bytes past a packet's length may be
	 * left over from an earlier packet.
	 */
	private byte recvData[] = new byte[1024];
	private DatagramPacket recvPacket;
	private InetAddress addr;	    	
	private ResponseLisenter responseLisenter;
	/**
	 * Volatile so the receive thread sees the change stopTask makes without locking.
	 */
	private volatile boolean isRunning=true;
	private static final int PORT = 20000;//服务器端口
	private String host;
	
	public UdpScoketService(String host){
		this.host=host;
	}
	
	public void init(ResponseLisenter responseLisenter){
		this.responseLisenter=responseLisenter;
		try { 
			addr = InetAddress.getByName(host);
			recvPacket=new DatagramPacket(recvData, recvData.length );
			serverSocket = new DatagramSocket(); 
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
	}
	
	private void reset(DataPacket dataPacket){
        DBLog.sysout("|----------serverSocket reset-----------------|");
		try {			
			if(serverSocket!=null){
				DBLog.sysout("------serverSocket close");
				serverSocket.close();
				serverSocket=null;
			}
			DBLog.sysout("------serverSocket new DatagramSocket()");
			serverSocket=new DatagramSocket();  
			
		} catch (Exception e) {
			e.printStackTrace();
			DBLog.sysout("serverSocket.reset err msg == "+e.getMessage()+"\n"+ e.getCause());
			// On failure the caller's request type is reported, so the listener knows which
			// request could not go out.
			responseLisenter.failResponse(dataPacket.getReq_type());
		}
	}
	
	public void  setResponseLisenter(ResponseLisenter responseLisenter){
		this.responseLisenter=responseLisenter;
	}
	
	public void sendDataToServer(DataPacket dataPacket){
		try { 			
		
			DatagramPacket sendPacket = new DatagramPacket(dataPacket.getData(), dataPacket.getData().length, addr, PORT);
		    	 
		    		// Recreates the socket when it is null, for example after a reset whose new
		    		// socket could not be created.
		    		if(serverSocket==null){
		    			serverSocket=new DatagramSocket();
		    		}
		    	    serverSocket.send(sendPacket);	    
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			DBLog.sysout("serverSocket.send err msg == "+e.getMessage()+"\n  e.getCause()=="+e.getCause()+"e.getLocalizedMessage()="+e.getLocalizedMessage()+"   req_type=="+dataPacket.getReq_type());
			// Send errors and invalid-argument errors are reported as a failure of this request
			// type rather than thrown to the caller.
			responseLisenter.failResponse(dataPacket.getReq_type());
		} 
	}
	
	private void recvPacket(){
	    if(serverSocket!=null){
    	    try {
				serverSocket.receive(recvPacket);
				        // Header fields are read at the same offsets cmdHead writes them: start 0,
				        // version 4, length 6, command 8, session 12.
				        int index = 0;
				        byte[] _start = new byte[4];			
				        System.arraycopy(recvData,index,_start,0,4);
				        int start = ByteBufferUtils.bytes4ToInt(_start);
				        index+=4;
				        byte[] _ver = new byte[2];			
				        System.arraycopy(recvData,index,_ver,0,2);
					    short ver = ByteBufferUtils.bytesToShort(_ver);
					    index+=2;
				        byte[] _len = new byte[2];			
				        System.arraycopy(recvData,index,_len,0,2);
					    int len = ByteBufferUtils.bytes2ToInt(_len);
					    index+=2;
					    byte[] _cmd = new byte[4];			
				        System.arraycopy(recvData,index,_cmd,0,4);
					    int cmd = ByteBufferUtils.bytes4ToInt(_cmd);
					    index+=4;
					    byte[] _sid = new byte[4];			
				        System.arraycopy(recvData,index,_sid,0,4);
					    int sid = ByteBufferUtils.bytes4ToInt(_sid);
					    index+=4;
					    if(start!=Protocol.CMD_START_CODE){						      
							     return;
					    }		
					    // Rejects a length that would read past the received bytes. A 34-byte
					    // packet leaves 18 bytes after the 16-byte header, so a len of up to 18
					    // passes and 19 is dropped.
					    if (len < 0 || len > recvPacket.getLength() - index) {
							     return;
					    }
					    // Stays empty when len is 0. Otherwise the payload bytes are decoded with
					    // the platform default charset and trimmed.
					    String data = ""; 
					    if (len > 0) {
					    	     byte[] _data = new byte[len];	
				                 System.arraycopy(recvData, index, _data, 0, len);
								 data = new String(_data).trim();
						}

						   // Heartbeat, delete and hang-up replies pass the host rather than the
						   // payload, and wake-up passes the payload followed by the host. Any
						   // other command is ignored.
						   if(cmd == Protocol.CMD_HEARTBEAT_RESPONSE){					      
							      responseLisenter.heartResponse(host);
						   }else if(cmd == Protocol.CMD_WAKEUP_DEVICE_RESPONSE){
							      responseLisenter.wakeupResponse(data+host);
						   }else if(cmd ==  Protocol.CMD_ADD_PUSH_DEVICE_RESPONSE){
							      responseLisenter.addResponse(data);
						   }else if(cmd ==  Protocol.CMD_DEL_PUSH_DEVICE_RESPONSE){
							      responseLisenter.delResponse(host);
						   }else if(cmd == Protocol.CMD_DEVICE_ALARM){
							      responseLisenter.alarmMessage(data);	
						   }else if(cmd == Protocol.CMD_HANG_UP_ALERT_RESPONSE){
							      responseLisenter.hangupResponse(host); 	
						   }else if(cmd == Protocol.CMD_RELAY_DATA_RESPONSE){
							      responseLisenter.relayResponse(data); 					                   
						   }else if(cmd == Protocol.CMD_DEVICE_STATUS_RESPONSE){
						          responseLisenter.queryStatusResponse(data,host);					                   
						   }
				
			} catch (IOException e) {
				e.printStackTrace();
			}
	   }
	}
	
	public void stopTask(){
		isRunning=false;
		if(serverSocket!=null){
		   serverSocket.close();
		   
		}
	}
	
	@Override
	public void run() {	
		DBLog.sysout("----------start recv data thread--------------");
       // Receive errors are caught inside recvPacket, so the loop keeps going until isRunning is
       // false.
       while(isRunning){
    	   recvPacket();
       }
	} 
	  
	 
	    
	
}
