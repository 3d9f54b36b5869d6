/*
 * A two-faced card for the board whose resize and settings buttons appear only in edit mode. Its
 * size picks the layout: board_reminder_item for CARD_SIZE_LARGE and board_reminder_item_wide for
 * any other size. For that reason setSize discards the child views, inflates again and rewires the
 * four button listeners each time. A settings tap in edit mode flips the card with animators, and
 * leaving edit mode flips it back if the back is showing. The code reads a front alpha of 1 as the
 * front showing and 0 as the back showing.
 */
package com.welvirix.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirix.R;

/**
 * Attributes come from the BoardItemView styleable, the same set the item card reads.
 */
public class BoardShowReminderView extends BoardWidget {
	
	
	protected String title; 
	protected String detail;
	protected ImageView image; 
	protected boolean priceShown = false;
	/**
	 * The two faces; flipView animates both and reads cardFront's alpha to pick the direction.
	 */
	View cardFront, cardBack;
	protected TextView titleTextView, detailTextView;
	protected ImageView button;
	protected ImageButton resizeA, resizeB;
	protected ImageView settingsA, settingsB;
	/**
	 * Written only by setImageResource and reapplied by setSize after it inflates new views; it is
	 * 0 until then.
	 */
	protected int imageResource;
	
	
	
	

	


	public BoardShowReminderView(Context context) {
		super(context);
		mContext = context;
		init(null, 0);
	}

	public BoardShowReminderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs, 0);
	}

	public BoardShowReminderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {

		 LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
        	      (Context.LAYOUT_INFLATER_SERVICE);
		 
		 // Load attributes
		 final TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.BoardItemView, defStyle, 0);

			title = a.getString(R.styleable.BoardItemView_title);
			detail = a.getString(R.styleable.BoardItemView_detail);
			// Read before inflating because the layout depends on it; the default SMALL selects
			// the wide layout.
			size = a.getInt(R.styleable.BoardItemView_size, CARD_SIZE_SMALL);
			priceShown = a
					.getBoolean(R.styleable.BoardItemView_priceShown, false);
		
		 if(inflater!=null){
			 
			 if(size==CARD_SIZE_LARGE)
				 view = inflater.inflate(R.layout.board_reminder_item, null);
			 else
				 view = inflater.inflate(R.layout.board_reminder_item_wide, null);				
    	        titleTextView = (TextView) view.findViewById(R.id.title);
    	        detailTextView = (TextView) view.findViewById(R.id.detail);
    	        button = (ImageView) view.findViewById(R.id.imageView1);
    	        image = (ImageView) view.findViewById(R.id.imageView2);
    	        
    	        resizeA = (ImageButton) view.findViewById(R.id.rzA);
    	        resizeB = (ImageButton) view.findViewById(R.id.rzB);
    	        settingsA = (ImageView) view.findViewById(R.id.settingsFront);
    	        settingsB = (ImageView) view.findViewById(R.id.settingsBack);
    	        
    	        //animations
    	        cardFront = view.findViewById(R.id.front);       
    	        cardBack = view.findViewById(R.id.back);

    	        
		 }
		 
		
	    titleTextView.setText(title);
	    detailTextView.setText(detail);

        // resizeA switches between SMALL and LARGE and leaves any other size as it is. setSize
        // replaces these very buttons, so setMode(mode) then reapplies edit visibility and arrow
        // icons to the new ones.
        resizeA.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(size == CARD_SIZE_SMALL) {
					setSize(CARD_SIZE_LARGE);
				} else if(size == CARD_SIZE_LARGE) {
					setSize(CARD_SIZE_SMALL);
				}
				setMode(mode);
			}
		});
        // resizeB switches between SMALL and TOWER; from LARGE the size stays the same, but
        // setMode still runs.
        resizeB.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(size == CARD_SIZE_SMALL) {
					setSize(CARD_SIZE_TOWER);
				} else if(size == CARD_SIZE_TOWER) {
					setSize(CARD_SIZE_SMALL);
				}
				setMode(mode);				
			}
		});
        // Flips only in edit mode, so in normal mode a tap does nothing. Any exception from the
        // animation is printed and swallowed.
        settingsA.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
				if(getMode()==MODE_EDIT) {
					flipView(true);
				}
				}
				catch(Exception e){e.printStackTrace();}
			}
		});
        // Follows the same rule as settingsA, so a tap on either button flips the card.
        settingsB.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
				if(getMode()==MODE_EDIT) {
					flipView(true);
				}
				}
				catch(Exception e){e.printStackTrace();}
			}
		});
        
		this.setFocusable(true);
		this.setClickable(true);

		

		addView(view);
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
	 * Removes the current child and reinflates, so every cached view field points at the new tree
	 * and references to the old views go stale. The measured size follows the new code because
	 * BoardWidget's onMeasure reads it, and adding and removing children requests a new layout;
	 * grid spans are not touched here. setMode is not called, so callers must call it to restore
	 * the edit controls.
	 */
	public void setSize(int s) {
		size = s;
		removeAllViews();
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
	      	      (Context.LAYOUT_INFLATER_SERVICE);		 
		 if(inflater!=null){
			 
			 if(size==CARD_SIZE_LARGE)
				 view = inflater.inflate(R.layout.board_reminder_item, null);
			 else
				 view = inflater.inflate(R.layout.board_reminder_item_wide, null);				
	    	        titleTextView = (TextView) view.findViewById(R.id.title);
	    	        detailTextView = (TextView) view.findViewById(R.id.detail);
	    	        button = (ImageView) view.findViewById(R.id.imageView1);
	    	        image = (ImageView) view.findViewById(R.id.imageView2);
	    	        
	    	        resizeA = (ImageButton) view.findViewById(R.id.rzA);
	    	        resizeB = (ImageButton) view.findViewById(R.id.rzB);
	    	        settingsA = (ImageView) view.findViewById(R.id.settingsFront);
	    	        settingsB = (ImageView) view.findViewById(R.id.settingsBack);
	    	        
	    	        //animations
	    	        cardFront = view.findViewById(R.id.front);       
	    	        cardBack = view.findViewById(R.id.back);
	    	        
			 }
		 

			
		    // Text and image are restored from the fields because the old views were discarded.
		    titleTextView.setText(title);
		    detailTextView.setText(detail);		
		    image.setImageResource(imageResource);
		    // The listeners set in init went with the old buttons and must be set again on the new
		    // ones.
		    resizeA.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(size == CARD_SIZE_SMALL) {
						setSize(CARD_SIZE_LARGE);
					} else if(size == CARD_SIZE_LARGE) {
						setSize(CARD_SIZE_SMALL);
					}
					setMode(mode);
				}
			});
	        resizeB.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(size == CARD_SIZE_SMALL) {
						setSize(CARD_SIZE_TOWER);
					} else if(size == CARD_SIZE_TOWER) {
						setSize(CARD_SIZE_SMALL);
					}
					setMode(mode);				
				}
			});	        
	        settingsA.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						if(getMode()==MODE_EDIT) {
							flipView(true);
						}
					}
					catch(Exception e){e.printStackTrace();}
				}
			});
	        settingsB.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						if(getMode()==MODE_EDIT) {
							flipView(true);
						}
					}
					catch(Exception e){e.printStackTrace();}
				}
			});	        
		addView(view);
	}
	

	public void setImageResource(int resource) {
		imageResource = resource;
		image.setImageResource(resource);
	}
	
	

	/**
	 * At a front alpha of exactly 1, the left-hand pair turns the front out and the back in. At
	 * any other value, the right-hand pair turns the front back in. Both animators of a pair start
	 * together. clockwise only reaches the base method, whose body is empty.
	 */
	public void flipView(boolean clockwise) {
		super.flipView(clockwise);
		
		if(cardFront.getAlpha()==1) {
            Animator flipOutL = AnimatorInflater.loadAnimator
            		(mContext, R.animator.card_flip_left_out);
            Animator flipInL = AnimatorInflater.loadAnimator
            		(mContext, R.animator.card_flip_left_in);

            flipOutL.setTarget(cardFront);
            flipInL.setTarget(cardBack);
            
            flipOutL.start();
            flipInL.start();						            
					
		} else {
            Animator flipInR = AnimatorInflater.loadAnimator
            		(mContext, R.animator.card_flip_right_in);
            Animator flipOutR = AnimatorInflater.loadAnimator
            		(mContext, R.animator.card_flip_right_out);

            flipInR.setTarget(cardFront);
            flipOutR.setTarget(cardBack);
            
            flipInR.start();
            flipOutR.start();						            

		}
	}
	
	public void setMode(int mode) {
		// The base call stores mode first, so the this.mode checks below see the new value.
		super.setMode(mode);		
		
		if(mode == MODE_EDIT) {	
			resizeA.setVisibility(VISIBLE);
			resizeB.setVisibility(VISIBLE);
			settingsA.setVisibility(VISIBLE);
			settingsB.setVisibility(VISIBLE);
		} else {
			resizeA.setVisibility(GONE);
			resizeB.setVisibility(GONE);
			settingsA.setVisibility(GONE);
			settingsB.setVisibility(GONE);
			
			// Leaving edit mode returns the card to its front face when the back was showing.
			if(cardFront.getAlpha()==0) {
				flipView(false);
			}
		}
		
		// In edit mode, SMALL keeps both resize buttons with right and down arrows, LARGE keeps
		// only resizeA with a left arrow, and TOWER keeps only resizeB with an up arrow, matching
		// the sizes each listener can reach. Any other size keeps both buttons visible with their
		// icons unchanged.
		if(size==CARD_SIZE_SMALL && this.mode==MODE_EDIT) {
			resizeA.setBackgroundResource(R.drawable.ic_widget_resize_arrow_right);
			resizeB.setBackgroundResource(R.drawable.ic_widget_resize_arrow_down);
			resizeA.setVisibility(VISIBLE);
			resizeB.setVisibility(VISIBLE);
		} else if(size==CARD_SIZE_LARGE && this.mode==MODE_EDIT) {
			resizeA.setBackgroundResource(R.drawable.ic_widget_resize_arrow_left);
			resizeB.setBackgroundResource(R.drawable.ic_widget_resize_arrow_down);
			resizeA.setVisibility(VISIBLE);
			resizeB.setVisibility(GONE);
		} else if(size==CARD_SIZE_TOWER && this.mode==MODE_EDIT) {
			resizeA.setBackgroundResource(R.drawable.ic_widget_resize_arrow_left);
			resizeB.setBackgroundResource(R.drawable.ic_widget_resize_arrow_up);
			resizeA.setVisibility(GONE);
			resizeB.setVisibility(VISIBLE);
		} 
		
	}
}
