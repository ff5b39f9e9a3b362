/*
 * Singleton over the shared preferences file "appSetting" that holds the server base URL, a device
 * identifier and a push status. The first getInstance call fixes the context and server URL.
 * getUUID tries a stored id, then the telephony device id, then a random UUID, and stores the
 * result so later calls return the same value.
 */
package hsl.p2pipcam.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.veldavio.common.utils.SystemUtil;

public class AppConfig {

    public final static String CHINA_SERVER="http://203.0.113.20:20020";
    public final static String AMERICA_SERVER="http://203.0.113.10:20020";

    private String serverUrl = AMERICA_SERVER;

    private Context context = null;

    private static AppConfig appConfig = null;

    /** Hold handle of SharedPreferences */
	private static SharedPreferences mSharedPreferences;
	private static SharedPreferences.Editor editor;
	private static final String APP_SETTING = "appSetting";
	private static final String UUID = "UUID";
	private static final String PUSH_STATUS = "pushStatus";
	/** A stored server address overrides the two above (it points runs and tests at this machine). */
	private static final String SERVER_URL = "serverUrl";

    private AppConfig(Context cxt) {
		mSharedPreferences = cxt.getSharedPreferences(APP_SETTING,
				Context.MODE_MULTI_PROCESS);
		editor = mSharedPreferences.edit();
        context = cxt;
        // With no stored serverUrl and getLan returning "zh", equalsIgnoreCase matches and
        // CHINA_SERVER is used. The value is read once, so later changes to the stored key do not
        // reach this instance.
        serverUrl = mSharedPreferences.getString(SERVER_URL, "ZH".equalsIgnoreCase(SystemUtil.getLan())?CHINA_SERVER:AMERICA_SERVER);
	}

    /**
     * Synchronized so concurrent first calls build one instance; the context passed on later calls
     * is ignored.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if(appConfig == null){
            appConfig = new AppConfig(context);
        }
        return appConfig;
    }

    private String getLocalUUID() {
        return mSharedPreferences.getString(UUID, "");
    }

    private void setLocalUUID(String uuid) {
        // Null or empty ids are never stored, so the lookup repeats on the next getUUID call.
        if(TextUtils.isEmpty(uuid)) return;
        mSharedPreferences.edit().putString(UUID, uuid).commit();
    }

    public String getUUID() {
        String uuid = "";
        try {
            uuid = getLocalUUID();
            if(TextUtils.isEmpty(uuid)){
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                uuid = tm.getDeviceId();
                if(TextUtils.isEmpty(uuid)) {
                    uuid = java.util.UUID.randomUUID().toString();
                    setLocalUUID(uuid);
                } else {
                    setLocalUUID(uuid);
                }
            }
        } catch (Exception e) {
            // A lookup that throws, such as getDeviceId without phone-state permission, falls back
            // to a stored random UUID.
            uuid = java.util.UUID.randomUUID().toString();
            setLocalUUID(uuid);
        }
        return uuid;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public int getPushStatus(){
        // -1 means no status has been saved yet.
        return mSharedPreferences.getInt(PUSH_STATUS, -1);
    }

    public void setPushStatus(int pushStatus){
        mSharedPreferences.edit().putInt(PUSH_STATUS, pushStatus).commit();
    }
}
