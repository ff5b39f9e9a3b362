/*
 * Wakes a device over UDP. It wraps the trimmed device id in a JSON object, frames it with
 * Protocol.sendWakeUp, sends that frame 20 times to the given address on port 9100, then closes
 * the socket. Each call opens its own socket, so nothing carries over between calls.
 */
package com.telberix.p2p;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpBroadcastService{

	
	private DatagramSocket serverSocket; 	    
	private InetAddress addr;	  
    private static final int PORT =9100;//设备端口
     
	
	public void sendBraodcast(String ip,String did){
		System.out.println("---UdpBroadcastService -->send Braodcast ip =="+ip+" did=="+did);
		// Cleared first so that a failed lookup or socket creation returns without touching values
		// from an earlier call.
		addr = null;
	    serverSocket = null;
 		try {
 			addr = InetAddress.getByName(ip);
 			serverSocket = new DatagramSocket();
 		} catch (Exception e1) {
 			e1.printStackTrace();
 			return;
 		} 

		JSONObject obj = new JSONObject();
		try {
			obj.put("device_id", did.trim());
		} catch (JSONException e) {
		    e.printStackTrace();
		    serverSocket.close();
		    return;
		}
		byte[] data = Protocol.sendWakeUp(obj.toString());
		DatagramPacket	sendPacket;
		try {
		       sendPacket = new DatagramPacket(data, data.length,addr,PORT);
		   		    int i = 0;
		    	    do {	    	    	   
		    	    	serverSocket.send(sendPacket);	
		    	    	// Pauses 500 ms after each even-numbered send (0, 2, … 18), so the 20
		    	    	// sends go out in pairs over about five seconds.
		    	    	if(i%2==0){
		    	    		try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}		    	 		    	 		    		
		    	    	}	    	    	
		    	    	i++;		    	    	
		    	    }while(i<20);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			serverSocket.close();
		}
	} 

	 
}
