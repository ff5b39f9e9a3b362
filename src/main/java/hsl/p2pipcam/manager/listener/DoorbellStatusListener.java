/*
 * Set through DeviceManager.setDoorbellStatusListener. Only replies of type
 * DeviceSDK.PARAM_DOORBELL_STATUS reach it.
 */
package hsl.p2pipcam.manager.listener;

/**
 * Replies to Device.getDoorBellStatus and setDoorBellStatus. nResult is 1 on success, 0 on
 * failure.
 */
public interface DoorbellStatusListener {
	void getParamsResult(long userid, String params);

	void setParamsResult(long userid, long nType, int nResult);
}
