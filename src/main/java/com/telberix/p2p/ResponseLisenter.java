/*
 * Callbacks the UDP receive loop invokes for each reply command. Some receive the payload text,
 * some the server host, and failResponse receives the request type that could not be sent.
 */
package com.telberix.p2p;

public interface ResponseLisenter {
	  public void heartResponse(String data);
      public void queryStatusResponse(String data,String host);
      public void relayResponse(String data);
      public void failResponse(int requestType);
      public void alarmMessage(String data);
      public void wakeupResponse(String data);
      public void hangupResponse(String data);
      public void addResponse(String data);
      public void delResponse(String data);
}
