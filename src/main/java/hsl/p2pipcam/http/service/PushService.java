/*
 * Reads and changes whether the server sends push messages to this phone, identified by the uuid
 * from AppConfig. setPushStatus posts the new value as JSON, and getPushStatus fetches it with the
 * uuid in the query string. Both run on the shared thread pool and report back to the listener on
 * the UI thread. Status 0 means on and 1 means off; -1 is passed back when the request throws.
 */
package hsl.p2pipcam.http.service;

import android.app.Activity;
import android.util.Log;

import com.threadpool.ThreadPoolExecutor;

import hsl.p2pipcam.http.HttpClient;
import hsl.p2pipcam.http.RequestUrl;
import hsl.p2pipcam.util.AppConfig;
import hsl.p2pipcam.util.DBLog;

import org.json.JSONObject;

public class PushService {
    private static final String TAG = "PushService";
    public static final String RESULT_STATUS = "resultStatus";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String RESULT_DATA = "resultData";
    private ResponseListener lisenter;
    private String serverUrl;
    /**
     * Needed for AppConfig and for posting callbacks; results are dropped when either it or the
     * listener is null.
     */
    private Activity activity;

    public PushService(Activity activity, ResponseListener listener) {
        this.lisenter = listener;
        this.activity = activity;
        serverUrl = AppConfig.getInstance(activity).getServerUrl();
    }

    /**
     * No listener is set, so calls made through this instance report nothing back.
     */
    public PushService(Activity activity) {
        this.activity = activity;
        serverUrl = AppConfig.getInstance(activity).getServerUrl();
    }

    /**
     * Both callbacks run on the UI thread, after the request completes or fails.
     */
    public interface ResponseListener {
        /**
         * 0:打开 1:关闭
         * @param isSuccess
         * @param pushStatus
         */
        void afterSetPushStatus(boolean isSuccess,int pushStatus);
        /**
         * 0:打开 1:关闭
         * @param pushStatus
         */
        void afterQueryPushStatus(int pushStatus);
    }

    /**
     *
      * @param pushStatus 0:打开 1:关闭
     */
    public void setPushStatus(final int pushStatus) {
        // Returns at once; the outcome arrives only through afterSetPushStatus.
        ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject reqObj = new JSONObject();
                    String uuid = AppConfig.getInstance(activity).getUUID();
                    reqObj.put("uuid", uuid);
                    // Sent as a JSON number alongside uuid; 1 switches pushes off.
                    reqObj.put("pushStatus", pushStatus);
                    String response = HttpClient.postFullUrl(
                            serverUrl + RequestUrl.SET_PUSH_STATUS, reqObj.toString());
                    Log.e(TAG, "Set push status:" + response);
                    JSONObject respObj = new JSONObject(
                            response);
                    final boolean isSuccess = respObj
                            .getBoolean(RESULT_STATUS);
                    // getString throws if errorMessage is absent, so a reply without it is treated
                    // as a failure.
                    respObj.getString(ERROR_MESSAGE);
                    final String errorCode = respObj.getString(ERROR_CODE);
                    if (!isSuccess) {
                        DBLog.writeLoseMesage("Set push status failed. errorCode:"+errorCode);
                    }
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                 // The requested status is echoed back whether or not the server
                                 // accepted it; isSuccess tells the two apart.
                                 lisenter.afterSetPushStatus(isSuccess, pushStatus);
                            }
                        });
                    }
                }catch (Exception e){
                    DBLog.writeLoseMesage("Set push status failed. "+" errorMessage:"+e.getMessage());
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // -1 marks a request that failed with an exception rather than a
                                // server refusal.
                                lisenter.afterSetPushStatus(false, -1);
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Returns at once; the status arrives only through afterQueryPushStatus.
     */
    public void getPushStatus() {
        ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    String uuid = AppConfig.getInstance(activity).getUUID();
                    // Fills the %s in the path with the uuid, so uuid abc gives
                    // /v1/push/status?uuid=abc.
                    String requestUrl = String.format(RequestUrl.GET_PUSH_STATUS, uuid);
                    String response = HttpClient.getJsonFullUrl(serverUrl + requestUrl);
                    Log.e(TAG, "Get push status:" + response);
                    JSONObject respObj = new JSONObject(
                            response);
                    final boolean isSuccess = respObj
                            .getBoolean(RESULT_STATUS);
                    respObj.getString(ERROR_MESSAGE);
                    final String errorCode = respObj.getString(ERROR_CODE);
                    // A refused request reports 1, the off state; only an exception reports -1.
                    int pushStatus = 1; //如果获取失败，认为推送消息没有打开
                    if (isSuccess){
                        // getInt throws if resultData is missing or not numeric, which routes to
                        // the catch and reports -1.
                        pushStatus = respObj.getInt(RESULT_DATA);
                    }else {
                        DBLog.writeLoseMesage("Get push status failed. errorCode:"+errorCode);
                    }
                    final int status = pushStatus;
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                 lisenter.afterQueryPushStatus(status);
                            }
                        });
                    }
                }catch (Exception e){
                    DBLog.writeLoseMesage("Get push status failed. "+" errorMessage:"+e.getMessage());
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lisenter.afterQueryPushStatus(-1);
                            }
                        });
                    }
                }

            }
        });
    }
}
