/*
 * Loads a doorbell's motion-sensor (PIR) and alert settings from a device as JSON, shows them on
 * this screen, lets the user edit them in place, and sends the whole object back. onCreate
 * registers the activity as the manager's doorbell listener and asks the device for its status.
 * getParamsResult parses the reply into doorbellStatus and posts message 0, which fills the views.
 * Each click handler writes its choice straight into doorbellStatus. function() adds the battery
 * threshold and calls setDoorBellStatus, and setParamsResult posts message 2 to report the
 * outcome.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hsl.p2pipcam.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.DoorbellStatusListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device manager calls getParamsResult and setParamsResult through DoorbellStatusListener;
 * both only post to freshHandler, so every view change happens inside handleMessage.
 */
public class SettingDoorBellPIRActivity extends BaseActivity implements DoorbellStatusListener{

	private Device device;
	private DeviceManager deviceManager;
	
	private CheckBox alarm_record_onoff_item;
	private LinearLayout record_len_view;
	private FrameLayout record_time1_view;
	private FrameLayout record_time2_view;
	private FrameLayout record_time3_view;
	private ImageView record_time1_item;
	private ImageView record_time2_item;
	private ImageView record_time3_item;
	/**
	 * Set only from the device's reply in message 0. The record_time click handlers write the JSON
	 * but not this field, so re-checking the record switch restores the device's value, not the
	 * last option tapped.
	 */
	private int pir_alarm_record;

	private LinearLayout sensitivity_view;
	private EditText bat_num_val_item;
	private CheckBox onoff_item;
	private CheckBox onoff_broenable_item;
	private FrameLayout time1_view;
	private FrameLayout time2_view;
	private FrameLayout time3_view;
	private ImageView time1_item;
	private ImageView time2_item;
	private ImageView time3_item;
	private FrameLayout broenable_view;
	
	/**
	 * Both the screen's model and the payload sent back, so keys this screen never touches go back
	 * to the device unchanged. It stays null until a reply parses, and while it is null no click
	 * handler and no call to function() changes anything in it.
	 */
	private JSONObject doorbellStatus;
	
	/**
	 * msg.what 0 means a status reply arrived, 1 is the 8-second timer from onCreate, and 2
	 * carries the result of a save in arg1.
	 */
	private Handler freshHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				hideProgressDialog();
				// When no reply has parsed, message 0 only hides the progress dialog.
				if(doorbellStatus != null)
				try {
					// All five values are read before any view is touched, so if one key is
					// missing or not a number, getInt throws and the screen keeps its layout
					// defaults.
					int pir_enable = doorbellStatus.getInt("pir_enable");
					int pir_alarm_count = doorbellStatus.getInt("pir_alarm_count");
					int broenable = doorbellStatus.getInt("broenable");
					int bat_low_alert = doorbellStatus.getInt("bat_low_alert");
					pir_alarm_record = doorbellStatus.getInt("pir_alarm_record");
					bat_num_val_item.setText(""+bat_low_alert);
					if(pir_enable == 0){
						onoff_item.setChecked(false);
						sensitivity_view.setVisibility(View.GONE);
					}else{
						onoff_item.setChecked(true);
						sensitivity_view.setVisibility(View.VISIBLE);
						// Recording options appear only while PIR is enabled. Values 1 to 3 mark
						// one of the three record_time icons; a value above 3 checks the switch
						// but marks none.
						if(pir_alarm_record > 0){
							record_len_view.setVisibility(View.VISIBLE);
							alarm_record_onoff_item.setChecked(true);
							if(pir_alarm_record == 1){
								record_time1_item.setImageResource(R.drawable.select_ok);
								record_time2_item.setImageBitmap(null);
								record_time3_item.setImageBitmap(null);
							}else if(pir_alarm_record == 2){
								record_time1_item.setImageBitmap(null);
								record_time2_item.setImageResource(R.drawable.select_ok);
								record_time3_item.setImageBitmap(null);
							}else if(pir_alarm_record == 3){
								record_time1_item.setImageBitmap(null);
								record_time2_item.setImageBitmap(null);
								record_time3_item.setImageResource(R.drawable.select_ok);
							}
						}else{
							record_len_view.setVisibility(View.GONE);
							alarm_record_onoff_item.setChecked(false);
						}
					}
					if(broenable == 0){
						onoff_broenable_item.setChecked(false);
					}else{
						onoff_broenable_item.setChecked(true);
					}
					// The mapping is reversed: 2 marks the first option, 1 the second, 0 the
					// third, and the time click handlers write the same values back. Any other
					// value leaves the icons as they were.
					if(pir_alarm_count == 2){
						time1_item.setImageResource(R.drawable.select_ok);
						time2_item.setImageBitmap(null);
						time3_item.setImageBitmap(null);
					}else if(pir_alarm_count == 1){
						time1_item.setImageBitmap(null);
						time2_item.setImageResource(R.drawable.select_ok);
						time3_item.setImageBitmap(null);
					}else if(pir_alarm_count == 0){
						time1_item.setImageBitmap(null);
						time2_item.setImageBitmap(null);
						time3_item.setImageResource(R.drawable.select_ok);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(msg.what == 1){
				// This timer message is sent whether or not a reply came, so hideProgressDialog
				// can run a second time after message 0 already ran it.
				try {
					hideProgressDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(msg.what == 2){
				// arg1 is nResult from setParamsResult. A value of 1 shows success and closes the
				// screen, 0 shows failure and keeps it open for another try, and any other value
				// does nothing.
				if(msg.arg1 == 0){
					showToast(getResources().getString(R.string.alias_setting_failes));
				}else if(msg.arg1 == 1){
					showToast(getResources().getString(R.string.alias_setting_success));
					finish();
				}
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_doorbell_pir_screen);
		Intent intent = getIntent();
		String did = intent.getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// The listener is set before the request is sent, so a reply delivered through the manager
		// can reach this activity.
		deviceManager.setDoorbellStatusListener(this);
		device = deviceManager.getDevice(did);
        device.getDoorBellStatus();
		initView();
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		// Hides the progress dialog after 8000 ms if no reply has dismissed it by then.
		freshHandler.sendEmptyMessageDelayed(1, 8000);
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Clears the listener so later replies are no longer delivered to this finished activity.
    	deviceManager.setDoorbellStatusListener(null);
    }

	private void initView(){
        initHeaderView();
        setTitleText(getResources().getString(R.string.alerm_setting));
        setBackText(getResources().getString(R.string.back));
        
		broenable_view = (FrameLayout) findViewById(R.id.broenable_view);
		// Device types 8 and 10 hide the broenable row; the broenable value in the JSON is still
		// sent back unchanged.
		if(device.getDeviceModel().getDeviceType() == 8 || device.getDeviceModel().getDeviceType() == 10){
			broenable_view.setVisibility(View.GONE);
		}
		
        sensitivity_view = (LinearLayout) findViewById(R.id.sensitivity_view);
        bat_num_val_item = (EditText) findViewById(R.id.bat_num_val_item);
        onoff_item = (CheckBox) findViewById(R.id.onoff_item);
        onoff_broenable_item = (CheckBox) findViewById(R.id.onoff_broenable_item);
        time1_view = (FrameLayout) findViewById(R.id.time1_view);
        time2_view = (FrameLayout) findViewById(R.id.time2_view);
        time3_view = (FrameLayout) findViewById(R.id.time3_view);
        time1_item = (ImageView) findViewById(R.id.time1_item);
        time2_item = (ImageView) findViewById(R.id.time2_item);
        time3_item = (ImageView) findViewById(R.id.time3_item);

        alarm_record_onoff_item=(CheckBox)findViewById(R.id.alarm_record_onoff_item);
        record_len_view= (LinearLayout) findViewById(R.id.record_len_view);
        record_time1_view =(FrameLayout)findViewById(R.id.record_time1_view);
        record_time2_view =(FrameLayout)findViewById(R.id.record_time2_view);
        record_time3_view =(FrameLayout)findViewById(R.id.record_time3_view);
        record_time1_item =(ImageView)findViewById(R.id.record_time1_item);
        record_time2_item=(ImageView)findViewById(R.id.record_time2_item);
        record_time3_item=(ImageView)findViewById(R.id.record_time3_item);
        
		// The icon changes on every tap, but the JSON is written only once a reply has loaded.
		time1_view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				time1_item.setImageResource(R.drawable.select_ok);
				time2_item.setImageBitmap(null);
				time3_item.setImageBitmap(null);
				if(doorbellStatus != null)
					try {
						doorbellStatus.put("pir_alarm_count", 2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
		});
		time2_view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				time1_item.setImageBitmap(null);
				time2_item.setImageResource(R.drawable.select_ok);
				time3_item.setImageBitmap(null);
				if(doorbellStatus != null)
					try {
						doorbellStatus.put("pir_alarm_count", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
		});
		time3_view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				time1_item.setImageBitmap(null);
				time2_item.setImageBitmap(null);
				time3_item.setImageResource(R.drawable.select_ok);
				if(doorbellStatus != null)
					try {
						doorbellStatus.put("pir_alarm_count", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
		});
		// A CheckBox has already toggled when its click listener runs, so isChecked() gives the
		// new state. With no status loaded, the box still toggles but the sensitivity section does
		// not change.
		onoff_item.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(doorbellStatus != null){
					if(onoff_item.isChecked()){
						try {
							doorbellStatus.put("pir_enable", 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sensitivity_view.setVisibility(View.VISIBLE);
					}else{
						try {
							doorbellStatus.put("pir_enable", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sensitivity_view.setVisibility(View.GONE);
					}
				}
			}
		});
		onoff_broenable_item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(doorbellStatus != null){
					if(onoff_broenable_item.isChecked()){
						try {
							doorbellStatus.put("broenable", 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						try {
							doorbellStatus.put("broenable", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		// Checking the box restores the device's recording length, or picks option 1 when the
		// device reported 0. Unchecking it writes 0 and hides the options. Example: the device
		// reports 2, the user unchecks (JSON 0) and checks again, and the JSON goes back to 2 with
		// the second icon marked.
		alarm_record_onoff_item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(doorbellStatus!=null){
					if(alarm_record_onoff_item.isChecked()){
						record_len_view.setVisibility(View.VISIBLE);
						if(pir_alarm_record == 0){
							record_time1_item.setImageResource(R.drawable.select_ok);
							record_time2_item.setImageBitmap(null);
							record_time3_item.setImageBitmap(null);
							if(doorbellStatus!=null){
								try {
									doorbellStatus.put("pir_alarm_record", 1);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}else{
							if(pir_alarm_record == 1){
								record_time1_item.setImageResource(R.drawable.select_ok);
								record_time2_item.setImageBitmap(null);
								record_time3_item.setImageBitmap(null);
							}else if(pir_alarm_record == 2){
								record_time1_item.setImageBitmap(null);
								record_time2_item.setImageResource(R.drawable.select_ok);
								record_time3_item.setImageBitmap(null);
							}else if(pir_alarm_record == 3){
								record_time1_item.setImageBitmap(null);
								record_time2_item.setImageBitmap(null);
								record_time3_item.setImageResource(R.drawable.select_ok);
							}
							if(doorbellStatus!=null){
								try {
									doorbellStatus.put("pir_alarm_record", pir_alarm_record);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}else{
						record_len_view.setVisibility(View.GONE);
						if(doorbellStatus!=null){
							try {
								doorbellStatus.put("pir_alarm_record", 0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		
		// Picking a length also checks the record switch, so the JSON value and the switch stay
		// consistent.
		record_time1_view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				record_time1_item.setImageResource(R.drawable.select_ok);
				record_time2_item.setImageBitmap(null);
				record_time3_item.setImageBitmap(null);
				alarm_record_onoff_item.setChecked(true);
				if(doorbellStatus!=null){
					try {
						doorbellStatus.put("pir_alarm_record", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		record_time2_view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				record_time1_item.setImageBitmap(null);
				record_time2_item.setImageResource(R.drawable.select_ok);
				record_time3_item.setImageBitmap(null);
				alarm_record_onoff_item.setChecked(true);
				if(doorbellStatus!=null){
					try {
						doorbellStatus.put("pir_alarm_record", 2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		record_time3_view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				record_time1_item.setImageBitmap(null);
				record_time2_item.setImageBitmap(null);
				record_time3_item.setImageResource(R.drawable.select_ok);
				alarm_record_onoff_item.setChecked(true);
				if(doorbellStatus!=null){
					try {
						doorbellStatus.put("pir_alarm_record", 3);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void function() {
		if(doorbellStatus != null){
			String bat_alarm = bat_num_val_item.getText().toString();
			if(!TextUtils.isEmpty(bat_alarm)){
				int val = Integer.parseInt(bat_alarm);
				try {
					doorbellStatus.put("bat_low_alert", val);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	        // Sends the full edited object; the device's answer comes back through
	        // setParamsResult.
	        device.setDoorBellStatus(doorbellStatus.toString());
		}
	}

	public void getParamsResult(long userid, String params) {
		System.out.println("---------params  == " + params+"---------");
		// The manager's callbacks are compared with this device's user id, and replies for any
		// other device are ignored.
		if(userid == device.getUserid()){
			try {
				// If parsing fails, doorbellStatus keeps its previous value (null before any parsed
				// reply), and message 0 is still posted.
				doorbellStatus = new JSONObject(params);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			freshHandler.sendEmptyMessage(0);
		}
	}

	public void setParamsResult(long userid, long nType, int nResult) {
		// nType is only logged; nResult becomes arg1 of message 2, which decides between the
		// failure and success toasts.
		System.out.println("--------nType = "+Integer.toHexString((int)nType)+" nResult=="+nResult);
		if(userid == device.getUserid()){
			Message msg = freshHandler.obtainMessage(2, nResult, 0);
			freshHandler.sendMessage(msg);
		}
	}
	
}
