/*
 * Receives the device-list events from DeviceManager: status on each change and refresh, snapshot
 * bitmaps, a copy of the list after saveDevice, battery changes and device credentials.
 */
package hsl.p2pipcam.manager.listener;

import android.graphics.Bitmap;

import hsl.p2pipcam.manager.Device;

import java.util.List;

/**
 * Callbacks for the device list. They may arrive on any thread.
 */
public interface DeviceStatusListener {
	void receiveDeviceStatus(long userid, int status, int dType);

	void receiveDeviceImage(long userid, Bitmap bitmap, int dType);

	void loadListData(List<Device> data);

	void receiveDeviceZoneArming(long userid, int zoneArming);

	void batStatusChange(long userid, int batcapacity, int batstatus);

	void updateDeviceUsernameAndPwd(long userid, String username, String passwd);
}
