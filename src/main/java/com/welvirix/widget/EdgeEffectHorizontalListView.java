package com.welvirix.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Horizontally scrolling row of an adapter's views. Every row is built at once into one
 * LinearLayout, so it suits short lists. The rows are rebuilt, reusing the old views, whenever
 * the adapter notifies a change. Children must not be added in a layout: the row holder is the
 * only child.
 */
public class EdgeEffectHorizontalListView extends HorizontalScrollView {

    private LinearLayout rows;
    private ListAdapter adapter;
    /**
     * Background resource for every row; 0 leaves the rows' own backgrounds.
     */
    private int selector = 0;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRows();
        }

        @Override
        public void onInvalidated() {
            fillRows();
        }
    };

    public EdgeEffectHorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EdgeEffectHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EdgeEffectHorizontalListView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.HORIZONTAL);
        addView(rows, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Replaces the adapter; the old one is no longer followed.
     */
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        fillRows();
    }

    /**
     * Sets resId as the background of each row, now and after every rebuild.
     */
    public void setSelector(int resId) {
        selector = resId;
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).setBackgroundResource(resId);
        }
    }

    /**
     * The view at each position is offered to the adapter for reuse; rows past the adapter's
     * count are removed.
     */
    private void fillRows() {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < rows.getChildCount() ? rows.getChildAt(i) : null;
            View row = adapter.getView(i, old, rows);
            if (row != old) {
                if (old != null) {
                    rows.removeViewAt(i);
                }
                rows.addView(row, i);
            }
            if (selector != 0) {
                row.setBackgroundResource(selector);
            }
        }
        while (rows.getChildCount() > count) {
            rows.removeViewAt(count);
        }
    }
}
