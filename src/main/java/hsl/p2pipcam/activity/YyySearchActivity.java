/*
 * Runs a LAN device search and lists each answering device once, keyed by MAC. onCreate sets up
 * the adapter over listData and presets the result, and only then hands the search callbacks to
 * this activity and starts the search, so no answer arrives before the list exists. Each answer is
 * parsed on the UI thread, where listData and the adapter are changed. A tap returns that row's
 * model and finishes.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import hsl.p2pipcam.R;
import hsl.p2pipcam.activity.adapter.SearchCameraAdapter;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.DeviceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LAN search: lists the devices that answer DeviceManager's search, one row per MAC, and returns
 * the tapped one as the Serializable extra "model". The result is RESULT_OK even without a pick, so
 * that the caller always takes the search callbacks back (it calls initSearchDevice on RESULT_OK).
 */
public class YyySearchActivity extends PlainScreenActivity implements AdapterView.OnItemClickListener {
	private List<DeviceModel> listData = new ArrayList<DeviceModel>();
	private SearchCameraAdapter adapter;

	public YyySearchActivity() {
		super("LAN search");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.plain_text)).setText(R.string.searching_tip);
		adapter = new SearchCameraAdapter(this, listData);
		ListView list = (ListView) findViewById(R.id.plain_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setResult(RESULT_OK, new Intent());
		DeviceManager deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.initSearchDevice(this);
		deviceManager.searchDevice();
	}

	/** Called by the SDK on its own thread for each answer: JSON with Mac, DeviceName, DeviceID, IP, Port, DeviceType. */
	public void CallBack_SearchDevice(final String deviceInfo) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The model is added only after every field has been read, so a JSON error in any
				// field drops the whole answer.
				try {
					JSONObject obj = new JSONObject(deviceInfo);
					// A linear scan over the rows found so far. A repeated MAC keeps the first
					// answer's fields.
					for (DeviceModel m : listData) {
						if (m.getDevMac().equals(obj.getString("Mac"))) {
							return;
						}
					}
					DeviceModel model = new DeviceModel();
					model.setDevMac(obj.getString("Mac"));
					model.setDevName(obj.getString("DeviceName"));
					model.setDevID(obj.getString("DeviceID"));
					model.setDevIP(obj.getString("IP"));
					model.setPort(obj.getInt("Port"));
					model.setDeviceType(obj.getInt("DeviceType"));
					listData.add(model);
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// position indexes listData directly, because no header views are added to this list.
		data.putExtra("model", listData.get(position));
		setResult(RESULT_OK, data);
		finish();
	}
}
