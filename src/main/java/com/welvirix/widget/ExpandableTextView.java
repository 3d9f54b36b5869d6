/*
 * Caps a TextView at a set number of lines, 4 by default. When the laid-out text is cut off, it
 * rewrites the last visible line to end in "... See More" in an accent colour. A global layout
 * listener does the rewrite after layout, and a click toggles between the stored full text with no
 * line limit and the capped view. The full text is stored only through setText(String, boolean)
 * with replaceOriginal true, so callers need that overload for expanding to restore their text. An
 * optional parent adapter is notified on each toggle so a list row can resize.
 */
package com.welvirix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvirix.R;

public class ExpandableTextView extends TextView {
	private static final int DEFAULT_TRIM = 4;
	private static final String ELLIPSIS = "... ";
	private static final String EXPAND_TEXT = "See More";
	private int lineLength;
	private String originalText;
	public int expandTextColour;
	/**
	 * True while the text is capped; flipped at the end of each click.
	 */
	private boolean trim = true;
	private ViewTreeObserver vto;
	private BaseAdapter adapter;

	public ExpandableTextView(Context context) {
		this(context,null);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
		lineLength = typedArray.getInt(R.styleable.ExpandableTextView_lineLength, DEFAULT_TRIM); // Default Column Count is 4
		typedArray.recycle();

		setMaxLines(lineLength);

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if( trim ) {
					// Expanding lifts the line cap and restores the stored text, replacing the
					// "See More" version written by the layout listener.
					setMaxLines(Integer.MAX_VALUE);
					setText(originalText);
				}
				else {
					// Collapsing only restores the cap; the layout listener can then add the
					// suffix again if the last line is ellipsized.
					setMaxLines(lineLength);
				}
				if( adapter != null )
					adapter.notifyDataSetChanged();
				invalidate();
				trim = !trim;
			}

		});

		vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(globalListener);
		
		
		try {
			// If the colour lookup fails, expandTextColour stays 0.
			expandTextColour = getResources().getColor(R.color.app_button_color);
		}catch(Exception e) {}
	}

	@Override
	public TextUtils.TruncateAt getEllipsize() {
		return super.getEllipsize();
	}
	
	private ViewTreeObserver.OnGlobalLayoutListener globalListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			Layout layout = getLayout();
			if( layout != null){
				int lines = layout.getLineCount();
				if( lines > 0)
					if( layout.getEllipsisCount(lines-1) > 0) { // see if TextView has ellipsized text
						// Cuts at the end offset of the last visible line minus the lengths of
						// "See More" and "... " (8 + 4 = 12), so a line ending at offset 100 keeps
						// characters 0 to 88 before the suffix is added; the colour int is written
						// in decimal into the font tag.
						Spanned text = Html.fromHtml(getText().subSequence(0, layout.getLineEnd(lines-1) - (EXPAND_TEXT.length() + ELLIPSIS.length()) ) + 
								ELLIPSIS + "<font color=\"" + expandTextColour +  "\">" + EXPAND_TEXT + "</font>");
						
						
						setText(text);
					}
			}
		};
	};


	/**
	 * With replaceOriginal true, the text also becomes what a click restores when expanding.
	 */
	public void setText(String text, boolean replaceOriginal) {
		super.setText(text);
		if( replaceOriginal )
			originalText = text;
	}

	public void setParentAdapter(BaseAdapter parentAdapter) {
		adapter  = parentAdapter;
	}

}
