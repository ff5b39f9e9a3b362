/*
 * Lists the seven type names in a single-choice list, checks the one the caller passed, and
 * finishes as soon as any row is tapped. The tapped row's index is returned unchanged, so the
 * caller turns positions into stored type codes.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hsl.p2pipcam.R;

/**
 * Picker of the device type. The list positions 0..6 are camera, WVR, switch, smart camera,
 * doorbell, battery camera and 360° camera. It marks the int extra "select_pos" and returns the
 * tapped position as the int extra "postion" with RESULT_OK.
 */
public class DeviceTypeSelectActivity extends PlainScreenActivity implements AdapterView.OnItemClickListener {
	public DeviceTypeSelectActivity() {
		super("Device type");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The array order fixes the positions, and DeviceAddActivity maps them to codes 0, 1, 2,
		// 3, 9, 8 and 21, so reordering it changes which type gets saved.
		String[] types = {getString(R.string.type_camera_str), getString(R.string.type_wvr_str),
				getString(R.string.type_switch_str), getString(R.string.type_smart_camera_str),
				getString(R.string.type_doorbell_str), getString(R.string.type_bat_cam_str),
				getString(R.string.type_qj_cam_str)};
		ListView list = (ListView) findViewById(R.id.plain_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, types));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A missing extra checks the first row.
		list.setItemChecked(getIntent().getIntExtra("select_pos", 0), true);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		data.putExtra("postion", position);
		setResult(RESULT_OK, data);
		finish();
	}
}
