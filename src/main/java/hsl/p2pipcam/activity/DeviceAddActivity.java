/*
 * Lets the user enter a device's name, ID, user name, password and type, and saves it as a new
 * device. The form can be filled from a QR scan, a LAN search, the picker and setup screens, or a
 * "model" extra on the launching Intent. Every source writes the same fields, and function()
 * validates them and stores the result through DeviceManager in the background. A search posts
 * searchRun 8000 ms ahead while CallBack_SearchDevice collects JSON replies into listData and
 * macMap. The type lives in device_type_select_pos, which holds either a picker position or a
 * stored type code, so each reader converts it first.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hsl.p2pipcam.R;
import hsl.p2pipcam.activity.adapter.SearchCameraAdapter;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable row and help icon set up in initViews goes through onClick by view id, and the
 * screens started there answer in onActivityResult under request codes 1, 2 and 3.
 */
public class DeviceAddActivity extends BaseActivity implements View.OnClickListener {	
	private EditText nameItem, didItem, usernameItem, passwdItem;
	/**
	 * Help icons for the ID, user name and password fields; onClick opens tip dialogs 2, 0 and 1
	 * for them, which onCreateDialog fills.
	 */
	private ImageView didHelpItem, uNameHelpItem, pwHelpItem;
	private LinearLayout scanItem, searchItem, typeItem,add_device_wifi_item,add_device_onekey_item,yyy_search;
	/**
	 * Supplies the rows of the search result dialog and, through getItem, the DeviceModel of a
	 * tapped row.
	 */
	private SearchCameraAdapter searchCameraAdapter;
	private TextView devType;
	
	/**
	 * Asked only whether an ID is already stored; the save itself goes through deviceManager.
	 */
	private DeviceDao deviceDao;
	/**
	 * The device last taken from a search, a request 3 screen or the launching Intent, or null.
	 * function() updates it when the typed ID still matches, and otherwise replaces it with a new
	 * model before saving.
	 */
	private DeviceModel device;
	/**
	 * Obtained with the application context. Its search registration is made in onCreate, made
	 * again when a request 3 screen returns OK, and removed in onDestroy.
	 */
	private DeviceManager deviceManager;
	
	/**
	 * Maps MAC to device ID for each accepted search reply. Only the keys are ever read, to drop
	 * repeat replies, and it is filled and cleared together with listData.
	 */
	private Map<String, String> macMap = new HashMap<String, String>();
	/**
	 * Search results in the order replies arrive. It is cleared in place on Refresh rather than
	 * replaced, because searchCameraAdapter was built over this same list.
	 */
	private List<DeviceModel> listData = new ArrayList<DeviceModel>();
	
	/**
	 * Starts at 0 (camera). Depending on what wrote it last, it holds a picker position 0 to 6 or
	 * a stored type code such as 8, 9 or 21; the type row's click and function() convert it to
	 * what they need.
	 */
	private int device_type_select_pos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.camera_add_screen);//设备新建页面
		
		// initViews must run before initValue, which writes into the views it finds.
		initViews();
		
		deviceDao = DeviceDao.getInstance(this);

		deviceManager = DeviceManager.getDeviceManager(this.getApplicationContext());
		// Registered here, before any click can start a search.
		deviceManager.initSearchDevice(this);
		
		initValue();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the initSearchDevice call in onCreate; a search still collecting ends unshown.
		deviceManager.unInitSearchDevice();
		// Drops a pending searchRun so its progress and result dialogs are not shown after the
		// activity is destroyed.
		updateHandler.removeCallbacks(searchRun);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// Request 1 is the QR scanner, 2 is the type picker, and 3 is shared by the yyy_search
			// and one-key screens. All of them must answer with RESULT_OK and a non-null Intent,
			// or nothing here runs.
			if (requestCode == 1) {
				// The scanned text replaces the ID field as it is; the name and type fields are
				// not touched.
				String scanResult = data.getExtras().getString("result");
				
				didItem.setText(scanResult);
			}else if (requestCode == 2) {
				// The key "postion" must match the picker's extra exactly. A missing extra reads
				// as 0, which means camera. Positions 4, 5 and 6 store the codes 9, 8 and 21, not
				// the position itself.
				if (data.getIntExtra("postion", 0) == 0) {
					devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_ipc),null,null,null);
					devType.setText(R.string.type_camera_str);
					
					device_type_select_pos = 0;
				}else if (data.getIntExtra("postion", 0) == 1) {
					devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_wvr),null,null,null);
					devType.setText(R.string.type_wvr_str);
					
					device_type_select_pos = 1;
				}else if (data.getIntExtra("postion", 0) == 2) {
					devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_switch),null,null,null);
					devType.setText(R.string.type_switch_str);
					
					device_type_select_pos = 2;
				}else if (data.getIntExtra("postion", 0) == 3) {
					devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_smart_icon_ipc),null,null,null);
					devType.setText(R.string.type_smart_camera_str);
					
					device_type_select_pos = 3;
				}else if (data.getIntExtra("postion", 0) == 4) {
					devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_doorbell),null,null,null);
					devType.setText(R.string.type_doorbell_str);
					
					device_type_select_pos = 9;
				}else if (data.getIntExtra("postion", 0) == 5) {
					devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_bat),null,null,null);
					devType.setText(R.string.type_bat_cam_str);
					
					device_type_select_pos = 8;
				}else if (data.getIntExtra("postion", 0) == 6) {
					devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_qj),null,null,null);
					devType.setText(R.string.type_qj_cam_str);
					
					device_type_select_pos = 21;
				}
			}else if (requestCode == 3) {
				// Registers this activity for search callbacks again after the request 3 screens,
				// before the returned model is applied.
				deviceManager.initSearchDevice(this);
				// Without a "model" extra the form keeps its current values.
				DeviceModel model = (DeviceModel) data.getSerializableExtra("model");
				if (model != null) {
					this.device = model;
					
					nameItem.setText(model.getDevName());
					didItem.setText(model.getDevID());
					
					// Picking a device fills in "admin" as the user name and clears the password
					// field, so an earlier entry is always replaced.
					usernameItem.setText("admin");
					passwdItem.setText("");
				
					// Codes with no branch below, such as 5 or 6, take effect in the field while
					// the label keeps its previous text and icon.
					device_type_select_pos = model.getDeviceType();
					if (device_type_select_pos == 0) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_ipc),null,null,null);
						devType.setText(R.string.type_camera_str);
					} else if (device_type_select_pos == 1) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_wvr),null,null,null);
						devType.setText(R.string.type_wvr_str);
					} else if (device_type_select_pos == 2) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_switch),null,null,null);
						devType.setText(R.string.type_switch_str);
					} else if (device_type_select_pos == 3) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_smart_icon_ipc),null,null,null);
						devType.setText(R.string.type_smart_camera_str);
					} else if (device_type_select_pos == 4) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_doorbell),null,null,null);
						devType.setText(R.string.type_doorbell_str);
						// Only this path turns a type 4 model into 9 at once; initValue and the
						// search list keep 4 until function() converts it at save time.
						device_type_select_pos =9;
					} else if (device_type_select_pos == 8) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_bat),null,null,null);
						devType.setText(R.string.type_bat_cam_str);
						
						device_type_select_pos = 8;
					} else if (device_type_select_pos == 21) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_qj),null,null,null);
						devType.setText(R.string.type_qj_cam_str);
						
						device_type_select_pos = 21;
					}
				}

			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.device_search) {
			// Results from an earlier search are shown again without searching. Only the Refresh
			// button in the result dialog clears them and starts a new search.
			if (listData.size() > 0) {
				showSearchCameraResult();
			}
			else {
				showProgressDialog1(getString(R.string.searching_tip));
				// listData is empty in this branch, so the results shown later come only from this
				// search's replies.
				deviceManager.searchDevice();
				// Results are collected for 8 seconds, then SearchRun closes the progress dialog
				// and shows the list, or a toast when nothing was found.
				updateHandler.postDelayed(searchRun, 8000);
			}
		} else if (id == R.id.scan_qr_code) {
			// Request code 1 routes the scanned text into the ID field in onActivityResult.
			Intent scanIntent = new Intent(this, CaptureActivity.class);
			startActivityForResult(scanIntent, 1);
		}else if (id == R.id.select_device_type) {
			Intent intent = new Intent(this, DeviceTypeSelectActivity.class);
			
			// The picker works in positions 0 to 6, while saved devices use type codes 0, 1, 2, 3,
			// 9, 8 and 21, so the codes 9, 8 and 21 are turned back into positions 4, 5 and 6
			// before it opens. For example, a saved doorbell (9) opens the picker at 4.
			if (device_type_select_pos  == 9) {
				device_type_select_pos = 4;
			}else if(device_type_select_pos ==8) {
				device_type_select_pos =5;
			}
			else if(device_type_select_pos ==21) {
				device_type_select_pos =6;
			}
			
			// The field now holds a position. If the picker is cancelled it stays a position, and
			// function() still maps 4, 5 and 6 back to codes when saving.
			intent.putExtra("select_pos", device_type_select_pos);
			
			startActivityForResult(intent, 2);
		}else if (id == R.id.yyy_search) {
			Intent intent = new Intent(this, YyySearchActivity.class);
			startActivityForResult(intent, 3);
		}
		else if (id == R.id.add_device_onekey_item) {
				Intent intent = new Intent(this, VoiceConnectionActivity.class);//语音配置页面
				startActivityForResult(intent, 3);
			}
		else if (id == R.id.add_device_wifi_item) {
			Intent intent = new Intent(this, WiFiConTypeActicity.class);//WiFi配置页面
			
			// Started without a result, so this screen gets nothing back from it.
			startActivity(intent);
		}
		else if(id == R.id.img_devId) {
			// showDialog builds each id through onCreateDialog only once and then shows it again.
			showDialog(2);
		}
		else if(id == R.id.img_username) {
			// Tip ids 0, 1 and 2 match the cases in onCreateDialog.
			showDialog(0);
		}
		else if(id == R.id.img_pwd) {
			showDialog(1);
		}
	}
	
	/**
	 * Needs the camera_add_screen layout set first, since every lookup and listener below reads
	 * it.
	 */
	private void initViews() {
		initHeaderView();
		
		setTitleText(getResources().getString(R.string.add_device_str));
		
		// Created once; later searches refill the same listData rather than making a new adapter.
		searchCameraAdapter = new SearchCameraAdapter(this, listData);
		
		nameItem = (EditText)findViewById(R.id.add_edit_camera_name);
		didItem = (EditText)findViewById(R.id.add_edit_camera_id);
		usernameItem = (EditText)findViewById(R.id.add_edit_camera_username);
		passwdItem = (EditText)findViewById(R.id.add_edit_camera_pwd);
		typeItem = (LinearLayout)findViewById(R.id.select_device_type);
		scanItem = (LinearLayout)findViewById(R.id.scan_qr_code);		
		searchItem = (LinearLayout)findViewById(R.id.device_search);
		add_device_onekey_item = (LinearLayout)findViewById(R.id.add_device_onekey_item);
		yyy_search = (LinearLayout)findViewById(R.id.yyy_search);
		add_device_wifi_item = (LinearLayout)findViewById(R.id.add_device_wifi_item);
		
		didHelpItem = (ImageView)findViewById(R.id.img_devId);
		uNameHelpItem = (ImageView)findViewById(R.id.img_username);
		pwHelpItem = (ImageView)findViewById(R.id.img_pwd);
		
		devType = (TextView)findViewById(R.id.add_edit_dev_type);
		
		// All rows and icons share this activity as listener, and onClick tells them apart by id.
		typeItem.setOnClickListener(this);
		scanItem.setOnClickListener(this);
		searchItem.setOnClickListener(this);
		add_device_onekey_item.setOnClickListener(this);
		yyy_search.setOnClickListener(this);
		add_device_wifi_item.setOnClickListener(this);
		
		didHelpItem.setOnClickListener(this);
		uNameHelpItem.setOnClickListener(this);
		pwHelpItem.setOnClickListener(this);
	}
	
	/**
	 * Fills the form from a "model" extra when the screen is opened for a known device. Type codes
	 * with no branch here leave the type label unchanged.
	 */
	private void initValue() {
		// The field device is set only when this extra is present, so a plain launch saves a brand
		// new model.
		DeviceModel model = (DeviceModel) getIntent().getSerializableExtra("model");
		
		if (model != null) {
			this.device = model;
			
			nameItem.setText(model.getDevName());
			didItem.setText(model.getDevID());
			
			usernameItem.setText("admin");
			passwdItem.setText("");
		
			device_type_select_pos = model.getDeviceType();
			if (device_type_select_pos == 0) {
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_ipc),null,null,null);
				devType.setText(R.string.type_camera_str);
			} else if (device_type_select_pos == 1) {
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_wvr),null,null,null);
				devType.setText(R.string.type_wvr_str);
			} else if (device_type_select_pos == 2) {
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_switch),null,null,null);
				devType.setText(R.string.type_switch_str);
			} else if (device_type_select_pos == 3) {
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_smart_icon_ipc),null,null,null);
				devType.setText(R.string.type_smart_camera_str);
			} else if (device_type_select_pos == 4) {
				// Type 4 keeps its value here and only becomes 9 when function() saves.
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_doorbell),null,null,null);
				devType.setText(R.string.type_doorbell_str);
			} else if (device_type_select_pos == 6) {
				// Type 6 uses its own qj drawable and label; function() still saves it as 21.
				device_type_select_pos =6;
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.qj),null,null,null);
				devType.setText(R.string.type_qj_str);
			} else if (device_type_select_pos == 9) {
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_doorbell),null,null,null);
				devType.setText(R.string.type_doorbell_str);
			} else if (device_type_select_pos == 8) {
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_bat),null,null,null);
				devType.setText(R.string.type_bat_cam_str);
			} else if (device_type_select_pos == 21) {
				devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_qj),null,null,null);
				devType.setText(R.string.type_qj_cam_str);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only reached for ids 0, 1 and 2 from the help icons; any other id would get the dialog
		// with neither text view set.
		Dialog dialog = new Dialog(this, R.style.custom_Dialog);  
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.tips_dialog_view, null);
		TextView title = (TextView)v.findViewById(R.id.title);
		TextView note_message = (TextView)v.findViewById(R.id.note_message);
        switch (id) {
        case 0:
        	title.setText(R.string.dev_note_username);
        	note_message.setText(R.string.dev_note_username_details);
        	break;
        	
        case 1:
        	title.setText(R.string.dev_note_password);
        	note_message.setText(R.string.dev_note_password_details);
        	break;
        	
        case 2:
        	title.setText(R.string.dev_note_id);
        	note_message.setText(R.string.dev_note_id_details);
        	break;
        }
        
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
	}
	
	private void showSearchCameraResult() {
		// A new dialog is built on every call over the one adapter, so it shows whatever listData
		// holds at that moment.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.add_search_result));
		// The dialog can only be closed with a button or by picking an entry.
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.refresh), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Refresh reuses the progress and delayed searchRun flow of the search row, so the
				// result dialog comes back after another 8000 ms.
				showProgressDialog1(getString(R.string.searching_tip));
				deviceManager.searchDevice();
				
				// Both are cleared together so that MAC deduplication starts fresh with the new
				// result list.
				macMap.clear();
				listData.clear();
				
				updateHandler.postDelayed(searchRun, 8000);
			}
		});
		// Cancel leaves listData as it is.
		builder.setNegativeButton(getResources().getString(R.string.str_cancel), null);
		// Picking an entry fills the form the same way a request 3 result does, and the dialog
		// closes after the tap.
		builder.setAdapter(searchCameraAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				DeviceModel model = searchCameraAdapter.getItem(which);
				if(model != null){
					device = model;
					
					nameItem.setText(model.getDevName());
					didItem.setText(model.getDevID());
					
					usernameItem.setText("admin");
					passwdItem.setText("");
				
					// The reply's raw DeviceType is kept; 4 and 6 are only converted by
					// function().
					device_type_select_pos = model.getDeviceType();
					if (device_type_select_pos == 0) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_ipc),null,null,null);
						devType.setText(R.string.type_camera_str);
					} else if (device_type_select_pos == 1) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_wvr),null,null,null);
						devType.setText(R.string.type_wvr_str);
					} else if (device_type_select_pos == 2) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_switch),null,null,null);
						devType.setText(R.string.type_switch_str);
					} else if (device_type_select_pos == 3) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_smart_icon_ipc),null,null,null);
						devType.setText(R.string.type_smart_camera_str);
					} else if (device_type_select_pos == 4) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_doorbell),null,null,null);
						devType.setText(R.string.type_doorbell_str);
					} else if (device_type_select_pos == 6) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.qj),null,null,null);
						devType.setText(R.string.type_qj_str);
					} else if (device_type_select_pos == 9) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_doorbell),null,null,null);
						devType.setText(R.string.type_doorbell_str);
					} else if (device_type_select_pos == 8) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_bat),null,null,null);
						devType.setText(R.string.type_bat_cam_str);
					} else if (device_type_select_pos == 21) {
						devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_qj),null,null,null);
						devType.setText(R.string.type_qj_cam_str);
					}
				}
			}
		});
		
		builder.show();
	}
	
	@Override
	protected void back() {
		super.back();
	}

	@Override
	protected void function() {
		// Trimming means a field of only spaces counts as empty, and spaces around the password
		// are not saved.
		String name = nameItem.getText().toString().trim();
		String did = didItem.getText().toString().trim();
		String username = usernameItem.getText().toString().trim();
		String password = passwdItem.getText().toString().trim();
		
		// Checks run in order and stop at the first failure with a toast, leaving the screen open.
		if (TextUtils.isEmpty(name)) {
			showToast(getResources().getString(R.string.input_camera_name));
			return;
		}
		
		if (TextUtils.isEmpty(did)) {
			showToast(getResources().getString(R.string.input_camera_id));
			return;
		}
		
		// The ID prefix (up to 8 chars) must contain at least one digit
		String idPrefix = did;
		// Only the first 8 characters are checked. For example, "ABCDEFGH123" is rejected even
		// though it contains digits later on.
		if(did.length() > 8){
			idPrefix = did.substring(0, 8);
		}
		
		boolean hasDigit = false;
		// Only ASCII '0' to '9' count as digits. An ID shorter than 8 is checked whole, so for
		// example "ABC" fails.
		for(int index = 0; index < idPrefix.length(); index++){
			if(idPrefix.charAt(index) >= '0' && idPrefix.charAt(index) <= '9'){
				hasDigit = true;
				break;
			}
		}
		
		if(!hasDigit){
			showToast(getResources().getString(R.string.add_camer_invi));
			return;
		}
		
		// More than 49 means 50 devices already exist, so a 51st is refused.
		if (deviceManager.getDeviceList().size() > 49) {
			// The count comes from DeviceManager's list, while the duplicate check further down
			// asks deviceDao.
			showToast(getResources().getString(R.string.add_camer_no_add));
			
			return;
		}
		
		// These three steps turn picker positions 4, 5 and 6 back into the saved codes 9, 8 and
		// 21. A value of 6 set by initValue or the search list is therefore also saved as 21.
		if (device_type_select_pos == 4) {
			// Runs after the device limit check and before the dash check, which tests the
			// converted codes 9 and 8.
			device_type_select_pos = 9;
		}
		
		if (device_type_select_pos ==5) {
			device_type_select_pos =8;
		}
		
		if (device_type_select_pos ==6) {
			device_type_select_pos =21;
		}
		
		// Doorbell (9) and battery camera (8) IDs must split into exactly three parts on '-'. For
		// example, "AB-123456-XYZ" passes and "AB123456" fails.
		if (device_type_select_pos == 9 || device_type_select_pos ==8) {
			// String.split drops trailing empty parts, so "AB-123456-" gives 2 parts and fails,
			// while "AB--XYZ" gives 3 and passes.
			String[] parts = did.split("-");
			if (parts.length != 3) {
				showToast(getResources().getString(R.string.add_camer_invi));
				return;
			}
		}
		
		// The ID is uppercased before it is compared with the chosen device and before it is
		// saved, so case alone never makes two IDs differ.
		did = did.toUpperCase();
		
		// The edits are applied to a device chosen earlier only while the typed ID is its ID.
		// Otherwise a new device is made from the form, so the typed ID is what gets checked and
		// saved.
		if (device != null && did.equals(device.getDevID().toUpperCase())) {
			// In this branch the chosen device's stored ID is left as it came, and only its name,
			// credentials and type change.
			device.setUsername(username);
			device.setPassword(password);
			device.setDevName(name);
			device.setDeviceType(device_type_select_pos);
		}
		else {
			// A new model gets only these five fields, so IP, port and MAC from an earlier search
			// are not carried into it.
			device = new DeviceModel();
			
			device.setDevID(did);
			device.setDevName(name);
			device.setUsername(username);
			device.setPassword(password);
			device.setDeviceType(device_type_select_pos);
		}
		
		// The save runs in the background, and the activity finishes with RESULT_OK straight away.
		// The caller cannot assume the device is stored yet when it gets the result.
		if (!deviceDao.isExistDevice(device.getDevID())) {
			// The existence check runs on this thread; only saveDevice moves to the background.
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					// Reads the field device when the task runs; nothing in this activity
					// reassigns it after the finish call below.
					deviceManager.saveDevice(device);
					
					return null;
				}
			}.execute();
			
			setResult(RESULT_OK);
			finish();
		}
		else {
			// The ID already exists in the store, so nothing is saved and the screen stays open.
			showToast(getResources().getString(R.string.input_camera_all_include));
		}
	}
	
	/**
	 * Each reply during a search arrives here as a JSON string. It only updates listData and
	 * macMap and touches no views, leaving the display to SearchRun.
	 */
	public void CallBack_SearchDevice(String deviceInfo){
		// deviceInfo is a JSON object with Mac, IP, Port, DeviceID, DeviceType and DeviceName
		System.out.println(deviceInfo);
		
		String strMac = null;
		String strDeviceName = null;
		String strIP = null;
		String strDeviceID = null;
		int port = 0;
		int type = 0;
		
		// If parsing stops partway, the fields read before the failure keep their values and the
		// rest stay null or 0. A null MAC is still usable as a HashMap key.
		try {
			JSONObject obj = new JSONObject(deviceInfo);
			
			// Keys are read in this order and a missing key ends the reads, so a reply without
			// "DeviceName" also leaves DeviceID null and is dropped below.
			strMac = obj.getString("Mac");
			strDeviceName = obj.getString("DeviceName");
			strDeviceID = obj.getString("DeviceID");
			strIP = obj.getString("IP");
			port = obj.getInt("Port");
			type = obj.getInt("DeviceType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Replies are deduplicated by MAC address. A reply with an empty DeviceID is not recorded,
		// so a later reply from the same MAC that carries an ID is still accepted.
		if (!macMap.containsKey(strMac)) {
			
			if (!TextUtils.isEmpty(strDeviceID)) {
				// This put and the add below are the only writes to the two collections, so they
				// always grow in step.
				macMap.put(strMac, strDeviceID);
				
				DeviceModel model = new DeviceModel();
				model.setDevID(strDeviceID);
				model.setDevName(strDeviceName);
				model.setDevIP(strIP);
				model.setPort(port);
				model.setDevMac(strMac);
				
				model.setDeviceType(type);
				
				// The list is shared with searchCameraAdapter, which only sees new entries when
				// SearchRun calls notifyDataSetChanged.
				listData.add(model);
			}
		}
	}
	
	/**
	 * This handler carries no messages of its own. It is only used to run searchRun on the thread
	 * that created it after the delay.
	 */
	private Handler updateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Runs once per search, 8000 ms after it starts.
	 */
	private class SearchRun implements Runnable{

		@Override
		public void run() {
			// Closes the progress dialog shown when the search started, then lets the adapter pick
			// up replies gathered since.
			hideProgressDialog();
			searchCameraAdapter.notifyDataSetChanged();
			if(listData.size() == 0){
				Toast.makeText(DeviceAddActivity.this, DeviceAddActivity.this.getResources().getString(R.string.add_search_no), Toast.LENGTH_SHORT).show();
			}else{
				// Shown only when something arrived. An empty search ends with the toast above and
				// keeps listData empty, so the next tap searches again.
				showSearchCameraResult();
			}
		}
		
	}
	
	/**
	 * A single instance, so the removeCallbacks call in onDestroy cancels whichever search is
	 * waiting.
	 */
	private SearchRun searchRun = new SearchRun();	
}
