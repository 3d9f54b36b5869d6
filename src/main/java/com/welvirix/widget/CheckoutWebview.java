/*
 * A WebView that adds no behavior of its own, only the three standard constructors for creation
 * from code or from XML inflation.
 */
package com.welvirix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CheckoutWebview extends WebView {

	public CheckoutWebview(Context context) {
		super(context);
	}

	public CheckoutWebview(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}

	public CheckoutWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
