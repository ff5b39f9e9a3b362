/*
 * Sends device add, update, delete and sync requests for a phone uuid to the server as JSON over
 * HTTP. Each public method hands its work to the shared thread pool and returns at once. The
 * worker builds the request body, sends it to serverUrl plus a path from RequestUrl, and reads
 * resultStatus and errorCode from the JSON reply. The outcome, with an error text on failure, goes
 * back to the ResponseLisenter on the UI thread through the Activity. Any exception, whether from
 * the network, JSON parsing or a missing key, ends in the same callback with success false and the
 * generic server error text.
 */
package hsl.p2pipcam.http.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.threadpool.ThreadPoolExecutor;

import hsl.p2pipcam.R;
import hsl.p2pipcam.http.HttpClient;
import hsl.p2pipcam.http.RequestUrl;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.util.AppConfig;
import hsl.p2pipcam.util.DBLog;

import java.util.List;

import org.json.JSONObject;

public class DeviceService {
    private static final String TAG = "DeviceService";
    /**
     * Keys of the server's JSON reply envelope; only the status and error code are read in this
     * class.
     */
    public static final String RESULT_STATUS = "resultStatus";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String RESULT_DATA = "resultData";
    private ResponseLisenter lisenter;
    /**
     * Read once at construction, so a later change to the configured server URL does not reach an
     * existing instance.
     */
    private String serverUrl;
    /**
     * Used both to post callbacks to the UI thread and to load error strings; callbacks are
     * skipped whenever it is null.
     */
    private Activity activity;
    public DeviceService(Activity activity, ResponseLisenter listener) {
        this.lisenter = listener;
        this.activity = activity;
        serverUrl = AppConfig.getInstance(activity).getServerUrl();
    }

    /**
     * This constructor leaves activity null, so the request methods still run but never invoke the
     * listener.
     */
    public DeviceService(Context context, ResponseLisenter listener) {
        this.lisenter = listener;
        serverUrl = AppConfig.getInstance(context).getServerUrl();
    }

    /**
     * Each callback runs on the UI thread; errorMsg is empty on success and a localized string on
     * failure.
     */
    public interface ResponseLisenter {
        void afterAddDevice(boolean isSuccess,String errorMsg);
        void afterUpdateDevice(boolean isSuccess,String errorMsg,Device device);
        void afterDelDevice(boolean isSuccess, String errorMsg, Device device);
        void afterSyncDevice(boolean isSuccess, String errorMsg);
    }

    /**
     * Posts uuid with an empty oldTerminalNo and deviceId as newTerminalNo to the edit path, and
     * reports through afterAddDevice.
     */
    public void addDevice(final String uuid, final String deviceId) {
        ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject reqObj = new JSONObject();
                    reqObj.put("uuid", uuid);
                    reqObj.put("oldTerminalNo", "");
                    reqObj.put("newTerminalNo", deviceId);
                    Log.e(TAG, "Add device request params:" + reqObj.toString());
                    // Runs on a pool thread, so this synchronous call returning the reply body
                    // does not hold up the UI.
                    String response = HttpClient.postFullUrl(
                            serverUrl + RequestUrl.UPDATE_DEVICE, reqObj.toString());
                    Log.e(TAG, "Add device response :" + response);
                    JSONObject respObj = new JSONObject(
                            response);
                    // getBoolean and getString throw if the reply lacks either key, which sends
                    // control to the catch block.
                    final boolean isSuccess = respObj.getBoolean(RESULT_STATUS);
                    final String errorCode = respObj.getString(ERROR_CODE);
                    String msg = "";
                    if (!isSuccess) {
                        DBLog.writeLoseMesage("Add device failed. result code:"+errorCode);
                        // Server error codes 000601 and 000701 get specific messages; any other
                        // code falls back to the generic server error.
                        switch (errorCode) {
                            case "000601": //未获取到通讯对象
                                msg = activity.getString(R.string.phone_info_not_exists);
                                break;
                            case "000701": //设备已被绑定
                                msg = activity.getString(R.string.device_has_binded);
                                break;
                            default:
                                msg = activity.getString(R.string.server_error);
                                break;
                        }
                    }
                    // Copied into a final local so the UI-thread Runnable can capture it.
                    final String errorMsg = msg;
                    // Both the listener and the activity must be set for the result to be
                    // delivered; otherwise it is dropped silently.
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lisenter.afterAddDevice(isSuccess,errorMsg);
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, "Add device error:"+e.getMessage());
                    DBLog.writeLoseMesage("Add device failed. error:"+e.getMessage());
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lisenter.afterAddDevice(false,activity.getString(R.string.server_error));
                            }
                        });
                    }
                }
            }
        });
    }

    public void deleteDevice(final String uuid, final Device device) {
        ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject reqObj = new JSONObject();
                    reqObj.put("uuid", uuid);
                    // Only the device's id is sent, under terminalNos.
                    reqObj.put("terminalNos", device.getDeviceModel().getDevID());
                    Log.e(TAG, "Delete device request params:" + reqObj.toString());
                    // Uses the HTTP delete helper with a JSON body, unlike the other calls here,
                    // which post.
                    String response = HttpClient.deleteFullUrl(
                            serverUrl + RequestUrl.DELETE_DEVICE, reqObj.toString());
                    Log.e(TAG, "Delete device response :" + response);
                    JSONObject respObj = new JSONObject(
                            response);
                    final boolean isSuccess = respObj.getBoolean(RESULT_STATUS);
                    final String errorCode = respObj.getString(ERROR_CODE);
                    String msg = "";
                    if (!isSuccess) {
                        DBLog.writeLoseMesage("Delete device failed. result code:"+errorCode);
                        // Delete failures carry no code-specific text; any non-success reply
                        // yields the generic server error.
                        msg = activity.getString(R.string.server_error);
                    }
                    final String errorMsg = msg;
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The same Device object is handed back so the callback can tell
                                // which device the result concerns.
                                lisenter.afterDelDevice(isSuccess,errorMsg,device);
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, "Delete device error:"+e.getMessage());
                    DBLog.writeLoseMesage("Delete device failed. error:"+e.getMessage());
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Even on an exception the original device is passed back, unlike
                                // in updateDevice.
                                lisenter.afterDelDevice(false,activity.getString(R.string.server_error),device);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Replaces oldDeviceId with the id now held in device's model for this uuid, using the same
     * edit path as addDevice.
     */
    public void updateDevice(final String uuid, final String oldDeviceId,
                             final Device device) {
        ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject reqObj = new JSONObject();
                    reqObj.put("uuid", uuid);
                    reqObj.put("oldTerminalNo", oldDeviceId);
                    reqObj.put("newTerminalNo", device.getDeviceModel()
                            .getDevID());
                    Log.e(TAG, "Update device request:"+reqObj.toString());
                    String response = HttpClient.postFullUrl(
                            serverUrl + RequestUrl.UPDATE_DEVICE, reqObj.toString());
                    JSONObject respObj = new JSONObject(
                            response);
                    final boolean isSuccess = respObj.getBoolean(RESULT_STATUS);
                    final String errorCode = respObj.getString(ERROR_CODE);
                    // The reply is logged only after both keys parsed, so a malformed reply leaves
                    // no response line in the log here.
                    Log.e(TAG, "Update device response:"+ respObj.toString());
                    String msg = "";
                    if (!isSuccess) {
                        DBLog.writeLoseMesage("Update device failed. error code:"+errorCode);
                        msg = activity.getString(R.string.server_error);
                    }
                    final String errorMsg = msg;
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lisenter.afterUpdateDevice(isSuccess,errorMsg,device);
                            }
                        });
                    }
                }catch (Exception e) {
                    // This catch writes to DBLog but neither prints the stack trace nor logs to
                    // Logcat.
                    DBLog.writeLoseMesage("Update device failed. error:"+e.getMessage());
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On an exception the device argument is not echoed; null is
                                // passed instead.
                                lisenter.afterUpdateDevice(false,activity.getString(R.string.server_error),null);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Joins terminalNos into one comma-separated string and posts it with uuid to the sync path.
     */
    public void syncDevice(final String uuid, final List<String> terminalNos) {
        ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    StringBuilder terminalNosStr = new StringBuilder();
                    for (String terminalNo:terminalNos){
                        terminalNosStr.append(terminalNo).append(",");
                    }
                    // Drops the trailing comma: the list A1, B2 builds "A1,B2," which becomes
                    // "A1,B2"; an empty list leaves an empty string untouched.
                    if (!TextUtils.isEmpty(terminalNosStr.toString())){
                        terminalNosStr.deleteCharAt(terminalNosStr.length() - 1);
                    }
                    JSONObject reqObj = new JSONObject();
                    reqObj.put("uuid", uuid);
                    reqObj.put("terminalNos", terminalNosStr.toString());
                    Log.e(TAG, "Sync device request:"+reqObj.toString());
                    String response = HttpClient.postFullUrl(
                            serverUrl + RequestUrl.SYNC_DEVICE, reqObj.toString());
                    Log.e(TAG, "Sync device response:"+response);
                    JSONObject respObj = new JSONObject(
                            response);
                    final boolean isSuccess = respObj.getBoolean(RESULT_STATUS);
                   // Unlike the other methods, a failure here is not written to DBLog and
                   // errorCode is not read.
                   String msg = "";
                    if (!isSuccess) {
                        msg = activity.getString(R.string.server_error);
                    }
                    final String errorMsg = msg;
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lisenter.afterSyncDevice(isSuccess,errorMsg);
                            }
                        });
                    }
                }catch (Exception e){
                    // A null terminalNos list also lands here, through the for-each loop.
                    e.printStackTrace();
                    Log.e(TAG, "Sync device error:"+e.getMessage());
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lisenter.afterSyncDevice(false,activity.getString(R.string.server_error));
                            }
                        });
                    }
                }
            }
        });
    }
}
