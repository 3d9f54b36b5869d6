/*
 * Shows Product rows in a tall or wide layout, with thumbnail, price, item code and optional
 * rating. DATA is the displayed list. STORED is a copy in the original order. Both start as the
 * constructor's items minus every product whose stockstatus is 0. getLive rebuilds DATA from
 * STORED and moves the first product on air at the given time to the top. Because DATA starts as
 * the caller's list, the out-of-stock removal edits that list too.
 */
package com.welvirix.tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welvirix.R;
import com.welvirix.model.Product;
import com.welvirix.model.Startup;
import com.koushikdutta.ion.Ion;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProductAdapter extends BaseAdapter
{
    private static final String LOGTAG = ProductAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private List<Product> DATA;
    private List<Product> STORED;
    private Context context;
    /**
     * The mode picks the layout only when a row is inflated, and picks the subtitle format on
     * every bind.
     */
    private int mode=MODE_TALL;
    public static final int MODE_TALL=0;
    public static final int MODE_WIDE=1;
    public ProductAdapter(Context context, List<Product> items)
    {
        mInflater = LayoutInflater.from(context);
        DATA = items;
        // The copy is taken before filtering so that both lists share one order and length, which
        // filterOutOfStock relies on to remove the same index from each.
        STORED = new ArrayList<Product>(DATA);
        this.context = context;
        filterOutOfStock();
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount()
    {
    	return DATA != null ? DATA.size() : 0;
    }
    
    /**
     * Recycled rows keep the layout they were inflated with; only rows inflated after the change
     * use the new mode's layout.
     */
    public void setMode(int mode) {
    	this.mode = mode;
    	notifyDataSetChanged();
    }

    @Override
    public Product getItem(int i)
    {
        // Past the end, or with a null list, this returns null.
        return DATA != null && DATA.size() > i ? DATA.get(i) : null;
    }

    @Override
    public long getItemId(int i)
    {
        // The id is just the position, so it changes when getLive reorders DATA.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
        	if (mode==MODE_WIDE)
        		convertView = mInflater.inflate(R.layout.list_item_product, parent, false);
        	else
        		convertView = mInflater.inflate(R.layout.list_item_product_tall, parent, false);

            // set up the ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            viewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar1);
            viewHolder.id = (TextView) convertView.findViewById(R.id.id);

            // store the holder with the view.
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        Product prod = DATA.get(position);
        viewHolder.title.setText(prod.description);
        DecimalFormat df = new DecimalFormat("0.00");
        // Wide rows fill the product_price format string with symbol and price; tall rows just
        // join symbol and price.
        if (mode==MODE_WIDE)
        	viewHolder.subtitle.setText(String.format(context.getString(R.string.product_price), Startup.getInstance().currencySymbol, prod.price));
        else
        	viewHolder.subtitle.setText(Startup.getInstance().currencySymbol+prod.price);
        Ion.with(viewHolder.thumbnail).resize(100, 100).centerCrop().load(prod.imagethumbnail);
        viewHolder.id.setText(Integer.toString(prod.itemcode));
        // A rating of -1 hides the bar; any other value is shown on a 0–5 scale.
        if (prod.rating==-1)
        	viewHolder.ratingBar.setVisibility(View.GONE);
        else
        {
        	viewHolder.ratingBar.setMax(5);
        	viewHolder.ratingBar.setRating(prod.rating);
        	viewHolder.ratingBar.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
    /**
     * Resets DATA to the STORED order, then moves the first product on air at currTime to the top.
     * On air means start < currTime and either currTime < end or end == 0 (open-ended). With start
     * 100 and end 200, 150 counts but 100 and 200 do not. The reset is notified even when
     * nothing matches or the match is already first.
     */
    public void getLive(long currTime) {
		// Either list being null makes this a no-op, with no notify.
		if (DATA == null || STORED == null) return;
		// A fresh copy lets setLive reorder DATA without disturbing STORED's original order.
		DATA = new ArrayList<Product>(STORED);
		notifyDataSetChanged();
		Iterator<Product.AirTimes> it;
		for (int i=0; i<DATA.size(); i++) {
			it = DATA.get(i).airtimes.iterator();
			while(it.hasNext()) {
				Product.AirTimes item = it.next();
				if (currTime > item.startseconds && 
					(currTime < item.endseconds || item.endseconds == 0)){
					// The first matching product in list order wins; return ends the search at
					// once.
					setLive(i);
					return;
				}
			}
		}
    }

    /**
     * Moves the product at index to the front. In [A, B, C], index 2 gives [C, A, B], while index
     * 0 changes nothing and sends no second notify.
     */
    private void setLive(int index) {
    	if (index != 0) {
    		Product p = DATA.get(index);
    		DATA.remove(p);
    		DATA.add(0, p);
    		notifyDataSetChanged();
    	}
    }
    /**
     * Walks backwards so a removal never shifts an index still to be visited. In [A(0), B(1),
     * C(0)], C goes at i=2, B stays, and A goes at i=0.
     */
    private void filterOutOfStock() {
    	for (int i=getCount()-1; i>-1; i--)
    	{
    		if(getItem(i).stockstatus==0)
    		{
    			DATA.remove(i);
    			STORED.remove(i);
    		}
    		
    	}
    }
    
    /**
     * Caches a row's views once per inflation so binds skip findViewById.
     */
    static class ViewHolder {
        TextView title;
        TextView subtitle;
        TextView id;
        ImageView thumbnail;
        RatingBar ratingBar;
    }
}
