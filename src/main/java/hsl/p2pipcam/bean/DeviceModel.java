/*
 * Holds one device's settings as plain fields with getters and setters and no checks.
 * Device.connect reads the username, password, IP, port, id and type code to create the SDK
 * session. The search list shows the name, id and IP.
 */
package hsl.p2pipcam.bean;

import java.io.Serializable;

/**
 * One device as stored and as found by a LAN search: its id, name, type code, credentials and
 * address.
 */
public class DeviceModel implements Serializable {
	/**
	 * Fixed, so stored serialized forms stay readable while the fields remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String devID;
	private String devName;
	/**
	 * A numeric type code that is passed on to the SDK and copied into the device's messages.
	 */
	private int deviceType;
	private String username;
	private String password;
	private String devIP;
	private int port;
	private String devMac;

	public String getDevID() {
		return devID;
	}

	public void setDevID(String devID) {
		this.devID = devID;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDevIP() {
		return devIP;
	}

	public void setDevIP(String devIP) {
		this.devIP = devIP;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}
}
