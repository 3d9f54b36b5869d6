/*
 * Shows one promotion card on the board: a title, detail text, an image and a price sticker that
 * can be hidden, all inflated from one layout and added as this view's child. The text and the
 * sticker are first set from XML attributes. They are later replaced by a Promotion that
 * setPromotion applies, either directly or after setURL fetches it as JSON through Ion. Once a
 * promotion is set, a tap either opens its link in the main activity or loads its product details
 * off the UI thread and shows them on the board.
 */
package com.welvirix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvirix.R;
import com.welvirix.model.FullProduct;
import com.welvirix.model.Promotion;
import com.welvirix.tablet.activity.MainActivity3;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class BoardItemView extends BoardWidget{
	
	
	private String title;
	private String detail;
	private ImageView image;
	private boolean priceShown = false;
	private View cardFront;
	private TextView titleTextView, detailTextView;
	private ImageView button;
	private View priceSticker;
	private String url;
	/**
	 * Read on every tap by linkClickListener; it is null until setPromotion runs.
	 */
	private Promotion promotion;
	
	
	
	

	


	public BoardItemView(Context context) {
		super(context);
		mContext = context;
		init(null, 0);
	}

	public BoardItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs, 0);
	}

	public BoardItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs, defStyle);
	}

	/**
	 * Child views are looked up before the attributes are applied because the setText and
	 * setVisibility calls below go through those fields.
	 */
	private void init(AttributeSet attrs, int defStyle) {

		 LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
        	      (Context.LAYOUT_INFLATER_SERVICE);
		 
		 if(inflater!=null){
    	        view = inflater.inflate(R.layout.board_item, null);
    	        titleTextView = (TextView) view.findViewById(R.id.title);
    	        detailTextView = (TextView) view.findViewById(R.id.detail);
    	        button = (ImageView) view.findViewById(R.id.imageView1);
    	        image = (ImageView) view.findViewById(R.id.imageView2);
    	        
    	        priceSticker = view.findViewById(R.id.price_sticker);
		 }
		 
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.BoardItemView, defStyle, 0);

		title = a.getString(R.styleable.BoardItemView_title);
		detail = a.getString(R.styleable.BoardItemView_detail);
		// Defaults to CARD_SIZE_SMALL; BoardWidget reads it when measuring and when setting grid
		// spans.
		size = a.getInt(R.styleable.BoardItemView_size, CARD_SIZE_SMALL);
		priceShown = a
				.getBoolean(R.styleable.BoardItemView_priceShown, false);

		titleTextView.setText(title);
	    detailTextView.setText(detail);
        priceSticker.setVisibility(priceShown?VISIBLE:GONE);

		this.setFocusable(true);
		this.setClickable(true);

		

		addView(view);
		// The TypedArray is recycled only after its last read.
		a.recycle();
	
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String t) {
		title = t;
		titleTextView.setText(title);
		
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String d) {
		detail = d;
		detailTextView.setText(detail);
	}
	
	

	public int getSize() {
		return size;
	}

	/**
	 * Only the grid spans change here; the content is not rebuilt. The current params are edited
	 * in place and then pass through makeLayoutParams again in BoardWidget's setLayoutParams.
	 */
	public void setSize(int s) {
		size = s;
		try{
			setLayoutParams(makeLayoutParams(getLayoutParams()));
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setImageResource(int resource) {
		image.setImageResource(resource);
	}
	
	/**
	 * Needs a finished layout, because Bitmap.createBitmap rejects a width or height of zero.
	 */
	public Bitmap createViewBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(this
                        .getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);        
        this.draw(canvas);
        return bitmap;
    }



	public boolean isPriceShown() {
		return priceShown;
	}

	public void setPriceShown(boolean priceShown) {
		this.priceShown = priceShown;
		priceSticker.setVisibility(priceShown?VISIBLE:GONE);
	}
	
	private OnClickListener linkClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A link is opened only when there is no product; a product takes priority over a
			// link.
			if(promotion.Product==null && promotion.Link!=null)
				MainActivity3.mInstance.loadWeb(promotion.Link);
			else if(promotion.Product!=null) {
				// Product details are fetched on a worker thread. The board is updated back on the
				// UI thread through this view's post, which holds the update while the view is
				// detached and runs it when the view is attached again.
				new Thread(new Runnable() {
					public void run() {
						final FullProduct p = MainActivity3.basketService.getProductDetails(promotion.Product);					
						BoardItemView.this.post(new Runnable() {
							public void run() {
								MainActivity3.board.setProduct(p);
								MainActivity3.board.scrollToProduct();
							}
						});}
			    }).start();
			}
		}
	};

	/**
	 * Applies the promotion's text, starts an Ion image load and makes the card respond to taps.
	 * An exception at any step, such as from a null promotion, is printed, and the steps before it
	 * stay applied.
	 */
	public void setPromotion(Promotion promotion) {
		try {
			this.promotion = promotion;

			setTitle(promotion.Title);
			setDetail(promotion.Content);
			Ion.with(image).load(promotion.Image);
			setOnClickListener(linkClickListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}	
	
	public void setURL(String url) {
		this.url = url;	
		getPromotion(url);
	}
	
	/**
	 * Ion parses the response as a Promotion and logs the request verbosely under PROMO WIDGET. On
	 * error the exception is printed, but setPromotion still runs with the callback's promo
	 * argument, and setPromotion catches any exception that follows.
	 */
	public void getPromotion(String url) {
		Ion.with(mContext)
				.load(url)
		.setLogging("PROMO WIDGET", Log.VERBOSE)
		.as(Promotion.class)
		.setCallback(new FutureCallback<Promotion>() {
					@Override 
					public void onCompleted(Exception e, Promotion promo) {
						if(e!=null)
							e.printStackTrace();
						Gson gson = new Gson();
			            
			            setPromotion(promo);
					}

				});
	}
}
