/*
 * Registers this phone's push details with the server. uploadPhoneInfo runs on the shared thread
 * pool and gathers the push token and push type from PushManager, the uuid from AppConfig and the
 * locale from SystemUtil. It posts them as JSON to the phone upload path and reports resultStatus
 * and the server's errorMessage to the listener on the UI thread. Without a listener, as with the
 * one-argument constructor, the upload still happens but nothing is reported.
 */
package hsl.p2pipcam.http.service;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.veldavio.common.push.PushManager;
import com.veldavio.common.utils.SystemUtil;
import com.threadpool.ThreadPoolExecutor;

import hsl.p2pipcam.R;
import hsl.p2pipcam.http.HttpClient;
import hsl.p2pipcam.http.RequestUrl;
import hsl.p2pipcam.util.AppConfig;
import hsl.p2pipcam.util.DBLog;

import org.json.JSONObject;

public class PhoneService {
    public static final String RESULT_STATUS = "resultStatus";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String RESULT_DATA = "resultData";
    private ResponseListener lisenter;
    private String serverUrl;
    /**
     * Supplies PushManager, AppConfig and string resources, and posts callbacks to the UI thread.
     */
    private Activity activity;

    public PhoneService(Activity activity, ResponseListener listener) {
        this.lisenter = listener;
        this.activity = activity;
        serverUrl = AppConfig.getInstance(activity).getServerUrl();
    }

    /**
     * No listener is set, so results are only logged.
     */
    public PhoneService(Activity activity) {
        this.activity = activity;
        serverUrl = AppConfig.getInstance(activity).getServerUrl();
    }

    public interface ResponseListener {
        void afterUploadPhoneInfo(boolean result,String errorMessage);
    }

    public void uploadPhoneInfo() {
        ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    Log.e("PhoneService", "Upload phoneInfo...");
                    // With no push token yet, the method returns before any request and without
                    // calling the listener, so callers get no result in that case.
                    if (TextUtils.isEmpty(PushManager.getInstance(activity).getPushToken())){
                        Log.e("PhoneService", "push token is null");
                        return;
                    }
                    JSONObject reqObj = new JSONObject();
                    String uuid = AppConfig.getInstance(activity).getUUID();
                    reqObj.put("uuid", uuid);
                    reqObj.put("pushToken", PushManager.getInstance(activity).getPushToken());
                    reqObj.put("language", SystemUtil.getLocale());
                    // A null push type makes the string switch in getClientType throw, which the
                    // catch turns into a failure callback.
                    reqObj.put("clientType", getClientType(PushManager.getInstance(activity).getPushType()));
                    Log.e("PhoneService", "Upload phoneInfo:"+reqObj.toString());
                    Log.e("PhoneServcie", "Upload phoneInfo url:"+(serverUrl + RequestUrl.UPLOAD_PHONE_INFO));
                    String response = HttpClient.postFullUrl(
                            serverUrl + RequestUrl.UPLOAD_PHONE_INFO, reqObj.toString());
                    Log.e("PhoneService", "Upload phoneInfo response:"+response);
                    JSONObject respObj = new JSONObject(
                            response);
                    final boolean isSuccess = respObj
                            .getBoolean(RESULT_STATUS);
                    // Unlike the device calls, the error text given to the listener comes straight
                    // from the server reply, on success as well as failure.
                    final String errorMsg = respObj.getString(ERROR_MESSAGE);
                    final String errorCode = respObj.getString(ERROR_CODE);
                    if (!isSuccess) {
                        DBLog.writeLoseMesage("Upload info failed. "+" errorCode:"+errorCode);
                    }
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lisenter.afterUploadPhoneInfo(isSuccess,errorMsg);
                            }
                        });
                    }
                }catch (Exception e){
                    // Exceptions, including a reply missing any of the three keys, are logged and
                    // reported with the generic server error.
                    DBLog.writeLoseMesage("Upload info failed. "+" errorMessage:"+e.getMessage());
                    if (lisenter != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lisenter.afterUploadPhoneInfo(false,activity.getString(R.string.server_error));
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Maps the push library's type to the server's client type: "HUAWEI" stays "HUAWEI", "XIAOMI"
     * becomes "MI", and any other value becomes "ANDROID".
     */
    private String getClientType(String pushType) {
        String clientType;
        switch (pushType){
            case "HUAWEI":
                clientType = "HUAWEI";
                break;
            case "XIAOMI":
                clientType = "MI";
                break;
            default:
                clientType = "ANDROID";
                break;
        }
        return clientType;
    }
}
