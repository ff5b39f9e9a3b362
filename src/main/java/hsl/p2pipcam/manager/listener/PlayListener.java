/*
 * DeviceManager sends every decoded video frame, audio buffer, camera-parameter reply and status
 * change here. It holds only one play listener at a time, so setting another replaces the first.
 */
package hsl.p2pipcam.manager.listener;

/**
 * Callbacks for a play screen, keyed by the SDK session id (userid). They may arrive on any
 * thread.
 */
public interface PlayListener {
	void cameraGetParamsResult(long userid, String params);

	void callBackAudioData(long userID, byte[] pcm, int len);

	void callBackVideoData(long userID, byte[] data, int type, int len);

	void smartAlarmCodeGetParamsResult(long userid, String params);

	void receiveDeviceStatus(long userid, int status, int deviceType);

	void smartAlarmNotify(long userid, String params);

	void callBack_RGB(long userid, byte[] rgb, int width, int height, int extra);
}
