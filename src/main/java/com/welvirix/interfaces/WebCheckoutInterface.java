/*
 * Forwards a page-script checkout signal to a Java callback.
 */
package com.welvirix.interfaces;

import android.webkit.JavascriptInterface;

public class WebCheckoutInterface {

    private CheckoutCompleteCallback checkoutCallback;

    public interface CheckoutCompleteCallback {
        void checkoutComplete();
    }

    public WebCheckoutInterface(CheckoutCompleteCallback checkoutCallback) {
        this.checkoutCallback = checkoutCallback;
    }

    /**
     * Callable from page script through the annotation; a null callback makes the call a no-op.
     */
    @JavascriptInterface
    public void checkoutComplete() {
        if (checkoutCallback != null) {
            checkoutCallback.checkoutComplete();
        }
    }
}
