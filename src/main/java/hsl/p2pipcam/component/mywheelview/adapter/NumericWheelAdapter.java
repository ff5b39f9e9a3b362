/*
 * Supplies a WheelView with numeric TextView rows and reuses the view passed back when it is a
 * TextView. Each row is restyled on every call, so a changed colour or size shows the next time
 * the wheel rebuilds.
 */
package hsl.p2pipcam.component.mywheelview.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel items for the whole numbers minValue..maxValue: item i shows minValue + i followed by the
 * label, as a centred TextView.
 */
public class NumericWheelAdapter implements WheelViewAdapter {
	private Context context;
	private int minValue;
	private int maxValue;
	private String label = "";
	private int textColor = Color.BLACK;
	private int textSize = 18;
	/**
	 * Keeps the observers registered through the WheelViewAdapter interface.
	 */
	private DataSetObservable observable = new DataSetObservable();

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	// an ARGB value, not a resource id
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	// in sp
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		TextView view = getTextView(cachedView);
		view.setText((minValue + index) + label);
		return view;
	}

	@Override
	public int getItemsCount() {
		// Both ends count: 0..23 gives 24 items, and item 5 shows "5" followed by the label.
		return maxValue - minValue + 1;
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		TextView view = getTextView(cachedView);
		view.setText("");
		return view;
	}

	private TextView getTextView(View cachedView) {
		// Any other kind of cached view is ignored and a new TextView is made.
		TextView view = cachedView instanceof TextView ? (TextView) cachedView : new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(textColor);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}
