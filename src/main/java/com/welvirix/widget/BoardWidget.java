/*
 * Base for board cards: it holds a size code and an edit mode and turns the size into grid spans
 * and exact pixel dimensions. makeLayoutParams writes the row and column spans for the size, and
 * the setLayoutParams override runs it on every params object the view receives. When the card
 * sits in a GridLayout, onMeasure ignores the parent's specs. It derives a base unit from the
 * default display's height and two dimension resources, then sizes each card as multiples of that
 * unit. Subclasses assign mContext and view and override setSize, setMode and flipView to rebuild
 * or animate their content.
 */
package com.welvirix.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

import com.welvirix.R;

public abstract class BoardWidget extends RelativeLayout {
	
	/**
	 * Size codes kept in size. Any value outside 0 to 6 is measured and spanned like
	 * CARD_SIZE_SMALL, which itself falls through to the default branches.
	 */
	public static final int CARD_SIZE_LARGE = 0;
	public static final int CARD_SIZE_SMALL = 1;
	public static final int CARD_SIZE_TOWER = 2;
	public static final int CARD_SIZE_FULL = 3;	
	public static final int CARD_SIZE_LARGE_SQUARE = 4;	
	public static final int CARD_SIZE_BIJOU = 5;
	public static final int CARD_SIZE_FULL_FOUR = 6;
	public static final int MODE_NORMAL = 0;
	public static final int MODE_EDIT = 1;
	
	/**
	 * Not set by these constructors; each subclass assigns it after super returns, and onMeasure
	 * needs it before the first measure pass.
	 */
	protected Context mContext;
	protected View view;
	protected int position, size = CARD_SIZE_SMALL;
	protected int rowSpan, columnSpan;
	protected int mode = MODE_NORMAL;

	public BoardWidget(Context context) {
		super(context);
	}
	
	public BoardWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BoardWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Reused across measure passes; display.getSize overwrites it each time.
	 */
	Point displaySize = new Point();
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		
		// For GridLayout params the card size comes from the full display size, not from the room
		// the parent offers; under any other params, measuring is left to RelativeLayout.
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();															
		display.getSize(displaySize);   
		int h = displaySize.y;
		int w = displaySize.x;
		
		float vM = mContext.getResources().getDimension(R.dimen.activity_vertical_margin);
		float hM = mContext.getResources().getDimension(R.dimen.height_modifier);

		
		// The unit is u = (h - vM)/2 - hM. With h = 1200, vM = 16 and hM = 20, u = 572, giving:
		// SMALL and the default 572x572, LARGE 1144x572, BIJOU 572x286, TOWER 572 wide by 858
		// high, FULL 1716x1144, FULL_FOUR 2288x1144 and LARGE_SQUARE 1144x1144.
		if(getLayoutParams() instanceof GridLayout.LayoutParams) {
            
			if(size==CARD_SIZE_BIJOU) {
            	int height = (int) (((h-vM)/2f-hM)*0.5);
            	int width = height*2;
				// Each branch sets the measured size and also swaps in EXACTLY specs, because
				// super.onMeasure below measures again and its result is the one kept. The exact
				// specs make it reach the same size and lay the children out to fit.
				setMeasuredDimension(width, height);	
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
				Log.i("Bijou Card Size", size+" ::: "+ width +" x "+height);
            } else if(size==CARD_SIZE_LARGE) {
            	int height = (int) ((h-vM)/2f-hM);
            	int width = height*2;
				setMeasuredDimension(width, height);
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else if(size==CARD_SIZE_TOWER) {
            	int height = (int) (((h-vM)/2f-hM)*1.5);
            	int width = (int) (height/1.5);
				setMeasuredDimension(width, height);
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
				Log.i("Card Tower Size", size+" ::: "+ width +" x "+height);
            } else if(size==CARD_SIZE_FULL) {
            	// The unit is truncated before doubling, so the height is even and height/2
            	// returns the unit exactly.
            	int height = (((int)((h-vM)/2f-hM))*2);
            	int width = ((height/2))*3;
				setMeasuredDimension(width, height);
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else if(size==CARD_SIZE_FULL_FOUR) {
            	int height = (((int)((h-vM)/2f-hM))*2);
            	int width = ((height/2))*4;
				setMeasuredDimension(width, height);
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else if(size==CARD_SIZE_LARGE_SQUARE) {
            	int height = (((int)((h-vM)/2f-hM))*2);
            	int width = ((height/2))*2;
				setMeasuredDimension(width, height);
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
			else {
            	int height = (int) ((h-vM)/2f-hM);
				setMeasuredDimension(height, height);
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }    
		}		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Edits and returns the same object. GridLayout params get rows by columns: LARGE 2x2, BIJOU
	 * 1x1, LARGE_SQUARE 4x2, TOWER 3x1, FULL and FULL_FOUR 4x3, and anything else 1x1, each at an
	 * UNDEFINED position so the grid places the card. RelativeLayout params get MATCH_PARENT width
	 * for BIJOU, TOWER, FULL and FULL_FOUR. Other params types and null pass through unchanged.
	 */
	protected ViewGroup.LayoutParams makeLayoutParams(ViewGroup.LayoutParams lp) {
		if(size==CARD_SIZE_LARGE) {
        	try{
            	if(lp instanceof GridLayout.LayoutParams) {
            		((GridLayout.LayoutParams)lp).rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 2);
    				((GridLayout.LayoutParams)lp).columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2);
            	}
        	} catch(Exception e) {e.printStackTrace();}
        } else if(size==CARD_SIZE_BIJOU) {
        	try{
	        	if(lp instanceof GridLayout.LayoutParams) {
	        		((GridLayout.LayoutParams)lp).rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
					((GridLayout.LayoutParams)lp).columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
	        	} else if(lp instanceof RelativeLayout.LayoutParams) {
	        		((RelativeLayout.LayoutParams)lp).width=ViewGroup.LayoutParams.MATCH_PARENT;
	        		
	        	}
        	} catch(Exception e) {e.printStackTrace();}
        } else if(size==CARD_SIZE_LARGE_SQUARE) {
        	try{
	        	if(lp instanceof GridLayout.LayoutParams) {
	        		((GridLayout.LayoutParams)lp).rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 4);
					((GridLayout.LayoutParams)lp).columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2);
	        	}
        	} catch(Exception e) {e.printStackTrace();}
        } else if(size==CARD_SIZE_TOWER) {
        	try{
	        	if(lp instanceof GridLayout.LayoutParams) {
	        		((GridLayout.LayoutParams)lp).rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 3);
					((GridLayout.LayoutParams)lp).columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
	        	} else if(lp instanceof RelativeLayout.LayoutParams) {
	        		((RelativeLayout.LayoutParams)lp).width=ViewGroup.LayoutParams.MATCH_PARENT;
	        		
	        	}
        	} catch(Exception e) {e.printStackTrace();}
        } else if(size==CARD_SIZE_FULL) {
        	try{
	        	if(lp instanceof GridLayout.LayoutParams) {
	        		((GridLayout.LayoutParams)lp).rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 4);
					((GridLayout.LayoutParams)lp).columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 3);
	        	} else if(lp instanceof RelativeLayout.LayoutParams) {
	        		((RelativeLayout.LayoutParams)lp).width=ViewGroup.LayoutParams.MATCH_PARENT;
	        	}
        	} catch(Exception e) {e.printStackTrace();}
        } else if(size==CARD_SIZE_FULL_FOUR) {
        	try{
	        	if(lp instanceof GridLayout.LayoutParams) {
	        		((GridLayout.LayoutParams)lp).rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 4);
					((GridLayout.LayoutParams)lp).columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 3);
	        	} else if(lp instanceof RelativeLayout.LayoutParams) {
	        		((RelativeLayout.LayoutParams)lp).width=ViewGroup.LayoutParams.MATCH_PARENT;
	        	}
        	} catch(Exception e) {e.printStackTrace();}
        } else {
        	try{
            	if(lp instanceof GridLayout.LayoutParams) {
            		((GridLayout.LayoutParams)lp).rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
    				((GridLayout.LayoutParams)lp).columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            	}
        	} catch(Exception e) {e.printStackTrace();}
        }
		return lp;
	}
	
	/**
	 * Every params object goes through makeLayoutParams before it is applied, so spans follow
	 * size. Any exception, such as the NullPointerException View raises for null params, is
	 * discarded and the old params stay.
	 */
	@Override
    public void setLayoutParams(ViewGroup.LayoutParams lp) {		
		try{
			super.setLayoutParams(makeLayoutParams(lp));
		} catch (Exception e) {}
        
	}
	
	public int getSize() {
		return size;
	}
	
	/**
	 * Only stores the code; subclasses add rebuilding or span updates.
	 */
	public void setSize(int size) {
		this.size = size;
	}
	
	public int getMode() {
		return mode;
	}
	
	/**
	 * Only stores the mode; BoardShowReminderView calls it first and then reads this.mode.
	 */
	public void setMode(int mode) {
		this.mode = mode;		
	}
	
	/**
	 * Empty here; cards with two faces supply the animation.
	 */
	public void flipView(boolean clockwise) {}


}
