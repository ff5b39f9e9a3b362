/*
 * Adds a pull-down header to a ListView and runs a four-state machine (DONE, PULL, RELEASE,
 * REFRESHING) from the list's own touch events. showState is the one place that changes the state
 * and the status text. For DONE and REFRESHING it also sets the header's top padding, which is how
 * the header is hidden or shown. onTouchEvent drives the state while the list is at its top, then
 * passes every event on to ListView, so normal scrolling still works. The caller must call
 * onRefreshComplete after its refresh ends, because nothing else leaves REFRESHING.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull header above its first row. The header is hidden until the list, scrolled
 * to its top, is pulled down; released after a pull longer than the header, it shows "refreshing"
 * and calls onRefresh until onRefreshComplete hides it again. The header is not selectable, so a
 * click on it never reaches onItemClick.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;
	// The header follows the finger at half its speed.
	private static final int RATIO = 2;

	public interface OnRefreshListener {
		void onRefresh();

		void onListViewTouch();

		void onScrollStateChanged(AbsListView view, int scrollState);
	}

	private OnRefreshListener refreshListener;
	private LinearLayout headView;
	private TextView statusText;
	private TextView updatedText;
	private int headHeight;
	private int state = DONE;
	private boolean recording;
	private float startY;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		headView = new LinearLayout(context);
		headView.setOrientation(LinearLayout.VERTICAL);
		headView.setGravity(Gravity.CENTER);
		int pad = (int) (10 * density);
		statusText = new TextView(context);
		statusText.setGravity(Gravity.CENTER);
		statusText.setPadding(0, pad, 0, 0);
		updatedText = new TextView(context);
		updatedText.setGravity(Gravity.CENTER);
		updatedText.setPadding(0, 0, 0, pad);
		updatedText.setTextSize(12);
		headView.addView(statusText);
		headView.addView(updatedText);
		headView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measured with no limits before any layout, so headHeight is known in the constructor.
		// showState(DONE) relies on it to push the header fully above the list.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		showState(DONE);
		// The header becomes list position 0, so getFirstVisiblePosition() == 0 below means the
		// list is scrolled to its start.
		addHeaderView(headView, null, false);
		setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	public void setHeadUpdatedText(String text) {
		updatedText.setText(text);
	}

	public void onRefreshComplete() {
		showState(DONE);
	}

	private void showState(int newState) {
		state = newState;
		switch (newState) {
		case DONE:
			statusText.setText("Pull down to refresh");
			headView.setPadding(0, -headHeight, 0, 0);
			break;
		case PULL:
			statusText.setText("Pull down to refresh");
			break;
		case RELEASE:
			statusText.setText("Release to refresh");
			break;
		case REFRESHING:
			statusText.setText("Refreshing...");
			headView.setPadding(0, 0, 0, 0);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (refreshListener != null) {
				refreshListener.onListViewTouch();
			}
			// Only a press that starts with the list at its top records a start point. Otherwise
			// recording begins in ACTION_MOVE once the list has scrolled back to the top, from
			// where the finger is then.
			if (getFirstVisiblePosition() == 0) {
				recording = true;
				startY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!recording && getFirstVisiblePosition() == 0) {
				recording = true;
				startY = ev.getY();
			}
			if (recording && state != REFRESHING) {
				// Example: with headHeight 60 px, a drag of 100 px gives pulled 50, state PULL and
				// top padding -10, so 50 px of header show. A drag of 140 px gives 70 >= 60, state
				// RELEASE and padding +10.
				int pulled = (int) ((ev.getY() - startY) / RATIO);
				if (pulled > 0) {
					showState(pulled >= headHeight ? RELEASE : PULL);
					headView.setPadding(0, pulled - headHeight, 0, 0);
				} else if (state != DONE) {
					showState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Releasing in RELEASE starts the refresh. Releasing short of the header height drops
			// back to DONE without calling onRefresh.
			recording = false;
			if (state == RELEASE) {
				showState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL) {
				showState(DONE);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			recording = false;
			if (state == PULL || state == RELEASE) {
				showState(DONE);
			}
			break;
		}
		// Always passed on, so the list also scrolls and handles clicks for the same events.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (refreshListener != null) {
			refreshListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
