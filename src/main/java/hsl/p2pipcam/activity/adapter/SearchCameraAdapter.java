/*
 * Turns each DeviceModel of the list into a three-line row of name, id and IP, built in code
 * rather than inflated. A row's TextViews are kept in a ViewHolder stored as the view's tag, so a
 * recycled row is refilled without creating or looking up its children again.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import hsl.p2pipcam.bean.DeviceModel;

import java.util.List;

/**
 * Rows of the LAN search result: name, id and IP of each device found. It shows the caller's list
 * itself.
 */
public class SearchCameraAdapter extends ArrayAdapter<DeviceModel> {
	public SearchCameraAdapter(Context context, List<DeviceModel> objects) {
		// Resource id 0 is never inflated, because getView is overridden and builds every row
		// itself.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceModel model = getItem(position);
		ViewHolder holder;
		// A null convertView means no row can be recycled, so a new row and holder are built and
		// tied together through the tag. A recycled row always carries the holder it was built
		// with.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = holder.build(getContext());
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(model.getDevName());
		holder.id.setText(model.getDevID());
		holder.ip.setText(model.getDevIP());
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView id;
		TextView ip;

		View build(Context context) {
			// This is 8 dp in pixels: at density 2.0 the padding is 16 px on each side, and the
			// cast drops any fraction.
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			name = new TextView(context);
			// The size is in scaled pixels; id and IP keep the default size, so the name stands
			// out.
			name.setTextSize(18);
			id = new TextView(context);
			ip = new TextView(context);
			row.addView(name);
			row.addView(id);
			row.addView(ip);
			return row;
		}
	}
}
