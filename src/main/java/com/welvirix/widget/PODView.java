/*
 * Shows one product on a small board card, bijou-sized by default. The card holds the product's
 * name, a price with two decimals and the app's currency symbol, and the first product image
 * loaded over the network. setOnClickListener is overridden to store the listener instead of
 * attaching it here. setProduct then puts a click handler on the inflated view that forwards to
 * the stored listener. A null product switches the card to a fixed message with the image hidden
 * and clicks off. The image is made visible only when a download succeeds.
 */
package com.welvirix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirix.R;
import com.welvirix.model.FullProduct;
import com.welvirix.model.Startup;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PODView extends BoardWidget {

	private TextView productPrice;

	private TextView productTitle;

	private ImageView productImage;

	private View cardFront;

	/**
	 * Stored by setOnClickListener and called from the inner view's handler, so it must be set
	 * before a shown product is tapped.
	 */
	private OnClickListener listener;
	
	public PODView(Context context) {
		super(context);
		mContext = context;
		init(null, 0);
	}

	public PODView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs, 0);
	}

	public PODView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		if( inflater != null ) {
			view = inflater.inflate(R.layout.pod_item, null);
		}

		productTitle = (TextView) view.findViewById(R.id.PODTitle);
		productPrice = (TextView) view.findViewById(R.id.PODPrice);
		productImage = (ImageView) view.findViewById(R.id.PODImage);
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.BoardItemView, defStyle, 0);
		size = a.getInt(R.styleable.BoardItemView_size, CARD_SIZE_BIJOU);


		setFocusable(true);
		setClickable(true);
		addView(view);

		
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public void setSize(int size) {
		this.size = size;
		try {
			setLayoutParams(makeLayoutParams(getLayoutParams()));
		} catch( Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}

	
	public void setProduct(FullProduct product) {
		// Looks up the three child views again from the same inflated view on every call.
		productTitle = (TextView) view.findViewById(R.id.PODTitle);
		productPrice = (TextView) view.findViewById(R.id.PODPrice);
		productImage = (ImageView) view.findViewById(R.id.PODImage);
		
		// A null product shows a fixed message with no price, hides the image and removes the click
		// handler, so taps do nothing.
		if( product == null ) {
			productTitle.setText("Unable to load Pick of the Day");
			productPrice.setText("");
			productImage.setVisibility(View.GONE);
			view.setOnClickListener(null);
		}
		else {
			productTitle.setText(product.Name);
			// The "0.00" pattern always gives two decimals: a price of 5 shows as "5.00" and 12.5
			// as "12.50".
			NumberFormat format = new DecimalFormat("0.00");
			// The product_price format gets the currency symbol first and the formatted number
			// second; with no pricing model the price is blank.
			if (product.PricingModel != null)
				productPrice.setText(String.format(mContext.getString(R.string.product_price), Startup.getInstance().currencySymbol, format.format(product.PricingModel.Price)));
			else
				productPrice.setText("");
			
			// The listener field is read at tap time, so a listener set after setProduct is still
			// used.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.onClick(v);	
				}
			});
			
			// Loads only the first image URL, prefixed with "http:", so stored URLs are expected
			// to start with "//".
			if( product.Images != null && !product.Images.isEmpty() ) {
				Ion.getDefault(mContext).build(mContext).load("http:" + product.Images.get(0)).asBitmap().setCallback(new FutureCallback<Bitmap>() {

					@Override
					public void onCompleted(Exception e, Bitmap result) {
						if( e == null && result != null) {
							productImage.setImageBitmap(result);
							productImage.setVisibility(View.VISIBLE);
						}
						else {
							// On failure the old bitmap is cleared, but the image's visibility is
							// left unchanged.
							productImage.setImageBitmap(null);
						}
						
					}
				});
			}

		}
	}

}
