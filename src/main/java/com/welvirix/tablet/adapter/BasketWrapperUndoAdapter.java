/*
 * Presents one list that interleaves two sources: the rows of a wrapped BasketAdapter, and undo
 * rows that each sit at a fixed position in the combined list. The count is the sum of both.
 * getView looks up the requested position in the undo list. When nothing matches, it turns the
 * position into a base index by subtracting the undo rows above it and delegates to the base
 * adapter; getReversePositionOfBase maps the other way. Tapping an undo row's button sends the
 * stored product to the basket service's addToBasket on a worker thread, broadcasts
 * "basket-update" and sends an analytics event. It then removes the undo row on the handler's
 * thread and refreshes.
 */
package com.welvirix.tablet.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welvirix.R;
import com.welvirix.model.Basket;
import com.welvirix.model.FullProduct;
import com.welvirix.tablet.activity.MainActivity3;

import java.util.ArrayList;
import java.util.List;

public class BasketWrapperUndoAdapter extends BaseAdapter {

    private BasketAdapter baseAdapter;
    private Context context;
    private List<UndoItem> list;

    /**
     * Built with the no-argument constructor, so it posts to the looper of whichever thread
     * initialises this class. The undo completion code relies on that being the UI thread.
     */
    private static final Handler handler = new Handler();

    public static class ViewHolder {
        public TextView undoButton;
        public TextView productDetails;

    }

    public BasketWrapperUndoAdapter(Context context, List<UndoItem> list, BasketAdapter base) {
        super();
        this.context = context;
        this.list = list;
        this.baseAdapter = base;
        // Registers this wrapper with the base adapter, so base must be non-null when the
        // constructor runs.
        baseAdapter.setWrapperAdapter(this);
    }

    public BasketAdapter getBasketAdapter() {
        return baseAdapter;
    }

    @Override
    public int getCount() {
        // Undo rows plus base rows: with 2 undo rows and 5 basket items the list shows 7.
        int c = 0;
        if (list != null) {
            c += list.size();
        }
        if (baseAdapter != null) {
            c += baseAdapter.getCount();
        }
        return c;
    }

    @Override
    public Object getItem(int position) {
        try {
            throw new Exception("Do not use the getItem method in BasketWrapperUndoAdapter");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void clear() {
        if (list != null) {
            list.clear();
            notifyDataSetChanged();
        }
    }

    public void clearBase() {
        if (baseAdapter != null) {
            baseAdapter.clear();
            // Only the base adapter is notified here; clearAll notifies this wrapper after both
            // clears.
            baseAdapter.notifyDataSetChanged();
        }
    }

    public void clearAll() {
        clear();
        clearBase();
        notifyDataSetChanged();
    }

    public void add(UndoItem item) {
        if (list == null) {
            list = new ArrayList<UndoItem>();
        }
        list.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List<UndoItem> list) {
        if (this.list != null) {
            this.list.addAll(list);
        } else {
            // When no list exists yet, the caller's list becomes the backing list itself, so later
            // adds and removals change the caller's list too.
            this.list = list;
        }
        notifyDataSetChanged();
    }

    public void addAllBase(List<Basket.GetBasket.BasketItem> list) {
        if (baseAdapter != null) {
            baseAdapter.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the index within the undo list of the entry whose combined position equals position,
     * or -1 when the row belongs to the base adapter. The list must be non-null.
     */
    public int getUndoItem(int position) {
        int c = 0;
        for (c = 0; c < list.size(); c++) {
            if (list.get(c).position == position) {
                return c;
            }
        }
        return -1;
    }

    /**
     * Subtracts one for each undo row placed strictly above position. With undo rows at 1 and 3,
     * combined position 4 maps to base index 2 and position 2 maps to 1.
     */
    public int getPositionOfBase(int position) {
        int c = position;
        for (UndoItem undoItem : list) {
            if (undoItem.position < position) {
                c--;
            }
        }
        return c;
    }

    /**
     * Adds one for each undo row whose position is at or below the result, counting again until
     * the result stays the same. With undo rows at 1 and 3, base index 2 maps to 4.
     */
    public int getReversePositionOfBase(int position) {
        int c = position;
        int last;
        // Trace for base index 2 with undo rows at 1 and 3: a pass with last 2 gives 3, last 3
        // gives 4, last 4 gives 4 again, and the loop stops.
        do {
            last = c;
            c = position;
            for (UndoItem undoItem : list) {
                if (undoItem.position <= last) {
                    c++;
                }
            }
        } while (c != last);

        return c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // An undo row is drawn only when an entry's stored position equals this combined position
        // exactly.
        int undoIndex = getUndoItem(position);
        if (undoIndex == -1) { // normal position
            return baseAdapter.getView(getPositionOfBase(position), convertView, parent);
        } else {

            ViewHolder holder;
            final UndoItem item = list.get(undoIndex);

            // A recycled view that lacks a ViewHolder tag is replaced by a freshly inflated
            // list_item_undo row.
            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                // Undo version
                holder = new ViewHolder();

                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_undo, parent, false);

                holder.productDetails = (TextView) convertView.findViewById(R.id.undo_name);
                holder.undoButton = (TextView) convertView.findViewById(R.id.undo_button);
            }

            // The listener is reassigned on every bind, so the click acts on the item and
            // undoIndex captured by this call.
            holder.undoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The indeterminate dialog is shown on the UI thread before the blocking
                    // service call starts on the worker thread.
                    final ProgressDialog dialog = ProgressDialog.show(context, "Adding to basket", "Please wait.", true);

                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            // Runs on the worker thread; the response's Message becomes the toast
                            // text shown later.
                            Basket.AddToBasket.AddToBasketReceiveModel response = MainActivity3.basketService.addToBasket(item.IsisStyleCode,
                                    item.variants, item.quantity, false, "");

                            final String msg = response.Message;

                            Intent intent = new Intent("basket-update");
                            // Sending local broadcast
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                            EasyTracker easyTracker = EasyTracker.getInstance(context);

                            // MapBuilder.createEvent().build() returns a Map of event fields and values
                            // that are set and sent with the hit.
                            easyTracker.send(MapBuilder.createEvent("UI Action",     // Event category (required)
                                    "Add to basket",  // Event action (required)
                                    item.IsisStyleCode,   // Event label
                                    null)            // Event value
                            .build());

                            // Dismissing the dialog, showing the toast and changing the list all
                            // touch views or adapter data, so they are posted to the handler
                            // instead of running on this worker thread.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                    // Removes by the index captured when the row was bound, then
                                    // recounts and redraws the combined list.
                                    list.remove(undoIndex);
                                    notifyDataSetChanged();
                                }
                            });

                        }
                    }).start();

                }
            });

            // Quantity 2 and name "Scarf" display as "2x Scarf".
            holder.productDetails.setText(item.quantity + "x " + item.name);

            return convertView;
        }
    }

    /**
     * Holds what addToBasket needs to add the product again, plus the combined-list position where
     * its undo row appears.
     */
    public static class UndoItem {
        UndoItem() {

        }
        UndoItem(String isisStyleCode, String prodName, FullProduct.Variants variants, int quantity, int position) {
            this.IsisStyleCode = isisStyleCode;
            this.variants = variants;
            this.quantity = quantity;
            this.position = position;
            this.name = prodName;
        }

        public String IsisStyleCode;
        public FullProduct.Variants variants;
        public int quantity;
        public int position;
        public String name;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UndoItem)) {
                return false;
            }
            // Two items match only when both style codes are non-null and the positions are equal;
            // the codes' contents are not compared.
            if (IsisStyleCode == null || ((UndoItem) o).IsisStyleCode == null) {
                return false;
            }

            return position == ((UndoItem) o).position;
        }
    }
}
