/*
 * Builds outgoing command frames for the UDP protocol. Each public builder encodes a string
 * payload to bytes and sizes an array for a 16-byte header plus those bytes. It then has cmdHead
 * write the header and copies the payload right after it. The command constants are shared with
 * the receive side, which matches incoming replies against the response codes. These builders
 * always write the session field as zero.
 */
package com.telberix.p2p;

public class Protocol {
	      /**
	       * Every frame starts with this value, and the receiver drops any packet whose first four
	       * bytes do not decode to it.
	       */
	      public static final  int CMD_START_CODE        										= 0xFFFEAA55;      
	      public static final  short CMD_VER             											= 0x0010;      
	      public static final  int CMD_QUERY_DEVICE_STATUS 											= 0x0002;           
	      public static final  int CMD_RELAY_DATA        											= 0x0003;      
	      public static final  int CMD_WAKEUP_DEVICE     											= 0x0004;      
	      public static final  int CMD_HEARTBEAT_APP     											= 0x0005;          
	      /**
	       * No builder sends this code; the receiver passes it to the alarm callback.
	       */
	      public static final int CMD_DEVICE_ALARM													= 0x0006;   

	      public static final int CMD_ADD_PUSH_DEVICE												= 0x0007;   
	      public static final int CMD_DEL_PUSH_DEVICE												= 0x0008;  
	      public static final int CMD_HANG_UP_ALERT													= 0x0009;  
	      
	      /**
	       * These are the reply codes the receiver matches. Most equal 0x8000 plus the request
	       * code, but the heartbeat and hang-up replies use 0x8001 and 0x9009, so each must be
	       * compared by its exact value.
	       */
	      public static final int CMD_DEVICE_STATUS_RESPONSE									    = 0x8002; 
	      public static final int CMD_RELAY_DATA_RESPONSE									    = 0x8003;    
	      public static final int CMD_WAKEUP_DEVICE_RESPONSE												= 0x8004;   
	      public static final int CMD_HEARTBEAT_RESPONSE												= 0x8001;   
	      public static final int CMD_ADD_PUSH_DEVICE_RESPONSE										= 0x8007;  
	      public static final int CMD_DEL_PUSH_DEVICE_RESPONSE										= 0x8008;  
	      public static final int CMD_HANG_UP_ALERT_RESPONSE									= 0x9009;  
	      
	      /**
	       * The length field is the encoded byte count in the platform default charset, not the
	       * string length. For {"device_id":"ab"} that is 18, giving a 34-byte frame with the
	       * payload at offset 16.
	       */
	      public static byte[] queryStatus(String obj){
	    	     int  index= 0;
	    	     int len = obj.getBytes().length;
	    	     byte[] data = new byte[16+obj.getBytes().length];
	    	     index = cmdHead(data,CMD_QUERY_DEVICE_STATUS,0,len,index);
	    	     System.arraycopy(obj.getBytes(), 0, data, index, obj.getBytes().length);
	    	     return data;
	    	  }
	      
	      public static byte[] addPushDevice(String obj){
	    	     int  index= 0;
	    	     int len = obj.getBytes().length;
	    	     byte[] data = new byte[16+obj.getBytes().length];
	    	     index = cmdHead(data,CMD_ADD_PUSH_DEVICE,0,len,index);
	    	     System.arraycopy(obj.getBytes(), 0, data, index, obj.getBytes().length);
	    	     return data;
	    	  }
	      
	      public static byte[] delPushDevice(String obj){
	    	     int  index= 0;
	    	     int len = obj.getBytes().length;
	    	     byte[] data = new byte[16+obj.getBytes().length];
	    	     index = cmdHead(data,CMD_DEL_PUSH_DEVICE,0,len,index);
	    	     System.arraycopy(obj.getBytes(), 0, data, index, obj.getBytes().length);
	    	     return data;
	    	  }
	      
	      
	      public static byte[] hangUpDevice(String obj){
	    	     int  index= 0;
	    	     int len = obj.getBytes().length;
	    	     byte[] data = new byte[16+obj.getBytes().length];
	    	     index = cmdHead(data,CMD_HANG_UP_ALERT,0,len,index);
	    	     System.arraycopy(obj.getBytes(), 0, data, index, obj.getBytes().length);
	    	     return data;
	    	  }
	      
	      public static byte[] sendHeart(String obj){
	    	     int  index= 0;
	    	     int len = obj.getBytes().length;
	    	     byte[] data = new byte[16+obj.getBytes().length];
	    	     index = cmdHead(data,CMD_HEARTBEAT_APP,0,len,index);
	    	     System.arraycopy(obj.getBytes(), 0, data, index, obj.getBytes().length);
	    	     return data;
	    	  }
	       /**
	        * Header-only heartbeat: the length field is zero and the array is exactly 16 bytes, so
	        * the offset returned by cmdHead is not needed.
	        */
	       public static byte[] sendHeart(){
	    	     int  index= 0;
	    	     int len =   0;
	    	     byte[] data = new byte[16];
	    	     cmdHead(data,CMD_HEARTBEAT_APP,0,len,index);
	    	     return data;
	    	  }

	      /**
	       * Same frame shape as the other builders; this wake-up frame is what UdpBroadcastService
	       * sends to devices.
	       */
	      public static byte[] sendWakeUp(String obj){
	    	     int  index= 0;
	    	     byte[] data = new byte[16+obj.getBytes().length];
	    	     int len = obj.getBytes().length;
	    	     index = cmdHead(data, CMD_WAKEUP_DEVICE,0,len,index);
	    	     System.arraycopy(obj.getBytes(), 0, data, index, obj.getBytes().length);
	    	     return data;
	    	  }
	      
	      public static byte[] sendRelayData(String obj){
	    	     int  index= 0;
	    	     byte[] data = new byte[16+obj.getBytes().length];
	    	     int len = obj.getBytes().length;
	    	     index = cmdHead(data, CMD_RELAY_DATA,0,len,index);  
	    	     System.arraycopy(obj.getBytes(), 0, data, index, obj.getBytes().length);
	    	     return data;
	    	  }
	      
	      /**
	       * Writes the start code, version, payload length, command and session id at offsets 0,
	       * 4, 6, 8 and 12 past index. It returns index advanced by 16, so callers know where the
	       * payload begins. data must hold at least index+16 bytes.
	       */
	      private static int cmdHead(byte[] data,int cmd,int sid,int len,int index){
	    	     byte[] _start = ByteBufferUtils.intToBytes4(CMD_START_CODE);
	    	     System.arraycopy(_start,0,data,index,4);
	    	     index += 4;
	    	     byte[] _ver = ByteBufferUtils.intToBytes2(CMD_VER);
	    	     System.arraycopy(_ver,0,data,index,2);
	    	     index += 2;
	    	     byte[] _len = ByteBufferUtils.intToBytes2(len);
	    	     System.arraycopy(_len,0,data,index,2);
	    	     index += 2;
	    	     byte[] _cmd = ByteBufferUtils.intToBytes4(cmd);
	    	     System.arraycopy(_cmd,0,data,index,4);
	    	     index += 4;
	    	     byte[] _sid = ByteBufferUtils.intToBytes4(sid);
	    	     System.arraycopy(_sid,0,data,index,4);
	    	     index += 4;
	    	     return index;
	      }
}
