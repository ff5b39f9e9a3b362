package hsl.p2pipcam.component.mywheelview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies item views to the wheel. getItem and getEmptyItem may receive a null cachedView and
 * must then create a new view; a non-null one may be reused. Registered observers are told when
 * the item data changes.
 */
public interface WheelViewAdapter {


    /**
     * Возвращает вью элемента.
     * @param index индекс элемента
     * @param cachedView закэшированное вью, можно проверить сперва на null
     * @param parent  вью-родитель
     * @return View вью, для элемента под номером index
     */
    public View getItem(int index, View cachedView, ViewGroup parent);

    /**
     * Возвращает общее количество элементов, доступных для колеса.
     * @return количество элементов
     */
    public int getItemsCount();
    
    /**
     * Returns view that should be the empty item of the wheel.
     * 
     * @param cachedView - the old view or null; the old can be reused
     *        if it is not null
     * @param parent - the parent view that is used for the layout params
     * @return empty item view
     */
    public View getEmptyItem(View cachedView, ViewGroup parent);

    /**
     * Register an observer that is called when changes happen to the data used by the adapter.
     * @param observer the object that gets notified when the data set changes.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this adapter via
     * {@link #registerDataSetObserver}.
     * @param observer the object to unregister.
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
