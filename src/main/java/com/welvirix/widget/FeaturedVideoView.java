/*
 * Shows a flip card with a title and a grid. While being constructed it fetches the featured
 * video-on-demand list from the URL held by Startup and fills the grid with a ScheduleVODAdapter.
 * init inflates the layout, reads title, detail, size (tower by default) and priceShown from the
 * BoardItemView attributes, attaches the view and then starts loadVideos. The network callback
 * sets the grid adapter only when there is no error and the status is 200; any other outcome
 * leaves the grid as it was. setAdapter can also put in a caller's adapter of Product items, and
 * tapping one hands it to the main board.
 */
package com.welvirix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.welvirix.R;
import com.welvirix.model.Product;
import com.welvirix.model.Startup;
import com.welvirix.model.VodProgrammes;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.adapter.ScheduleVODAdapter;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class FeaturedVideoView extends BoardWidget {

	private String title;
	private String detail;
	private boolean priceShown = false;
	
	private TextView titleTextView;
	
	private GridView productGrid;
	
	private View cardFront;
	private View cardBack;
	


	public FeaturedVideoView(Context context) {
		super(context);
		mContext = context;
		init(null, 0);
	}
	public FeaturedVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs, 0);
	}

	public FeaturedVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		if( inflater != null ) {
			// Uses the VOD variant of the featured layout, which must contain title, gridView,
			// front and back ids.
			view = inflater.inflate(R.layout.featured_vod_product_item, null);
			titleTextView = (TextView) view.findViewById(R.id.title);
			productGrid = (GridView) view.findViewById(R.id.gridView);
			cardFront = view.findViewById(R.id.front);
			cardBack = view.findViewById(R.id.back);

		}

		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.BoardItemView, defStyle, 0);

		title = a.getString(R.styleable.BoardItemView_title);
		detail = a.getString(R.styleable.BoardItemView_detail);
		size = a.getInt(R.styleable.BoardItemView_size,CARD_SIZE_TOWER);
		priceShown = a.getBoolean(R.styleable.BoardItemView_priceShown, false);

		titleTextView.setText(title);

		setFocusable(true);
		setClickable(true);
		addView(view);
		// The request is asynchronous, so init returns before the grid is filled.
		loadVideos();
		a.recycle();
	}
	
	
	public void loadVideos() {
		// Ion parses the response body into VodProgrammes; withResponse exposes the HTTP status
		// checked in the callback.
		Ion.with(mContext)
			.load(Startup.getInstance().featuredVod).as(VodProgrammes.class).withResponse().setCallback(new FutureCallback<Response<VodProgrammes>>() {

			@Override
			public void onCompleted(
					Exception e,
					Response<VodProgrammes> result) {
				if( e== null && result != null) {
					// Any status other than 200, including other 2xx codes, leaves the grid
					// unchanged.
					if( result.getHeaders().code() == 200 ) {
						productGrid.setAdapter(new ScheduleVODAdapter(mContext, R.layout.list_item_schedule_vod, result.getResult().vod));	
					}
				}
			}
		});
		
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		titleTextView.setText(this.title);
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	
	
	/**
	 * Whichever runs last, this method or the loadVideos callback, decides which adapter the grid
	 * shows.
	 */
	public void setAdapter(final BaseAdapter adapter) {
		productGrid.setAdapter(adapter);
		productGrid.setSelector(R.drawable.list_selector);
		productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MainActivity3.board.scrollToProduct();
				// The tapped item is cast to Product, so a caller's adapter must hold Product
				// items.
				Product p  = (Product) adapter.getItem(position);
				MainActivity3.board.setProduct(p);
				
			}
		});
		
	}
	
	
	@Override
	public int getSize() {
		return this.size;
	}

	@Override
	public void setSize(int size) {
		this.size = size;
		// A missing layout or a failure in makeLayoutParams is printed, and the stored size still
		// changes.
		try {
			setLayoutParams(makeLayoutParams(getLayoutParams()));
		} catch( Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
