// Stand-in for com.hb.views.PinnedSectionListView from the "pinned-section-listview" library (not
// served by any registry): a ListView that keeps the header row of the current section pinned at
// its top, pushed up by the next header as it scrolls in.
package com.hb.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedSectionListView extends ListView {

    /** An adapter whose rows of some view types are section headers to pin. */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            clearPinned();
        }

        @Override
        public void onInvalidated() {
            clearPinned();
        }
    };

    private ListAdapter observedAdapter;
    private View pinnedView;
    private int pinnedPosition = -1;
    private int pinnedOffset;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        clearPinned();
        super.setAdapter(adapter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clearPinned();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The pinned header is only drawn over the list here, with no shadow under it, and taps on
        // it reach the row beneath; the library's view can draw a shadow below the pinned header
        // and routes touches on that header to the header itself.
        super.dispatchDraw(canvas);
        updatePinned();
        if (pinnedView != null) {
            int save = canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight());
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            pinnedView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    private void clearPinned() {
        pinnedView = null;
        pinnedPosition = -1;
        pinnedOffset = 0;
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        int viewType = adapter.getItemViewType(position);
        return viewType >= 0 && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(viewType);
    }

    /** Finds the header of the first visible row's section and measures it for drawing on top. */
    private void updatePinned() {
        ListAdapter adapter = getAdapter();
        int first = getFirstVisiblePosition();
        if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0 || first >= adapter.getCount()) {
            clearPinned();
            return;
        }
        int section = first;
        while (section >= 0 && !isPinned(adapter, section)) {
            section--;
        }
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            clearPinned();
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            View view = adapter.getView(section, null, this);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int heightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            pinnedView = view;
            pinnedPosition = section;
        }
        pinnedOffset = 0;
        int bottom = getPaddingTop() + pinnedView.getHeight();
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount() && isPinned(adapter, position)) {
                int nextTop = getChildAt(i).getTop();
                if (nextTop < bottom) {
                    pinnedOffset = nextTop - bottom;
                }
                break;
            }
        }
    }
}
