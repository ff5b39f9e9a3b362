/*
 * DeviceManager forwards CallBack_RecordFileList to recordFileList and every reported status
 * change to deviceStatus.
 */
package hsl.p2pipcam.manager.listener;

/**
 * Callbacks for a message screen: the device's record files, one call per file, and its status.
 */
public interface MessageListener {
	void recordFileList(long userID, int filecount, String fname, String strDate, int size);

	void deviceStatus(long userid, int status);
}
