/*
 * Pairs a request type with the frame bytes to send, so a send failure can report which request
 * type failed.
 */
package com.telberix.p2p;

public class DataPacket {

	private int req_type;// 请求类型
	private byte[] data;

	public DataPacket() {

	}
	public DataPacket(int req_type, byte[] data) {
		this.req_type = req_type;
		this.data = data;
	}

	public int getReq_type() {
		return req_type;
	}
	public void setReq_type(int req_type) {
		this.req_type = req_type;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
}
