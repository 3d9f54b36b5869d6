/*
 * Shows basket-candidate products as rows, each with a quantity stepper and an add button. Each
 * stepper is held between the product's MinQuantity and MaxQuantity. A row's views and click
 * listeners are built once per inflated view. Each bind writes the row's position into its
 * ViewHolder, so the listeners always act on the product currently shown. Tapping add shows a
 * blocking dialog and calls the basket service on a new thread. It then broadcasts
 * "basket-update", logs an analytics event, and posts back through the handler to dismiss the
 * dialog and toast the service's message.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welvirix.R;
import com.welvirix.model.Basket;
import com.welvirix.model.FullProduct;
import com.welvirix.model.Startup;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.widget.CraftProjectsView;
import com.welvirix.widget.ExpandableTextView;
import com.koushikdutta.ion.Ion;

import java.util.Collection;
import java.util.List;

public class MiniBasketAdapter extends BaseAdapter {
	private static final String LOGTAG = MiniBasketAdapter.class.getSimpleName();
	private Context context;
	public List<FullProduct> list;
	/**
	 * Created in the constructor, so it posts to the constructing thread's looper; the adapter
	 * must be built on the UI thread for the dialog and toast work posted later.
	 */
	private Handler handler;
	public MiniBasketAdapter(Context context, List<FullProduct> list) {
		this.context = context;
		this.list = list;
		handler = new Handler();
	}
	/**
	 * parentView is not stored, so this behaves exactly like the two-argument constructor.
	 */
	public MiniBasketAdapter(Context context, List<FullProduct> list, CraftProjectsView parentView) {
		this.context = context;
		this.list = list;
		this.handler = new Handler();
	}
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return list != null ? list.size() : 0;
	}

	@Override
	public FullProduct getItem(int position) {
		// Returns null at or past the end of the list, and when the list is null.
		return list != null && position < list.size() ? list.get(position) : null;
	}

	/**
	 * Neither clear nor addAll calls notifyDataSetChanged, so the caller must notify after
	 * changing the list; both do nothing when the list is null.
	 */
	public void clear() {
		if (list!=null)
			list.clear();
	}

	public void addAll(Collection<? extends FullProduct> list) {
		if (this.list!=null)
			this.list.addAll(list);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	/**
	 * currentQuantity starts at -1 and is raised to the product's MinQuantity when the row is
	 * first built, and set to it again when the row is bound to another product. position is
	 * rewritten on every bind.
	 */
	public static class ViewHolder {
		public ImageView imageThumb;
		public ExpandableTextView title;
		public TextView itemcode;
		public TextView price;
		public TextView addToBasket;
		public TextView quantity;
		public ImageView rightButton;
		public ImageView leftButton;
		public int currentQuantity = -1;
		public int position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only a newly inflated row gets views looked up and listeners attached; recycled rows
		// reuse the holder stored in the tag.
		final ViewHolder holder;
		if(convertView == null) {
	        convertView = LayoutInflater.from(context).inflate(R.layout.list_item_mini_basket, parent, false);
	        holder = new ViewHolder();
			holder.addToBasket = (TextView) convertView.findViewById(R.id.mini_basket_add);
			holder.quantity = (TextView) convertView.findViewById(R.id.mini_basket_count);
			holder.rightButton = (ImageView) convertView.findViewById(R.id.mini_basket_plus);
			holder.leftButton = (ImageView) convertView.findViewById(R.id.mini_basket_minus);
			holder.title = (ExpandableTextView)convertView.findViewById(R.id.mini_basket_title);
			holder.price = (TextView)convertView.findViewById(R.id.mini_basket_price);
			holder.itemcode = (TextView)convertView.findViewById(R.id.mini_basket_itemcode);
			holder.imageThumb = (ImageView)convertView.findViewById(R.id.mini_basket_image);			
			holder.title.setParentAdapter(this);
			final ViewHolder holder1 = holder;
	        holder.rightButton.setOnClickListener(
	        	new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						// The displayed text is the working count: it is parsed, compared with the
						// shown product's MaxQuantity, and rewritten. With MaxQuantity 3, "2"
						// becomes "3", and a further tap only shows the max_item toast.
						if (Integer.parseInt(holder1.quantity.getText().toString()) < getItem(holder1.position).MaxQuantity ) {
							holder1.quantity.setText(Integer.toString(Integer.parseInt(holder1.quantity.getText().toString())+1));
							// currentQuantity mirrors the text so a later rebind of the same
							// product redisplays this count.
							holder1.currentQuantity=Integer.parseInt(holder1.quantity.getText().toString());
						} else {
							Toast.makeText(context, context.getString(R.string.max_item), Toast.LENGTH_SHORT).show();
						}
					}	        		
	        		
	        	}
	        );
	        holder.leftButton.setOnClickListener(
	        	new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stops silently at MinQuantity with no toast; with MinQuantity 1, "1"
						// stays "1".
						if (Integer.parseInt(holder1.quantity.getText().toString()) > getItem(holder1.position).MinQuantity) {
							holder1.quantity.setText(Integer.toString(Integer.parseInt(holder1.quantity.getText().toString())-1));
							holder1.currentQuantity=Integer.parseInt(holder1.quantity.getText().toString());
						}
					}
	        		
	        	}
	        );
	        
	        holder.addToBasket.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The indeterminate dialog is shown on the UI thread before the background
					// work starts and is dismissed only in the posted runnable below.
					final ProgressDialog dialog = ProgressDialog.show(context, "Adding to basket", "Please wait.",true);
					// The quantity is read on the UI thread before the thread starts, so taps made
					// while the request runs do not change what is sent.
					final int quantity = Integer.parseInt(holder1.quantity.getText().toString());
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							// Runs off the UI thread; the product is looked up through
							// holder1.position at the moment the thread runs.
							Basket.AddToBasket.AddToBasketReceiveModel receive=MainActivity3.basketService.addToBasket(MiniBasketAdapter.this.getItem(holder1.position),quantity);
							// This fallback is kept only when the service returns null; otherwise
							// the reply's Message is shown.
							String message="We were unable to add the item. Please try again later.";
							if (receive!=null)
								message=receive.Message;
							// The update broadcast is sent whether or not the add succeeded.
							Intent intent = new Intent("basket-update");
							LocalBroadcastManager.getInstance(MiniBasketAdapter.this.context).sendBroadcast(intent);
							// The analytics label is the product's IsisStyleCode.
							EasyTracker.getInstance(context).send(MapBuilder
								    .createEvent("UI Action",     // Event category (required)
								        "Add to basket",  // Event action (required)
								        MiniBasketAdapter.this.getItem(holder1.position).IsisStyleCode,   // Event label
								        null)            // Event value
								    .build()
								);
							final String toastMessage = message;
							// Dialog and toast calls are posted back to the handler's thread
							// instead of being made from this worker thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();
									Toast.makeText(MiniBasketAdapter.this.context, toastMessage, Toast.LENGTH_LONG).show();
								}
							});
							
						}
					}).start();
					
				}
			});
	        if (holder.currentQuantity<getItem(position).MinQuantity)
	        	holder.currentQuantity=getItem(position).MinQuantity;
	        convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		// A recycled row shown for another product starts again at that product's minimum.
		if (!holder.itemcode.getText().toString().equals(list.get(position).IsisStyleCode))
			holder.currentQuantity=getItem(position).MinQuantity;
		// The click listeners read this at click time to find their product.
		holder.position=position;
		holder.title.setText(list.get(position).Name,true);
		holder.price.setText(Startup.getInstance().currencySymbol+BasketAdapter.getPrice(list.get(position).PricingModel.Price));
		holder.itemcode.setText(list.get(position).IsisStyleCode);
		// The count comes from currentQuantity, so a recycled row still showing the same item code
		// keeps its count.
		holder.quantity.setText(Integer.toString(holder.currentQuantity));
        // Images must have at least one entry; get(0) on an empty list throws.
        Ion.with(holder.imageThumb)
        // load the url
        .load(list.get(position).Images.get(0));        
		return convertView;
	}
}
