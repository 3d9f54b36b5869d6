/*
 * Shows a placeholder tile on a board grid. It inflates the empty-item layout and reads its size
 * from the BoardItemView attributes, falling back to the small card size. In edit mode it shows a
 * delete icon that removes the tile from its GridLayout parent. Each constructor stores the
 * context before calling init, because init needs mContext to get the inflater.
 */
package com.welvirix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.welvirix.R;

public class EmptyBoardItemView extends BoardWidget  {

	/**
	 * Delete icon from the inflated layout; setMode makes it visible only in edit mode.
	 */
	ImageView deleteButton;
	
	public EmptyBoardItemView(Context context) {
		super(context);
		mContext = context;
		init(null, 0);
	}
	public EmptyBoardItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs, 0);
	}

	public EmptyBoardItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs, defStyle);
	}

	
	private void init(AttributeSet attrs, int defStyle) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		if( inflater != null ) {
			// Inflated without a parent; addView below attaches it to this widget.
			view = inflater.inflate(R.layout.empty_board_item, null);
			
			deleteButton = (ImageView) view.findViewById(R.id.imageView1);

		}
		

		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.BoardItemView, defStyle, 0);

		size = a.getInt(R.styleable.BoardItemView_size, CARD_SIZE_SMALL);
		
		
		setFocusable(true);
		setClickable(true);
		addView(view);
		
		deleteButton.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
						// The cast expects the tile to sit directly in a GridLayout; any other
						// parent, or none, throws here and the tile stays where it is.
						GridLayout gl = (GridLayout) getParent();
						gl.removeView(EmptyBoardItemView.this);
						// After removal the grid is redrawn and laid out again, so the remaining
						// cells close the gap.
						gl.invalidate();
						gl.refreshDrawableState();
						gl.requestLayout();
				} catch( Exception e) {
					e.printStackTrace();
				}
			}

		});
		
		a.recycle();
	}

	@Override
	public void setMode(int mode) {
		super.setMode(mode);
		if( this.mode == MODE_EDIT ) {
			deleteButton.setVisibility(View.VISIBLE);
			
		}
		else {
			// Leaving edit mode also clears any background colour to transparent.
			setBackgroundColor(Color.TRANSPARENT);
			deleteButton.setVisibility(View.GONE);
		}
	}

	
	
	
}
