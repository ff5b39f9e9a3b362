/*
 * Carries one message between the store, the device and the list screens; its fields are plain and
 * unchecked. Device.addMessage fills the device fields, type, time and path, and
 * Device.queryMessageList adds the decoded picture. Device.deleteMessage uses the id to choose
 * between removing a stored row with its file and removing only a downloaded copy.
 */
package hsl.p2pipcam.bean;

import android.graphics.Bitmap;

/**
 * One entry of a device's message lists. msgType: 1 image, 2 video, 3 alarm, 4 TF-card image.
 * Stored messages have the id of their database row; files listed from the TF card have id 0.
 */
public class MessageModel {
	private long id;
	private String did;
	/**
	 * Defaults to an image message when never set.
	 */
	private int msgType = 1;
	private int videoType;
	/**
	 * Device.savePicture stores System.currentTimeMillis() here, the same value that goes into the
	 * file name.
	 */
	private long time;
	private String deviceName;
	private String message;
	/**
	 * The file the message points at. For stored images it is the JPEG written by
	 * Device.savePicture, and deleteMessage removes it only together with a stored row.
	 */
	private String path;
	/**
	 * A downloaded copy, which deleteMessage removes for any message, stored or not, when the path
	 * is non-empty.
	 */
	private String localPath;
	private int videoSize;
	private int deviceType;
	/**
	 * Filled by queryMessageList for non-video types; it stays null for videos.
	 */
	private Bitmap bitmap;
	private boolean selected;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getVideoSize() {
		return videoSize;
	}

	public void setVideoSize(int videoSize) {
		this.videoSize = videoSize;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
