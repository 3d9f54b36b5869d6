/*
 * Shows a board card that flips between front and back faces and holds a title and a grid of
 * products. Clicking a grid item scrolls the main board to its product area and hands it the
 * tapped Product. init inflates the layout, keeps the title view, grid and both faces, reads
 * title, detail, size (tower by default) and priceShown from the BoardItemView attributes, then
 * attaches the inflated view. setSize stores the size and rebuilds the layout params with the base
 * class's makeLayoutParams. flipView picks the flip direction from the front face's alpha.
 */
package com.welvirix.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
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
import com.welvirix.tablet.activity.MainActivity3;

public class FeaturedProductView extends BoardWidget {

	/**
	 * Shown in titleTextView; detail, by contrast, is only stored and returned.
	 */
	private String title;
	private String detail;
	private boolean priceShown = false;
	
	private TextView titleTextView;
	
	private GridView productGrid;
	
	private View cardFront;
	private View cardBack;

	public FeaturedProductView(Context context) {
		super(context);
		mContext = context;
		init(null, 0);
	}
	public FeaturedProductView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs, 0);
	}

	public FeaturedProductView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		if( inflater != null ) {
			view = inflater.inflate(R.layout.featured_product_item, null);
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

		// If the title attribute is absent, getString returns null and the title view shows no
		// text.
		titleTextView.setText(title);

		setFocusable(true);
		setClickable(true);
		addView(view);
		a.recycle();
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
	 * The adapter must hold Product items, because the click handler casts each item to Product.
	 */
	public void setAdapter(final BaseAdapter adapter) {
		productGrid.setAdapter(adapter);
		productGrid.setSelector(R.drawable.list_selector);
		productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both calls go through the static MainActivity3.board, so that board must exist
				// before an item is clicked; the scroll is issued before the product is set.
				MainActivity3.board.scrollToProduct();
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
		// If there are no layout params yet or makeLayoutParams throws, the exception is printed
		// and the new size is still kept.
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
	@Override
	public void flipView(boolean back) {
		super.flipView(back);

		// A fully opaque front means the front is showing, so it turns out to the left while the
		// back turns in; any partial alpha, such as mid-animation, takes the other branch.
		if( cardFront.getAlpha() == 1f ) {
			Animator frontAnimator = AnimatorInflater.loadAnimator(mContext, R.animator.card_flip_left_out);
			Animator backAnimator = AnimatorInflater.loadAnimator(mContext, R.animator.card_flip_left_in);

			frontAnimator.setTarget(cardFront);
			backAnimator.setTarget(cardBack);
			
			
			
			frontAnimator.start();
			backAnimator.start();
		}
		else {
			// Reverse flip: the front turns back in from the right while the back turns out.
			Animator frontAnimator = AnimatorInflater.loadAnimator(mContext, R.animator.card_flip_right_in);
			Animator backAnimator = AnimatorInflater.loadAnimator(mContext, R.animator.card_flip_right_out);

			frontAnimator.setTarget(cardFront);
			backAnimator.setTarget(cardBack);
			
			frontAnimator.start();
			backAnimator.start();
		}
		
	}
	
}
