/*
 * Rebuilds its three child rows from the adapter each time the current item changes, instead of
 * scrolling views. setCurrentItem normalises the index, wrapping it when cyclic and clamping it
 * otherwise, and then calls buildItems. buildItems asks the adapter for the item at each of the
 * three positions, or for its empty item beyond the ends. Touch moves turn whole item heights of
 * drag into setCurrentItem calls.
 */
package hsl.p2pipcam.component.mywheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import hsl.p2pipcam.component.mywheelview.adapter.WheelViewAdapter;

/**
 * A small wheel: it shows the adapter's view of the current item in the middle, with the items
 * above and below it dimmed. A vertical drag moves the current item by one per item height
 * (dragging down goes back). A cyclic wheel wraps around at both ends; otherwise the ends show
 * the adapter's empty item.
 */
public class WheelView extends LinearLayout {
	// Items shown: the current one and one neighbour on each side.
	private static final int VISIBLE_ITEMS = 3;
	private WheelViewAdapter viewAdapter;
	private boolean isCyclic;
	private int currentItem;
	/**
	 * Views handed out by the adapter, passed back as cachedView so it can refill them.
	 * setViewAdapter clears them so a different adapter never receives them.
	 */
	private View[] itemViews = new View[VISIBLE_ITEMS];
	private float lastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		itemViews = new View[VISIBLE_ITEMS];
		setCurrentItem(currentItem);
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		buildItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (count > 0) {
			if (isCyclic) {
				// The double modulo handles negatives: with 5 items, -1 gives ((-1 % 5) + 5) % 5 =
				// 4, and 7 gives 2. With no items the index is kept as given.
				index = ((index % count) + count) % count;
			} else {
				index = Math.max(0, Math.min(index, count - 1));
			}
		}
		currentItem = index;
		buildItems();
	}

	private void buildItems() {
		removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		int count = viewAdapter.getItemsCount();
		for (int i = 0; i < VISIBLE_ITEMS; i++) {
			// Offsets are -1, 0 and +1 around the current item. At item 0 of a non-cyclic wheel
			// the top row gets index -1 and so shows the empty item.
			int index = currentItem + i - VISIBLE_ITEMS / 2;
			if (isCyclic && count > 0) {
				index = ((index % count) + count) % count;
			}
			View view;
			if (index >= 0 && index < count) {
				view = viewAdapter.getItem(index, itemViews[i], this);
			} else {
				view = viewAdapter.getEmptyItem(itemViews[i], this);
			}
			view.setAlpha(i == VISIBLE_ITEMS / 2 ? 1f : 0.4f);
			itemViews[i] = view;
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			// Keeps a scrolling parent from taking over the drag until the finger lifts.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			// The row height is taken from the first child and is at least 1, so the division
			// below can never be by zero before layout.
			int itemHeight = Math.max(1, getChildCount() > 0 ? getChildAt(0).getHeight() : getHeight() / VISIBLE_ITEMS);
			float dy = event.getY() - lastY;
			if (Math.abs(dy) >= itemHeight) {
				// The cast truncates toward zero. A drag of 100 px with 40 px rows gives 2 steps:
				// lastY moves on 80 px and the remaining 20 px count toward the next step. A drag
				// of -100 px gives -2 and moves two items forward.
				int steps = (int) (dy / itemHeight);
				lastY += steps * itemHeight;
				setCurrentItem(currentItem - steps);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
