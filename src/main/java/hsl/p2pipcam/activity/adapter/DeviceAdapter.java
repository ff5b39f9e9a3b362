/*
 * Builds each device row in code, without a layout file, and fills it from the Device at that
 * position. getView reuses a recycled row through the ViewHolder kept in its tag, so views are
 * created once per row and only their contents change on each call. Status codes map to fixed
 * labels. The battery line is shown or hidden on every call, so a recycled row never keeps another
 * device's visibility.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;

import java.util.List;

/**
 * Rows of the device list: thumbnail, name, status and, for the battery types 8, 9 and 10, the
 * battery level. It shows the caller's list itself, so the caller changes that list and then calls
 * notifyDataSetChanged.
 */
public class DeviceAdapter extends ArrayAdapter<Device> {
	public DeviceAdapter(Context context, List<Device> objects) {
		// Resource id 0 is never inflated, because getView builds every row itself.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Device device = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = holder.build(getContext());
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.thumbnail.setImageBitmap(device.getBitmap());
		holder.name.setText(device.getDeviceModel().getDevName());
		holder.status.setText(getStatusText(device.getStatus()));
		int type = device.getDeviceModel().getDeviceType();
		if (type == 8 || type == 9 || type == 10) {
			holder.battery.setVisibility(View.VISIBLE);
			// Example: a capacity of 75 shows as "Battery: 75%".
			holder.battery.setText("Battery: " + device.getBatcapacity() + "%");
		} else {
			holder.battery.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Example: 100 gives Online, and any code not listed, such as 1 or -1, gives Offline.
	 */
	private String getStatusText(int status) {
		switch (status) {
		case 0:
			return "Connecting";
		case 100:
			return "Online";
		case 9:
			return "Asleep";
		case 10:
			return "Unreachable";
		case 201:
			return "Waking up";
		default:
			return "Offline";
		}
	}

	private static class ViewHolder {
		ImageView thumbnail;
		TextView name;
		TextView status;
		TextView battery;

		View build(Context context) {
			float density = context.getResources().getDisplayMetrics().density;
			// Sizes are in dp and scaled by density. At density 2.0, pad is 16 px and the
			// thumbnail box is 192 by 108 px, a 16:9 shape.
			int pad = (int) (8 * density);
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			thumbnail = new ImageView(context);
			// CENTER_CROP fills the fixed box and cuts off what does not fit. The dark gray
			// background shows where no bitmap is set.
			thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			thumbnail.setBackgroundColor(Color.DKGRAY);
			row.addView(thumbnail, new LinearLayout.LayoutParams((int) (96 * density), (int) (54 * density)));
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.setPadding(pad, 0, 0, 0);
			name = new TextView(context);
			name.setTextSize(18);
			status = new TextView(context);
			battery = new TextView(context);
			texts.addView(name);
			texts.addView(status);
			texts.addView(battery);
			// Width 0 with weight 1 lets the text column take all the width left beside the
			// thumbnail.
			row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			return row;
		}
	}
}
