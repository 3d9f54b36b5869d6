/*
 * Shows one product on a board card: it fetches or receives a full product record and fills in
 * text, prices, payment plans, a guarantee option, size and colour spinners, stock, a ratings web
 * page and a strip of image and video thumbnails, and it adds the chosen variant to the basket.
 * Loading runs from setProduct to setProductDetails, then an async fetch, then setProductText and
 * setProductImages. lastResult holds the current record, and every listener reads it. Thumbnails
 * arrive out of order from callbacks, so a polling thread waits for them, then sorts, shows and
 * selects them and fades out the loading overlay. dispatchDraw shifts the price frame and basket
 * button from the shared video state on every draw.
 */
package com.welvirix.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.welvirix.R;
import com.welvirix.model.Basket;
import com.welvirix.model.FullProduct;
import com.welvirix.model.Product;
import com.welvirix.model.Projects;
import com.welvirix.model.Startup;
import com.welvirix.model.lightbox.LightBoxItem;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.activity.lightbox.LightBoxActivity;
import com.welvirix.tablet.adapter.ColorSwatchList;
import com.welvirix.tablet.adapter.FullDescriptionAdapter;
import com.welvirix.tablet.adapter.ProjectAdapter;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import uk.co.androidalliance.edgeeffectoverride.EdgeEffectListView;

import util.android.crypt.SecurePreferences;
import util.android.util.AndroidUtil;

/**
 * Fields such as mContext, view and size, and the mode, size and flip hooks overridden below, come
 * from BoardWidget.
 */
public class ProductWidget extends BoardWidget {

    protected String title;
    protected String detail;
    protected String price;
    protected TextView tvWasPrice;
    protected TextView tvSavePrice;
    protected TextView tvPAPPrice;

    /**
     * Read from the priceShown styleable attribute in init, false by default; this class only
     * stores and returns it.
     */
    protected boolean priceShown = false;
    private final static String LOGTAG = ProductWidget.class.getSimpleName();

    protected TextView titleTextView;
    protected TextView detailTextView;
    protected ImageView button;
    protected ImageView image;
    protected ListView fullDescription;
    protected TextView priceTextView;
    protected View priceContainer;
    protected View priceFrame;
    protected TextView productNumber;

    protected TextView addToBasket;

    protected ImageView plusButton, minusButton, tickImage;

    protected TextView amountToBuyView;
    protected TextView flexiPay;
    protected TextView guaranteeInfo;
    protected TextView guaranteeText;
    protected TextView stock;
    protected TextView failToLoadRatings;

    protected LinearLayout listImageView;
    protected RelativeLayout rlFlexiPayTab;

    protected LinearLayout otherProjectsContainer;
    protected ImageView playOverlaySelectedProduct;
    /**
     * Both project lists stay null unless init's package-name check succeeds; setProductProjects
     * is only called behind the same check, so it never runs with them unset.
     */
    public EdgeEffectListView recommendedProjects;
    private EdgeEffectListView otherProjects;

    /**
     * One polling thread per product load: setProductDetails creates it and interrupts the
     * previous one, and setProductImages starts it.
     */
    private Thread checkImagesLoadingThread;

    protected Spinner spinnerOption1;
    protected Spinner spinnerOption2;

    protected LinearLayout spinnerTab;
    protected LinearLayout itemsStockTab;

    /**
     * Filled on every dispatchDraw and reused across draws instead of being allocated each frame.
     */
    Rect buttonGlobalRect = new Rect();
    Rect buttonLocalRect = new Rect();

    /**
     * The two faces of the card; flipView picks the flip direction from the front face's alpha.
     */
    View cardFront;
    View cardBack;

    /**
     * Shown while the ratings WebView reports progress below 100, hidden at 100.
     */
    protected ProgressBar centerWebProgress;
    protected WebView productRatings;
    private RelativeLayout loadingProduct;

    /**
     * Set by the tick toggle and sent to addToBasket; setProductText resets it to false for every
     * new product.
     */
    protected boolean isReplacementPlan = false;
    protected RelativeLayout guaranteeTab;

    protected View buttonContainer;

    /**
     * The record currently on screen. It is set before setProductText and setProductImages run,
     * because reloadSpinner2, the quantity buttons, the guarantee dialog, the light box and the
     * basket worker all read it.
     */
    public FullProduct lastResult;
    /**
     * The constructor
     *
     * @param context
     */
    public ProductWidget(Context context) {
        // Each constructor stores the context before init, because init inflates the layout
        // through mContext.
        super(context);
        mContext = context;
        init(null, 0);
    }
    /**
     * The constructor
     *
     * @param context
     * @param attrs
     */
    public ProductWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs, 0);
    }

    public ProductWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs, defStyle);
    }
    /**
     * Companion rects for the price container, refilled on each draw like the button rects.
     */
    Rect priceGlobalRect = new Rect();
    Rect priceLocalRect = new Rect();
    /**
     * Recomputes the left margins of the add-to-basket button and the price frame on every draw,
     * so their on-screen left edge reaches at least the width that the current video state
     * reserves, but not past the end of their container.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {

        priceContainer.getGlobalVisibleRect(priceGlobalRect);
        priceContainer.getLocalVisibleRect(priceLocalRect);

        buttonContainer.getGlobalVisibleRect(buttonGlobalRect);
        buttonContainer.getLocalVisibleRect(buttonLocalRect);

        // The price frame starts from the container's visible local left plus 10 px. The button
        // starts from its container's local left with no extra gap.
        int pricePadding = priceLocalRect.left + 10 ;

        int padding = buttonLocalRect.left;

        // Each branch picks an inset W for the video state: the width_medium or width_small
        // resource converted from dp, or a fixed 113 px when CLOSED. A container at global left 0
        // gets all of W. One already past W gets nothing. One short of W gets W minus its left.
        // Example: CLOSED with global left 40 adds 113 − 40 = 73 px.
        if(MainActivity3.mVideoState == MainActivity3.VideoState.MEDIUM && buttonGlobalRect.left == 0) {
            padding += AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_medium));
        }else if(MainActivity3.mVideoState == MainActivity3.VideoState.SMALL && buttonGlobalRect.left == 0) {
            padding += AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_small));
        }else if(MainActivity3.mVideoState == MainActivity3.VideoState.CLOSED && buttonGlobalRect.left == 0) {
            // The CLOSED state uses a fixed 113 px rather than a dp resource, so it does not scale
            // with screen density.
            padding += 113;
        }else if(MainActivity3.mVideoState == MainActivity3.VideoState.MEDIUM && buttonGlobalRect.left > AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_medium))) {
            // These branches add nothing. A left edge exactly equal to W, or SMALL with a left
            // edge beyond W, matches no branch at all and likewise leaves the padding unchanged.
            padding += 0;
        }else if(MainActivity3.mVideoState == MainActivity3.VideoState.CLOSED && buttonGlobalRect.left > 113) {
            padding += 0;
        }else if(MainActivity3.mVideoState == MainActivity3.VideoState.CLOSED && buttonGlobalRect.left < 113) {
            padding += 113 - buttonGlobalRect.left;
        }else if(MainActivity3.mVideoState == MainActivity3.VideoState.MEDIUM && buttonGlobalRect.left < AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_medium))) {
            padding += AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_medium)) - buttonGlobalRect.left ;
        }else if(MainActivity3.mVideoState == MainActivity3.VideoState.SMALL && buttonGlobalRect.left < AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_small))) {
            padding += AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_small)) - buttonGlobalRect.left ;
        }


        // The same threshold rules as for the button, applied to the price container's global left
        // edge.
        if(MainActivity3.mVideoState == MainActivity3.VideoState.MEDIUM && priceGlobalRect.left == 0) {
            pricePadding += AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_medium));
        } else if(MainActivity3.mVideoState == MainActivity3.VideoState.SMALL && priceGlobalRect.left == 0) {
            pricePadding += AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_small));
        } else if(MainActivity3.mVideoState == MainActivity3.VideoState.CLOSED && priceGlobalRect.left == 0) {
            pricePadding += 113;
        } else if(MainActivity3.mVideoState == MainActivity3.VideoState.MEDIUM && priceGlobalRect.left > AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_medium))) {
            pricePadding += 0;
        } else if(MainActivity3.mVideoState == MainActivity3.VideoState.CLOSED && priceGlobalRect.left > 113) {
            pricePadding += 0;
        } else if(MainActivity3.mVideoState == MainActivity3.VideoState.CLOSED && priceGlobalRect.left < 113) {
            pricePadding += 113 - priceGlobalRect.left;
        } else if(MainActivity3.mVideoState == MainActivity3.VideoState.MEDIUM && priceGlobalRect.left < AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_medium))) {
            pricePadding += AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_medium)) - priceGlobalRect.left ;
        } else if(MainActivity3.mVideoState == MainActivity3.VideoState.SMALL && priceGlobalRect.left < AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_small))) {
            pricePadding += AndroidUtil.dpToPx(mContext, getResources().getInteger(R.integer.width_small)) - priceGlobalRect.left ;
        }


        // Clamps the margin so the button keeps 10 px clear of its container's right edge.
        // Example: container 300 px wide and button 250 px gives a cap of 40, so a computed 73
        // becomes 40.
        if(padding > buttonContainer.getWidth() - addToBasket.getWidth() - 10) {
            padding = (buttonContainer.getWidth() - addToBasket.getWidth()) - 10;
        }

        // The same 10 px clamp for the price frame inside its container.
        if(pricePadding > priceContainer.getWidth() - priceFrame.getWidth() - 10) {
            pricePadding = (priceContainer.getWidth() - priceFrame.getWidth() ) - 10;
        }

        RelativeLayout.LayoutParams priceFrameParams = (RelativeLayout.LayoutParams) priceFrame.getLayoutParams();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) addToBasket.getLayoutParams();

        // Only the left margin varies; the top margin of 2 and the price frame's fixed right
        // margin of -100 are set again on each pass.
        params.setMargins(padding, 2, 0, 0);
        priceFrameParams.setMargins(pricePadding, 0, -100, 0);

        addToBasket.setLayoutParams(params);
        priceFrame.setLayoutParams(priceFrameParams);
        // Children are drawn after the new params are set, and setLayoutParams requests a layout,
        // so the new margins apply on the next layout pass.
        super.dispatchDraw(canvas);
    }

	/**
	 * The last product passed to setProduct, used to skip reloading the same item code.
	 * setProductDetails(FullProduct) clears it so the next setProduct call always reloads.
	 */
	private Product mProduct;

	public void setProduct(Product product) {
        // Reloads when no product was set yet, when null is passed, or when the item code changes.
        // Passing the same item code again does nothing.
        if(mProduct == null || product == null || mProduct.itemcode != product.itemcode) {
            if(product != null) {
                mProduct = product;
                setDetail(product.description);
                // The list price is the currency symbol followed by product.price as it stands,
                // with no number formatting, until the full record replaces the text.
                setPrice(Startup.getInstance().currencySymbol + product.price);
                setProductDetails(mProduct.itemcode);
                findViewById(R.id.noProd).setVisibility(View.GONE);
                // A local broadcast that only receivers registered with this app's
                // LocalBroadcastManager see.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("product-selected"));


                // Records a "View Product Details" event labelled with the item code.
                // setProductDetails(int) sends its own event as well.
                EasyTracker easyTracker = EasyTracker.getInstance(mContext);
                easyTracker.send(MapBuilder
                        .createEvent("UI Action",     // Event category (required)
                                "View Product Details",  // Event action (required)
                                String.valueOf(product.itemcode),   // Event label
                                null)            // Event value
                        .build()
                );

            }else {
                // A null product shows the no-product view, but mProduct keeps the previous
                // product.
                findViewById(R.id.noProd).setVisibility(View.VISIBLE);
            }
        }

	}

    /**
     * Loads a full product record by id. It resets the card to an empty loading state, fetches the
     * JSON asynchronously, and on success fills text and images, which starts the thumbnail
     * polling.
     */
    private void setProductDetails(int productId) {
        // Stops the previous product's polling thread so it cannot reveal the card or add stale
        // thumbnails into the strip.
        if(checkImagesLoadingThread != null && !checkImagesLoadingThread.isInterrupted()) {
            checkImagesLoadingThread.interrupt();
        }

        // The new thread is not started here; setProductImages starts it once the thumbnail
        // requests are under way.
        checkImagesLoadingThread = new Thread(checkImagesLoading);
        loadingProduct.setVisibility(VISIBLE);
        // A non-empty oat_product_id resource replaces whatever id was passed, so the URL, the
        // label and the analytics event all use the replaced id.
        productId = useStagingProductIdIfNeeded(productId);
        // productURL is a format string whose placeholder takes the id as text.
        final String URL = String.format(Startup.getInstance().productURL, Integer.toString(productId));

        // Clears the previous product's image, thumbnails, tabs, ratings and description before
        // the request, so nothing from it shows while the new one loads.
        image.setImageBitmap(null);
        image.postInvalidate();
        listImageView.removeAllViews();
        spinnerTab.setVisibility(GONE);
        guaranteeTab.setVisibility(GONE);
        rlFlexiPayTab.setVisibility(GONE);
        itemsStockTab.setVisibility(GONE);
        productRatings.setVisibility(GONE);

        if(fullDescription.getAdapter() != null) {
            ((FullDescriptionAdapter)fullDescription.getAdapter()).clear();
            ((FullDescriptionAdapter)fullDescription.getAdapter()).notifyDataSetChanged();
        }


        // Shows the id actually requested, which can be the oat_product_id override rather than
        // the caller's item code.
        productNumber.setText(Integer.toString(productId));


        // Ion parses the response body into FullProduct with Gson. withResponse keeps the headers
        // so the status code can be checked.
        Ion.getDefault(getContext()).build(getContext())
                .load(URL)
                .setLogging(LOGTAG, Log.DEBUG)
                .as(FullProduct.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<FullProduct>>() {

                    @Override
                    public void onCompleted(Exception e, Response<FullProduct> result) {
                        // An exception, a missing response or any status other than 200 shows the
                        // no-product view and stops. The loading overlay is left as set above.
                        if (e != null || result == null || result.getHeaders().code() != 200) {
                            findViewById(R.id.noProd).setVisibility(View.VISIBLE);
                            Log.e(LOGTAG, "Failed to load description: " + URL);
                            return;
                        }

                        // Stored first because setProductText and the listeners it installs read
                        // lastResult rather than the argument.
                        lastResult = result.getResult();
                        Log.d(LOGTAG, "Setting last result to " + new Gson().toJson(lastResult));

                        setProductText(lastResult);
                        setProductImages(lastResult);
                        // Project lists are only loaded when the package name matches the same app
                        // package that init checks, which is also the only case where their views
                        // are bound.
                        if(mContext.getPackageName().equalsIgnoreCase("com.welvirix.createandcraft.us")) {
                            setProductProjects(lastResult);
                        }
                        itemsStockTab.setVisibility(VISIBLE);
                        findViewById(R.id.noProd).setVisibility(View.GONE);
                    }
                });

        // This event is sent as soon as the request starts, whether or not the fetch later
        // succeeds.
        EasyTracker easyTracker = EasyTracker.getInstance(mContext);
        easyTracker.send(MapBuilder
                .createEvent("UI Action",     // Event category (required)
                        "View Product Details",  // Event action (required)
                        String.valueOf(productId),   // Event label
                        null)            // Event value
                .build()
        );
    }

    /**
     * Returns the integer parsed from oat_product_id when that resource is non-empty, and
     * otherwise the id unchanged. A non-numeric value makes Integer.valueOf throw
     * NumberFormatException.
     */
    private int useStagingProductIdIfNeeded(int productId) {
        String oatProductId = mContext.getString(R.string.oat_product_id);
        if (!TextUtils.isEmpty(oatProductId)) {
            productId = Integer.valueOf(mContext.getString(R.string.oat_product_id));
        }
        return productId;
    }

    /**
     * Starts two independent requests: projects for this product's style code, which also decide
     * whether the other-projects section shows, and the general project list for the recommended
     * column.
     */
    public void setProductProjects(FullProduct result) {


        Ion
            .with(getContext())
            .load(String.format(Startup.getInstance().productProjectURL, result.IsisStyleCode))
            .as(Projects.class)
            .withResponse()
            .setCallback(new FutureCallback<Response<Projects>>() {
                @Override
                public void onCompleted(Exception e, Response<Projects> result) {
                    // A new adapter is made only the first time. Later loads clear and refill it,
                    // so the list keeps the same adapter across products.
                    if (e == null  && result != null && result.getHeaders().code() == 200) {

                        if(otherProjects.getAdapter() == null) {
                            otherProjects.setAdapter(new ProjectAdapter(getContext(), result.getResult().projects));

                        } else {
                            ProjectAdapter adapter = (ProjectAdapter) otherProjects.getAdapter();
                            adapter.clear();
                            adapter.addAll(result.getResult().projects);
                        }
                    }

                    // Runs whether or not the request succeeded: if no adapter exists yet or it
                    // holds no projects, the whole section is hidden.
                    if(otherProjects.getAdapter() == null || otherProjects.getAdapter().getCount() == 0) {
                        otherProjectsContainer.setVisibility(GONE);
                    } else {
                        otherProjectsContainer.setVisibility(VISIBLE);
                    }

                }
            });


        // projectVODURL takes no product argument, so this list is the same for every product. Its
        // visibility is never changed here.
        Ion
                .with(getContext())
                .load(Startup.getInstance().projectVODURL)
                .as(Projects.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<Projects>>() {
                    @Override
                    public void onCompleted(Exception e, Response<Projects> result) {
                        if (e == null  && result != null && result.getHeaders().code() == 200) {

                            if(recommendedProjects.getAdapter() == null) {
                                recommendedProjects.setAdapter(new ProjectAdapter(getContext(), result.getResult().projects));

                            } else {
                                ProjectAdapter adapter = (ProjectAdapter) recommendedProjects.getAdapter();
                                adapter.clear();
                                adapter.addAll(result.getResult().projects);
                            }
                        }
                    }
                });
    }

    /**
     * Shows a record the caller already holds, without fetching. It resets the card like the
     * id-based loader, then fills text, images, name and price synchronously.
     */
    public void setProductDetails(FullProduct result) {
        if(checkImagesLoadingThread != null && !checkImagesLoadingThread.isInterrupted()) {
            checkImagesLoadingThread.interrupt();
        }

        checkImagesLoadingThread = new Thread(checkImagesLoading);
        loadingProduct.setVisibility(VISIBLE);

        image.setImageBitmap(null);
        image.postInvalidate();
        // Clearing mProduct makes the next setProduct call reload even if it passes the item code
        // shown before this record.
        mProduct = null;
        listImageView.removeAllViews();
        spinnerTab.setVisibility(GONE);
        guaranteeTab.setVisibility(GONE);
        rlFlexiPayTab.setVisibility(GONE);
        itemsStockTab.setVisibility(GONE);

        if(fullDescription.getAdapter() != null) {
            ((FullDescriptionAdapter)fullDescription.getAdapter()).clear();
            ((FullDescriptionAdapter)fullDescription.getAdapter()).notifyDataSetChanged();
        }

        // Here the label shows the style code instead of a numeric id.
        productNumber.setText(result.IsisStyleCode);
        lastResult = result;


        setProductText(result);
        setProductImages(result);



        itemsStockTab.setVisibility(VISIBLE);
        findViewById(R.id.noProd).setVisibility(View.GONE);

        // Fixed two decimal places: a price of 12.5 shows as "12.50".
        NumberFormat formatter = new DecimalFormat("0.00");
        setDetail(result.Name);

        // Any exception while formatting, for example a missing PricingModel, leaves "-" as the
        // price.
        try {
            setPrice(Startup.getInstance().currencySymbol + formatter.format(result.PricingModel.Price));
        }catch (Exception e) {
            e.printStackTrace();
            setPrice("-");
        }


        EasyTracker easyTracker = EasyTracker.getInstance(mContext);
        easyTracker.send(MapBuilder
                        .createEvent("UI Action",     // Event category (required)
                                "View Product Details",  // Event action (required)
                                result.IsisStyleCode,   // Event label
                                null)            // Event value
                        .build()
        );
    }

    /**
     * Joins every tab's Header and ContentMarkup, in order, into one string. A null record or null
     * tab list gives "".
     */
    private String getWebviewText(FullProduct result) {
        StringBuilder builder = new StringBuilder();

        if(result != null && result.Tabs != null) {
            for(FullProduct.Tab tab : result.Tabs) {
                builder.append(tab.Header);
                builder.append(tab.ContentMarkup);
            }
        }

        return builder.toString();
    }

    /**
     * Fills every product-dependent control from one record. It sets the description, prices,
     * FlexiPay tab, guarantee tab, both spinners, quantity, stock and ratings page. It also resets
     * the replacement-plan choice.
     */
    public void setProductText(FullProduct result) {

        List<FullProduct.Tab> tabs = new ArrayList<FullProduct.Tab>();

        // All tabs are merged into one headerless item, so the description list always holds
        // exactly one row.
        FullProduct.Tab tab = new FullProduct.Tab();

        tab.Header = null;
        tab.ContentMarkup = getWebviewText(result);

        tabs.add(tab);
        if(fullDescription.getAdapter() == null) {
            fullDescription.setAdapter(new FullDescriptionAdapter(getContext(), R.layout.list_item_description, tabs));
        } else {
            // Later records replace the adapter's products list in place, and the notify below
            // redraws it.
            try {
                ((FullDescriptionAdapter)fullDescription.getAdapter()).products = tabs;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ((FullDescriptionAdapter)fullDescription.getAdapter()).notifyDataSetChanged();

        Log.d(LOGTAG, "Size of adapter " + Integer.toString(fullDescription.getAdapter().getCount()));




        // Uses the device locale for was-price, saving and postage figures. With the separator
        // hidden for whole numbers, 10.0 shows as "10" and 9.99 as "9.99" in a locale that uses a
        // point.
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());

        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(false);
        }

        if (result.PricingModel != null) {
            // A PreviousPrice of 0 means there is no earlier price, so both the was-price and
            // saving labels are hidden.
            if (result.PricingModel.PreviousPrice != 0) {
                tvWasPrice.setText("Was " + Startup.getInstance().currencySymbol + format.format(result.PricingModel.PreviousPrice));
                tvWasPrice.setVisibility(View.VISIBLE);
                tvSavePrice.setText("Save " +format.format(result.PricingModel.PreviousPriceSavingPercent) + "%");
                tvSavePrice.setVisibility(View.VISIBLE);
            } else {
                tvSavePrice.setVisibility(View.GONE);
                tvWasPrice.setVisibility(View.GONE);
            }
            // Postage and packaging is only updated when PricingModel is present; otherwise the
            // previous product's text stays.
            tvPAPPrice.setText(Startup.getInstance().currencySymbol + format.format(result.PricingModel.PostageAndPackaging) + " " + mContext.getString(R.string.pandp));
        }

        // The FlexiPay tab shows only with at least one plan; otherwise it is hidden.
        if(result.FlexiPayModel != null && result.FlexiPayModel.FlexiPayPlans != null && result.FlexiPayModel.FlexiPayPlans.size() != 0) {
            List<String> plans = new ArrayList<>();
            for (String plan : result.FlexiPayModel.FlexiPayPlans) {
                Log.d(LOGTAG, plan);
                // Drops repeated plan strings and keeps the first occurrence's order.
                if(!plans.contains(plan)) {
                    plans.add(plan);
                }
            }
            flexiPay.setText(result.FlexiPayModel.HeaderText);

            rlFlexiPayTab.setVisibility(VISIBLE);
            // Replaces the click listener that init set on this tab, so a plain click opens the
            // plan dialog instead of forwarding a click to flexiPay.
            rlFlexiPayTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());

                    View content = inflater.inflate(R.layout.alert_dialog_flexi, null, false);

                    LinearLayout container = (LinearLayout) content.findViewById(R.id.container);

                    // Each plan gets a 1 px grey divider above it, with 16 px above and below and
                    // 4 px at the sides.
                    for (String plan : plans) {
                        View view = new View(getContext());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, 1);

                        params.setMargins(4, 16, 4, 16);
                        view.setLayoutParams(params);

                        view.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                        container.addView(view);

                        TextView tvFlexi = new TextView(getContext());

                        tvFlexi.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tvFlexi.setTextColor(getResources().getColor(android.R.color.black));
                        tvFlexi.setText(plan);


                        container.addView(tvFlexi);
                    }

                    // A last divider and fixed hint line close the list, so a dialog with two
                    // plans holds three dividers and three lines.
                    View view = new View(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, 1);

                    params.setMargins(4, 16, 4, 16);
                    view.setLayoutParams(params);
                    view.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                    container.addView(view);

                    TextView tvFlexi = new TextView(getContext());
                    tvFlexi.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tvFlexi.setTextColor(getResources().getColor(android.R.color.black));
                    tvFlexi.setText("Choose your plan at checkout");
                    container.addView(tvFlexi);


                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setView(content)
                            .show();

                    // The window size is set after show so that it takes effect. It is a fixed 600
                    // × 300 px on a transparent background.
                    dialog.getWindow().setLayout(600, 300);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
            });
        } else {
            rlFlexiPayTab.setVisibility(GONE);
        }

        // The guarantee tab shows only for an available replacement plan. Its text states the
        // cover in years and the per-item price with the currency symbol.
        if(result.ProductReplacementPlan != null && result.ProductReplacementPlan.IsAvailable) {

            guaranteeText.setText("Add an extra " + result.ProductReplacementPlan.PlanCover + " years guarantee product replacement plan for " + Startup.getInstance().currencySymbol + result.ProductReplacementPlan.Price + " per item");
            guaranteeTab.setVisibility(VISIBLE);
        } else {
            guaranteeTab.setVisibility(GONE);
        }

        // Each new product starts with the plan unticked, matching the unselected tick drawables
        // set below.
        isReplacementPlan = false;

        tickImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_tick));
        tickImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.tick_circle));

        List<String> sizes = new ArrayList<>();

        // Collects distinct Variant1Description values in first-seen order. No variants gives an
        // empty list.
        if(result.AvailableVariants != null) {
            for (FullProduct.Variants variant : result.AvailableVariants) {
                if (!sizes.contains(variant.Variant1Description)) {
                    sizes.add(variant.Variant1Description);
                }
            }
        }

        // The size adapter is reused across products and refilled; the colour adapter is rebuilt
        // in reloadSpinner2.
        if(spinnerOption1.getAdapter() == null) {
            spinnerOption1.setAdapter(new ColorSwatchList(getContext(), R.layout.list_item_swatch , sizes, null));
        } else {
            ((ColorSwatchList) spinnerOption1.getAdapter()).clear();
            ((ColorSwatchList) spinnerOption1.getAdapter()).addAll(sizes);
            ((ColorSwatchList) spinnerOption1.getAdapter()).notifyDataSetChanged();
        }

        // The listener is installed after setSelection(0). Changing the size rebuilds the colour
        // list through reloadSpinner2.
        spinnerOption1.setSelection(0);
        spinnerOption1.setOnItemSelectedListener(SpinnerOption1Listener);
        // Hidden when the sizes include "No Size" or there is exactly one entry. An empty list
        // keeps it visible.
        if(((ColorSwatchList)spinnerOption1.getAdapter()).contains("No Size") || spinnerOption1.getAdapter().getCount() == 1) {
            spinnerOption1.setVisibility(GONE);
        } else {
            spinnerOption1.setVisibility(VISIBLE);
        }

        // The spinner only opens when there is more than one size to choose.
        if(spinnerOption1.getCount() > 1) {
            spinnerOption1.setClickable(true);
        } else {
            spinnerOption1.setClickable(false);
        }



        // Called directly because the colours depend on the size just selected, and this build
        // does not wait for the listener.
        reloadSpinner2();

        spinnerTab.setVisibility(VISIBLE);

        // The quantity starts at the record's minimum, which the minus button below never goes
        // under.
        amountToBuyView.setText(Integer.toString(result.MinQuantity));
        if(result.IsInStock) {
            stock.setText("In stock");
            addToBasket.setVisibility(VISIBLE);
        }else {
            stock.setText("Out of stock");
            addToBasket.setVisibility(GONE);
        }

        // Reads encrypted preferences. A stored "customer.display" key marks a signed-in customer,
        // whose stored token is passed to the ratings page.
        SecurePreferences sp = new SecurePreferences(mContext, "isd.sp", "android_id", true);

        String query = "?loggedIn=false";

        if (sp.containsKey("customer.display")) {
            query = "?loggedIn=true&accessToken=" + sp.getString("customer.token");
        }

        Log.d(LOGTAG, "Ratings url: " + String.format(Startup.getInstance().ratingsURL, result.IsisStyleCode));
        // The ratings URL is ratingsURL formatted with the style code, followed by the login
        // query, for example "?loggedIn=false" when no customer is stored.
        productRatings.loadUrl(String.format(Startup.getInstance().ratingsURL, result.IsisStyleCode) + query);


    }

    /**
     * Reloads the ratings WebView on the add-review page, appending the "queryFromCallback" extra
     * to the login query. It needs a loaded lastResult and an intent with extras.
     */
    public void reviewBroadcastCallbackHandling(Intent intent){
        String queries = intent.getExtras().getString("queryFromCallback");

        SecurePreferences sp = new SecurePreferences(getContext(), "isd.sp", "android_id", true);

        String query = "?loggedIn=false";

        if (sp.containsKey("customer.display")) {
            query = "?loggedIn=true&accessToken=" + sp.getString("customer.token");
        }
        Log.d(LOGTAG, "The Queries string: " + String.format(Startup.getInstance().ratingsURL, lastResult.IsisStyleCode) + queries);
        // Rewrites the ratings URL into the add-review URL by renaming the tabletreviews segment
        // and dropping "/" plus the style code. For example, a path ending "/tabletreviews/123"
        // becomes "/addtabletreviews", and then the login query and callback queries are appended.
        productRatings.loadUrl(String.format(Startup.getInstance().ratingsURL, lastResult.IsisStyleCode).replace("tabletreviews", "addtabletreviews").replace("/" + lastResult.IsisStyleCode, "") + query + queries);

    }

    /**
     * Rebuilds the colour spinner for the size currently selected in spinnerOption1, keeping the
     * colour names and swatch URLs in two parallel lists.
     */
    private void reloadSpinner2() {
        List<String> colours = new ArrayList<>();
        List<String> swatchUrls = new ArrayList<>();
        if(lastResult.AvailableVariants != null) {
            for (FullProduct.Variants variant : lastResult.AvailableVariants) {
                // A variant counts when its size equals the selected size or is "No Size". Each
                // colour is kept once, with the swatch of its first matching variant.
                if (!colours.contains(variant.Variant2Description) && (variant.Variant1Description.equals(spinnerOption1.getSelectedItem()) || variant.Variant1Description.equals("No Size"))) {
                    colours.add(variant.Variant2Description);
                    swatchUrls.add(variant.Variant2SwatchUrl);
                }
            }
        }


        // A new adapter every time, so the colour selection goes back to the first entry whenever
        // the size changes.
        spinnerOption2.setAdapter(new ColorSwatchList(getContext(), R.layout.list_item_swatch , colours, swatchUrls));

        // A "No Colour"/"No Color" entry or a single entry hides the colour spinner. It becomes
        // GONE when the size spinner is also GONE, and INVISIBLE otherwise so the size spinner
        // keeps its place in the row.
        if(((ColorSwatchList)spinnerOption2.getAdapter()).contains("No Colour") || ((ColorSwatchList)spinnerOption2.getAdapter()).contains("No Color") || spinnerOption2.getAdapter().getCount() == 1) {

            if (spinnerOption1.getVisibility() == View.GONE) {
                spinnerOption2.setVisibility(View.GONE);
            } else {
                spinnerOption2.setVisibility(View.INVISIBLE);
            }

        } else {
            spinnerOption2.setVisibility(VISIBLE);
        }


        if(spinnerOption2.getCount() > 1) {
            spinnerOption2.setClickable(true);
        } else {
            spinnerOption2.setClickable(false);
        }
    }

    /**
     * Reacts to any size selection, including the one triggered by setSelection(0), by rebuilding
     * the colour list.
     */
    private final AdapterView.OnItemSelectedListener SpinnerOption1Listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {


            reloadSpinner2();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * Counts completed loads of the main product image. The polling thread waits for at least one.
     */
    private int loadedImageCount = 0;

    /**
     * Rebuilt for each record in setProductImages. Its media list holds the thumbnail views, which
     * are indexed by tag once addToView has sorted them.
     */
    protected MediaListManager mediaListManager;
    /**
     * Tag of the selected thumbnail. -1 means none, and setProductImages and MediaListManager
     * reset it to 0.
     */
    private int selectedIndex = -1;
    /**
     * Handles a thumbnail click. It moves the selected state to that thumbnail, loads the full
     * image for it, shows or hides the play overlay, and sets the main image's click to open the
     * light box at that item.
     */
    private View.OnClickListener itemImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
                // Clears the selected state of the previously selected thumbnail before marking
                // this one.
                if(selectedIndex != (Integer)v.getTag()) {
                    removePreviousImage(selectedIndex);
                    v.setSelected(true);
                }
            selectedIndex = (Integer)v.getTag();
            if(mediaListManager != null) {
                // Indexing media by tag relies on addToView having sorted media by tag, so that
                // position equals tag.
                if(mediaListManager.media.get((Integer) v.getTag()).TYPE.equals("VOD")) {
                    final MediaListManager.VodImageView vod = (MediaListManager.VodImageView) mediaListManager.media.get((Integer) v.getTag());

                    // A video thumbnail shows the product image at imageIndex, which equals the
                    // number of videos. With 2 videos and 3 images, the tags are 0–1 for videos
                    // and 2–4 for images, so both videos show the image tagged 2.
                    String imgURL = ((MediaListManager.ProductImageView) mediaListManager.media.get(vod.imageIndex)).imageUrl;
                    // The URL is kept before any "http:" prefix because launchLightBox matches it
                    // against StandardImageUrl exactly.
                    final String standardImageUrl = imgURL;

                    // Protocol-relative URLs that start with "//" get "http:" so Ion can load
                    // them.
                    if(imgURL.startsWith("//")) {
                        imgURL = "http:" + imgURL;
                    }

                    Ion.getDefault(getContext()).build(getContext())
                            .load(imgURL)
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {

                                @Override
                                public void onCompleted(Exception e, Bitmap result) {

                                    if(e == null && result != null) {
                                        image.setImageBitmap(result);
                                    } else {
                                        // A failed load falls back to the logo_account drawable,
                                        // and the video overlay and click still apply.
                                        image.setImageDrawable(getResources().getDrawable(R.drawable.logo_account));
                                    }



                                    // The play overlay marks the main image as a video while this
                                    // thumbnail is selected.
                                    playOverlaySelectedProduct.setVisibility(VISIBLE);

                                    image.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View vo) {
                                            // Opens the light box at the page of this video's
                                            // reference id.
                                            launchLightBox(lastResult, standardImageUrl, vod.vodId);
                                        }
                                    });

                                    image.invalidate();
                                }
                            });
                } else if (mediaListManager.media.get((Integer)v.getTag()).TYPE.equals("PRODUCT")) {

                    String imgURL = ((MediaListManager.ProductImageView) mediaListManager.media.get((Integer) v.getTag())).imageUrl;

                    final String standardImageUrl = imgURL;

                    if (imgURL.startsWith("//")) {
                        imgURL = "http:" + imgURL;
                    }

                    Ion.getDefault(getContext()).build(getContext())
                            .load(imgURL)
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {

                                    if(e == null && result != null) {
                                        image.setImageBitmap(result);
                                    } else {
                                        image.setImageDrawable(getResources().getDrawable(R.drawable.logo_account));
                                    }


                                    // Product images hide the overlay a video thumbnail may have
                                    // left visible.
                                    playOverlaySelectedProduct.setVisibility(GONE);

                                    if(result != null) image.setImageBitmap(result);
                                    image.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // launchLightBox throws when no image URL matches,
                                                // which is caught and printed here.
                                                launchLightBox(lastResult, standardImageUrl, null);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    image.invalidate();

                                }
                            });
                }
            }
        }
    };


    /**
     * Clears the selected state of every thumbnail whose tag equals the given index. -1 matches
     * none, since tags start at 0.
     */
    private void removePreviousImage(int selectedIndex) {
        for(int i = 0; i < listImageView.getChildCount(); i++) {
            if(listImageView.getChildAt(i).getTag().equals(selectedIndex)) {
                listImageView.getChildAt(i).setSelected(false);
            }
        }
    }

    /**
     * Resets the image state and builds a new MediaListManager, whose thumbnails load
     * asynchronously. It loads the main image from Images[0], then starts the polling thread that
     * shows the thumbnails once they are ready.
     */
    public void setProductImages(FullProduct result) {
        loadedImageCount = 0;
        selectedIndex = 0;

        if(mediaListManager != null && mediaListManager.media != null) {
            // Empties the old manager's list so its views are not added again if no new manager
            // replaces it.
            mediaListManager.media.clear();
        }

        // A manager is only built when ProductImages is present; ProductVideos may be null.
        if(result.ProductImages != null) {
            mediaListManager = new MediaListManager(result.ProductImages, (result.ProductVideos != null) ? result.ProductVideos : null);
        }

        // Images[0] always gets "http:" prepended, so this path expects protocol-relative URLs.
        if(result.Images != null && result.Images.size() > 0) {

            Ion.getDefault(getContext()).build(getContext())
                    .load("http:" + result.Images.get(0))
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {

                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if (e == null && result != null) {
                                image.setImageBitmap(result);
                            }
                            // Counted even when the load fails, so a failed main image does not
                            // hold up the thumbnail strip.
                            loadedImageCount++;
                        }
                    });

        }
        // Needs setProductDetails to have created a new thread first. isAlive is false for a
        // thread not yet started, so start runs once per load.
        if (!checkImagesLoadingThread.isAlive()) {
            checkImagesLoadingThread.start();
        }
    }



    /**
     * Polls every 500 ms until a main image has loaded and every thumbnail exists, or ten polls
     * (about 5 s) have passed. It then shows the strip on the UI thread and stops.
     */
    private Runnable checkImagesLoading = new Runnable() {
        private int count = 0;
        @Override
        public void run() {
            while(!Thread.interrupted()) {
                // Readiness needs a loaded main image, a manager and a full media list. After ten
                // waits the count alone ends the wait, even with nothing loaded.
                if((loadedImageCount >= 1 && mediaListManager != null && mediaListManager.isReady()) || count >= 10) {
                    count = 0;
                    // View changes must happen on the UI thread, so the strip update, the first
                    // click and the reveal are posted to the widget.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(mediaListManager != null) {
                                mediaListManager.addToView(listImageView);
                            }

                            if(mediaListManager != null && mediaListManager.media != null && mediaListManager.media.size() > 0) {
                                // Clicking the first sorted thumbnail, tag 0, loads its full image
                                // and sets the main image's light box action.
                                mediaListManager.media.get(0).performClick();
                            }

                            revealProductScreen();

                        }
                    });
                    // Setting its own interrupt flag makes the next Thread.interrupted() check
                    // true, which ends the loop after one reveal.
                    Thread.currentThread().interrupt();
                }else {
                    try {
                        count++;
                        Thread.sleep(500);
                    }catch (Exception e) {
                        // Interrupted by the next product: keep the flag so this check ends.
                        Thread.currentThread().interrupt();

                    }
                }
            }
        }
    };

    /**
     * Fades out the loading overlay over one second and then removes it from layout, which reveals
     * the product underneath.
     */
    private void revealProductScreen() {
        Animation revealAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        revealAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Kept visible during the fade so the fade_out animation has something to show.
                loadingProduct.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingProduct.setVisibility(GONE);
                // Clearing the finished animation stops it from holding the overlay's final
                // animated state.
                loadingProduct.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        revealAnim.setDuration(1000);
        loadingProduct.startAnimation(revealAnim);
    }

    /**
     * Builds one thumbnail view per distinct video and per product image, all loaded
     * asynchronously. Each view gets a tag for its place in the strip: videos first, then images.
     * size is the expected total, so isReady reports when every callback has added its view.
     */
    public class MediaListManager {
        public List<ImageViewExtension> media;
        /**
         * The number of thumbnails expected: image count plus distinct video count.
         */
        private int size;

        /**
         * Removes repeated videos using ProductVideo.equals and keeps first-seen order;
         * launchLightBox dedupes the same way so positions line up.
         */
        private List<FullProduct.ProductVideo> filterVid(List<FullProduct.ProductVideo> videos) {
            List<FullProduct.ProductVideo> toReturn = new ArrayList<>();

            for(FullProduct.ProductVideo v : videos) {
                if(!toReturn.contains(v)) {
                    toReturn.add(v);
                }
            }

            return toReturn;
        }

        /**
         * Returns a copy of the thumbnail with the play icon drawn on top. The source bitmap is
         * left unchanged.
         */
        private Bitmap overlayPlayButton(Bitmap thumbnail) {
            Bitmap bmOverlay = Bitmap.createBitmap(thumbnail.getWidth(), thumbnail.getHeight(), thumbnail.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            Bitmap playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_play);
            Rect iconBounds = new Rect(25, 25, 75, 75);
            canvas.drawBitmap(thumbnail, new Matrix(), null);
            // Draws the icon's top-left 100 × 100 px region scaled into the square from 25 to 75
            // px, in thumbnail pixels rather than relative to the thumbnail's size.
            canvas.drawBitmap(playIcon, new Rect(0, 0, 100, 100), iconBounds, null);

            return bmOverlay;
        }

        /**
         * A product image thumbnail. It keeps the standard-size URL that the click listener loads
         * into the main image.
         */
        public class ProductImageView extends ImageViewExtension {


            public String imageUrl;
            public ProductImageView(Context context, String imageUrl) {
                super(context);
                TYPE = "PRODUCT";
                this.imageUrl = imageUrl;
            }

        }

        /**
         * A video thumbnail, holding the video reference id and the tag of the product image shown
         * for it.
         */
        public class VodImageView extends ImageViewExtension {

            public String vodId;
            public int imageIndex = 0;

            public VodImageView(Context context, String vodUrl, int imageIndex) {
                super(context);
                vodId = vodUrl;
                this.imageIndex = imageIndex;
                TYPE = "VOD";
            }

        }

        /**
         * Base for both thumbnail kinds. TYPE is "PRODUCT" or "VOD" and picks the click branch,
         * and tags order the strip.
         */
        public abstract class ImageViewExtension extends ImageView implements Comparable{

            public String TYPE;

            public ImageViewExtension(Context context) {
                super(context);
            }

            @Override
            public int compareTo(Object another) {
                int thisTag = (Integer)this.getTag();
                int otherTag = (Integer)((View)another).getTag();

                // Orders by Integer tag, so every view must have its tag set before addToView
                // sorts the list.
                return (thisTag < otherTag) ? -1 : (thisTag == otherTag) ? 0 : 1;
            }
        }

        /**
         * Videos are deduped and take tags 0 to n−1, and images take n onward. Each callback adds
         * its view to media when its bitmap finishes.
         */
        public MediaListManager(List<FullProduct.ProductImages> productImages,
                                List<FullProduct.ProductVideo> productVideo) {
            if (productImages == null) {
                productImages = new ArrayList<>();
            }

            // An empty image list gets one default ProductImages, so there is always a first image
            // for video thumbnails and at least one thumbnail.
            if (productImages.size() == 0) {
                productImages.add(new FullProduct.ProductImages());
            }

            media = new ArrayList<>();

            if(productVideo != null) {
                productVideo = filterVid(productVideo);
            }

            // The number of distinct videos, which is also the first image's tag.
            int imageOffset = 0;

            if(productVideo != null) {
                imageOffset = productVideo.size();
            }

            size = productImages.size();

            if(productVideo != null) {
                size += productVideo.size();
                // Writes the outer widget's selectedIndex, not a field of this manager.
                selectedIndex = 0;

                for(int j = 0; j < productVideo.size(); j++) {
                    final FullProduct.ProductVideo video  = productVideo.get(j);
                    final int tag = j;
                    // Video thumbnails use the first product image's grid URL, with a play icon
                    // drawn over it.
                    String imgURL = productImages.get(0).GridImageUrl;

                    if(imgURL.startsWith("//")) {
                        imgURL = "http:" + imgURL;
                    }

                    // Passed as imageIndex, so each video shows the image tagged at this offset.
                    final int videoCount = imageOffset;

                    Ion.getDefault(getContext()).build(getContext())
                            .load(imgURL)
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    // Views are created inside the callback, so media fills in
                                    // completion order, not tag order; addToView sorts it.
                                    VodImageView vod = new VodImageView(getContext(), video.VideoRefId, videoCount);
                                    if(e == null && result != null) {
                                        vod.setImageBitmap(overlayPlayButton(result));
                                    } else {
                                        // A failed thumbnail load still adds a view, with the play
                                        // icon over the logo_account drawable, so the count can
                                        // reach size.
                                        vod.setImageBitmap(overlayPlayButton(BitmapFactory.decodeResource(getResources(), R.drawable.logo_account)));
                                    }


                                    vod.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    // Tag j gives the jth distinct video its place at the start of
                                    // the strip.
                                    vod.setTag(tag);

                                    vod.setOnClickListener(itemImageClickListener);

                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        vod.setBackground(getResources().getDrawable(R.drawable.blue_border_selector));
                                    } else {
                                        vod.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_border_selector));
                                    }

                                    vod.setPadding(1, 1, 1, 1);
                                    media.add(vod);
                                }
                            });
                }
            }

            // Images are requested after the video requests, but their tags start after the video
            // tags whatever the completion order.
            loadImages(productImages, imageOffset);
        }

        private void loadImages(List<FullProduct.ProductImages> productImages, int offset) {
            for(int j = 0; j < productImages.size(); j++) {
                final FullProduct.ProductImages image = productImages.get(j);
                // With 2 videos, image j gets tag j + 2, so the first image is tag 2.
                final int tag = j + offset;

                String imgURL = image.GridImageUrl;

                if(imgURL.startsWith("//")) {
                    imgURL = "http:" + imgURL;
                }

                Ion.getDefault(getContext()).build(getContext())
                        .load(imgURL)
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {

                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                // The thumbnail shows the grid image but keeps StandardImageUrl
                                // for the full view and the light box match.
                                ProductImageView productImageView =  new ProductImageView(getContext(), image.StandardImageUrl);
                                if(e == null && result != null) {
                                    productImageView.setImageBitmap(result);
                                } else {
                                    productImageView.setImageDrawable(getResources().getDrawable(R.drawable.logo_account));
                                }

                                productImageView.setTag(tag);

                                productImageView.setOnClickListener(itemImageClickListener);

                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    productImageView.setBackground(getResources().getDrawable(R.drawable.blue_border_selector));
                                } else {
                                    productImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_border_selector));
                                }

                                productImageView.setPadding(1, 1, 1, 1);
                                productImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                media.add(productImageView);
                            }
                        });
            }
        }

        /**
         * Sorts media by tag, replaces the container's children with it, and gives each thumbnail
         * an 80 dp square with no margins.
         */
        public void addToView(LinearLayout container) {

            // Sorting here makes media's position equal its tag, which the click listener relies
            // on when it indexes media by tag.
            Collections.sort(media);

            container.removeAllViews();

            // 80 dp converted to pixels for the current density, for example 160 px at density 2.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
                    .getDisplayMetrics());

            LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(
                    px, px);

            thumbnailParams.setMargins(0, 0, 0, 0);

            for(ImageView thumbnail : media) {
                container.addView(thumbnail, thumbnailParams);
            }
        }

        /**
         * True once every expected view has been added, whether its image loaded or fell back.
         */
        public boolean isReady() {
            return media != null && size == media.size();
        }
    }

	/**
	 * Initializes the Component.
	 */
	private void init(AttributeSet attrs, int defStyle) {

		// Inflate the Layout
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Binds every child view once from the inflated product_widget layout. These fields are
		// then reused for each product shown.
		if (inflater != null) {
			view = inflater.inflate(R.layout.product_widget, null);
			titleTextView = (TextView) view.findViewById(R.id.title);
			detailTextView = (TextView) view.findViewById(R.id.detail);
			button = (ImageView) view.findViewById(R.id.imageView1);
			image = (ImageView) view.findViewById(R.id.imageView2);
            buttonContainer = view.findViewById(R.id.bottom);
			priceTextView = (TextView) view.findViewById(R.id.textView3);
            cardFront = view.findViewById(R.id.front);
            cardBack = view.findViewById(R.id.back);

            fullDescription = (ListView) view.findViewById(R.id.lvDescription);
            productNumber = (TextView) view.findViewById(R.id.tvProductNumber);

            tvWasPrice = (TextView) view.findViewById(R.id.tvWasPrice);
            tvSavePrice = (TextView) view.findViewById(R.id.tvSavePrice);
            tvPAPPrice = (TextView) view.findViewById(R.id.tvPaP);

            listImageView = (LinearLayout) view.findViewById(R.id.listImageView);
            flexiPay = (TextView) view.findViewById(R.id.FlexiPayInfo);
            guaranteeText = (TextView) view.findViewById(R.id.GuaranteeText);
            guaranteeTab = (RelativeLayout) view.findViewById(R.id.GuaranteeTab);
            rlFlexiPayTab = (RelativeLayout) view.findViewById(R.id.rlFlexiPayTab);
            spinnerOption1 = (Spinner) view.findViewById(R.id.SpinnerOption1);
            spinnerOption2 = (Spinner) view.findViewById(R.id.SpinnerOption2);
            spinnerTab = (LinearLayout) view.findViewById(R.id.SpinnerTab);
            tickImage = (ImageView) view.findViewById(R.id.tickImage);
            amountToBuyView = (TextView) view.findViewById(R.id.NumberOfItems);
            plusButton = (ImageView) view.findViewById(R.id.plusButton);
            minusButton = (ImageView) view.findViewById(R.id.minusButton);
            stock = (TextView) view.findViewById(R.id.Stock);
            guaranteeInfo = (TextView) view.findViewById(R.id.GuaranteeInfo);
            addToBasket = (TextView) view.findViewById(R.id.AddToBasket);
            itemsStockTab = (LinearLayout) view.findViewById(R.id.ItemsStockTab);
            centerWebProgress = (ProgressBar) view.findViewById(R.id.CenterWebLoadingBar);
            productRatings = (WebView) view.findViewById(R.id.wvProductRatings);
            loadingProduct = (RelativeLayout) view.findViewById(R.id.loadingProduct);
            failToLoadRatings = (TextView) view.findViewById(R.id.FailLoadRating);
            playOverlaySelectedProduct = (ImageView) view.findViewById(R.id.imageView3);
            otherProjectsContainer = (LinearLayout) view.findViewById(R.id.other_projects_container);
            priceContainer = view.findViewById(R.id.price_container);
            priceFrame = view.findViewById(R.id.price_frame);

            // The extra project column and its two lists are shown and bound only when the app
            // package name matches this one package; in other apps those list fields stay null.
            if (mContext.getPackageName().equalsIgnoreCase("com.welvirix.createandcraft.us")) {
                view.findViewById(R.id.fourth_column).setVisibility(VISIBLE);
                recommendedProjects = (EdgeEffectListView) view.findViewById(R.id.recommended_list);
                otherProjects = (EdgeEffectListView) view.findViewById(R.id.other_list);
            }

            // lastResult has no value in a new widget, so the quantity keeps the layout's text
            // until a record loads.
            if(lastResult != null) {
                amountToBuyView.setText(Integer.toString(lastResult.MinQuantity));
            }

            // The retry text reloads the current ratings page and hides itself until the next load
            // error.
            failToLoadRatings.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    productRatings.reload();
                    failToLoadRatings.setVisibility(GONE);
                }
            });
            // The ratings page needs JavaScript. Progress of 100 swaps the spinner for the page.
            productRatings.getSettings().setJavaScriptEnabled(true);
            productRatings.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress)   {
                    super.onProgressChanged(view, progress);
                    if (progress == 100) {
                        // Loading done
                        centerWebProgress.setVisibility(View.GONE);
                        productRatings.setVisibility(View.VISIBLE);
                    } else {
                        centerWebProgress.setVisibility(View.VISIBLE);
                    }
                }
            });

            productRatings.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The app's own login scheme is handled inside the app: the query string is
                    // passed to the activity's login flow and the WebView does not navigate.
                    if (url.startsWith("isdtablet://section/login")) {

                        MainActivity3.mInstance.initLogin(getParameterString(url));

                        return true;

                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Any load error hides the page and shows the retry text.
                    productRatings.setVisibility(View.GONE);
                    failToLoadRatings.setVisibility(VISIBLE);
                }
            });

            minusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Decreases the quantity by one but never below the record's MinQuantity.
                    if(Integer.parseInt(amountToBuyView.getText().toString()) > lastResult.MinQuantity) {
                        amountToBuyView.setText(Integer.toString(Integer.parseInt(amountToBuyView.getText().toString()) - 1));
                    }
                }
            });

            plusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Increases the quantity by one up to MaxQuantity, and shows the max_item
                    // message when it is already there.
                    if(Integer.parseInt(amountToBuyView.getText().toString()) < lastResult.MaxQuantity) {
                        amountToBuyView.setText(Integer.toString(Integer.parseInt(amountToBuyView.getText().toString()) + 1));
                    } else {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.max_item), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            tickImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the replacement-plan choice and swaps the tick and circle drawables
                    // to match.
                    if(isReplacementPlan) {
                        tickImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_tick));
                        tickImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.tick_circle));
                        isReplacementPlan = false;
                    } else {
                        tickImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_tick_selected));
                        tickImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.tick_circle_selected));
                        isReplacementPlan = true;
                    }
                }
            });

            guaranteeInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGuaranteeInfo();
                }
            });

            // Default tab click, used until setProductText installs the plan dialog listener.
            rlFlexiPayTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    flexiPay.performClick();
                }
            });


            addToBasket.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A visible spinner still showing "Select" blocks the add, with a size or
                    // colour prompt.
                    if(spinnerOption1.getVisibility() == View.VISIBLE && spinnerOption1.getSelectedItem().equals("Select")) {
                        Toast.makeText(getContext(), getResources().getString(R.string.please_select_item_size), Toast.LENGTH_SHORT).show();
                    } else if(spinnerOption2.getVisibility() == View.VISIBLE && spinnerOption2.getSelectedItem().equals("Select")) {
                        Toast.makeText(getContext(), getResources().getString(R.string.please_select_item_colour), Toast.LENGTH_SHORT).show();
                    } else {



                        // Reached when the size spinner is hidden but still shows "Select". The
                        // first real size, at position 1, is chosen before sending.
                        if("Select".equals(spinnerOption1.getSelectedItem())) {
                            // The size listener refills the colour spinner; the chosen colour stays.
                            int colour = spinnerOption2.getSelectedItemPosition();
                            spinnerOption1.setSelection(1);
                            spinnerOption2.setSelection(colour);
                        }


                        // The progress dialog is shown from a posted Runnable on the widget's
                        // handler. The basket call then runs on a new thread so the UI thread is
                        // not blocked.
                        getHandler().post(
                                new Runnable() {
                                    @Override
                                    public void run() {

                                        final ProgressDialog dialog = ProgressDialog.show(getContext(), "Adding to basket", "Please wait.", true);



                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Without a style code nothing is sent; the dialog
                                                // closes with an error toast.
                                                if (lastResult.IsisStyleCode == null) {
                                                    getHandler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dialog.dismiss();
                                                            Toast.makeText(getContext(), "Error adding to basket.", Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                } else {
                                                    // Sends the trimmed style code, the size or "No
                                                    // Size", the colour or "No Colour", the parsed
                                                    // quantity, the plan flag, and the trimmed plan
                                                    // style code or "".
                                                    Basket.AddToBasket.AddToBasketReceiveModel message = MainActivity3.basketService.addToBasket(
                                                            lastResult.IsisStyleCode.trim(),
                                                            (spinnerOption1.getSelectedItem() != null && !spinnerOption1.getSelectedItem().equals("Select")) ? spinnerOption1.getSelectedItem().toString() : "No Size",
                                                            (spinnerOption2.getSelectedItem() != null && !spinnerOption2.getSelectedItem().equals("Select")) ? spinnerOption2.getSelectedItem().toString() : "No Colour",
                                                            Integer.parseInt(amountToBuyView.getText().toString()),
                                                            isReplacementPlan,
                                                            (lastResult.ProductReplacementPlan != null && lastResult.ProductReplacementPlan.IsisStyleCode != null) ? lastResult.ProductReplacementPlan.IsisStyleCode.trim() : "");

                                                    // Broadcast from the worker thread after the call
                                                    // returns, whatever the message says, carrying the
                                                    // current record.
                                                    Intent intent = new Intent("basket-update");
                                                    intent.putExtra("product", lastResult);
                                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                    // Back on the UI thread: closes the dialog, shows
                                                    // any server message, and records an "Add to basket"
                                                    // event.
                                                    getHandler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dialog.dismiss();
                                                            if (message != null && message.Message != null) {
                                                                Toast.makeText(getContext(), message.Message, Toast.LENGTH_LONG).show();
                                                            }

                                                            EasyTracker easyTracker = EasyTracker.getInstance(mContext);
                                                            easyTracker.send(MapBuilder
                                                                            .createEvent("UI Action",     // Event category (required)
                                                                                    "Add to basket",  // Event action (required)
                                                                                    lastResult.IsisStyleCode,   // Event label
                                                                                    null)            // Event value
                                                                            .build()
                                                            );
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }

                                });
                    }

                }
            });
        }

        // Reads the card attributes with defStyle as the default style. It runs after the inflate
        // block, so detailTextView must already be bound.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BoardItemView, defStyle, 0);
		title = typedArray.getString(R.styleable.BoardItemView_title);
		detail = typedArray.getString(R.styleable.BoardItemView_detail);
		// The card size falls back to CARD_SIZE_SMALL when the attribute is absent.
		size = typedArray.getInt(R.styleable.BoardItemView_size, CARD_SIZE_SMALL);
		priceShown = typedArray.getBoolean(R.styleable.BoardItemView_priceShown, false);

		detailTextView.setText(detail);

		setFocusable(true);
		setClickable(true);

		// The inflated layout is added as this widget's only child, after the attributes are
		// applied.
		addView(view);

		// Recycled last, after every attribute has been read.
		typedArray.recycle();
	}

    //return converted query string method
    private String getParameterString(String url) {
        // Turns the authenticate flag from true to false and returns everything from "?" on. For
        // example, "...login?x=1&bvauthenticateuser=true" gives "?x=1&bvauthenticateuser=false". A
        // URL with no "?", or with "?" first, gives null.
        Log.d(LOGTAG, "Url where I grab parameters: " + url);
        String tempUrl = url.replace("bvauthenticateuser=true", "bvauthenticateuser=false");
        int indexParam = tempUrl.indexOf("?");

        String queryString = null;
        // indexOf returns -1 when there is no "?", which the > 0 test rejects.
        if (indexParam > 0 && indexParam < tempUrl.length()) {
             queryString = tempUrl.substring(indexParam, tempUrl.length());
            Log.d(LOGTAG, "Grabbed params: " + queryString);
        }


        return queryString;
    }

    /**
     * Shows the record's last tab alone in a dialog that fills the screen height. It needs
     * lastResult with at least one tab.
     */
    private void openGuaranteeInfo(){
        final Dialog dialog = new Dialog(getContext());
        dialog.setTitle("Additional Info");
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        List<FullProduct.Tab> tabs = new ArrayList<FullProduct.Tab>();
        // Only the final tab is shown; an empty tab list makes get(-1) throw
        // IndexOutOfBoundsException.
        tabs.add(lastResult.Tabs.get(lastResult.Tabs.size() - 1));
        ListView list = new ListView(getContext());
        list.setAdapter(new FullDescriptionAdapter(getContext(), R.layout.list_item_description, tabs));
        dialog.setContentView(list);
        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        // The height is changed after show, by copying the window's current attributes and setting
        // only the height.
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetail() {
		return detail;
	}

	/**
	 * Stores the text and shows it at once. detailTextView must be bound, so this works only after
	 * init.
	 */
	public void setDetail(String detail) {
		this.detail = detail;
		this.detailTextView.setText(detail);
	}

	public String getPrice() {
		return price;
	}

	/**
	 * Stores the already formatted price string and shows it as given.
	 */
	public void setPrice(String price) {
		this.price = price;
		this.priceTextView.setText(price);
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public void setSize(int size) {
		// The new size is stored first, so it stays even when rebuilding the layout params throws;
		// the exception is only printed.
		this.size = size;
		
		try {
			setLayoutParams(makeLayoutParams(getLayoutParams()));
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public void setImageResource(int imageResource) {

		image.setImageResource(imageResource);
	}

	/**
	 * Draws the whole widget at its current size into a new ARGB_8888 bitmap. A zero width or
	 * height makes Bitmap.createBitmap throw.
	 */
	public Bitmap createViewBitmap() {
		Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		draw(c);
		return b;
	}

	public boolean isPriceShown() {
		return priceShown;
	}

	public void setPriceShown(boolean priceShown) {
		this.priceShown = priceShown;
		
	}
	

	@Override
	public void setMode(int mode) {

		super.setMode(mode);

	}
	
	 @Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	     super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	 }

	 /**
	  * After the base flip, a fully opaque front flips out to the left while the back flips in.
	  * Otherwise the right-hand pair brings the front back. Both animators start together.
	  */
	 @Override
	 public void flipView(boolean hide) {
         super.flipView(hide);
         if(cardFront.getAlpha() == 1) {
             Animator frontAnimator = AnimatorInflater.loadAnimator(mContext,
                     R.animator.card_flip_left_out);

             Animator backAnimator = AnimatorInflater.loadAnimator(mContext,
                     R.animator.card_flip_left_in);

             backAnimator.setTarget(cardBack);


             frontAnimator.setTarget(cardFront);

             frontAnimator.start();
             backAnimator.start();
         } else {
             Animator frontAnimator = AnimatorInflater.loadAnimator(mContext,
                     R.animator.card_flip_right_in);

             Animator backAnimator = AnimatorInflater.loadAnimator(mContext,
                     R.animator.card_flip_right_out);

             frontAnimator.setTarget(cardFront);

             backAnimator.setTarget(cardBack);



             frontAnimator.start();
             backAnimator.start();
         }
     }

    /**
     * Works out which light box page to open, builds the pages (one per distinct video, each
     * showing the first product image, then one per product image), and opens LightBoxActivity at
     * that page.
     */
    private void launchLightBox(FullProduct result, String standardImageUrl, String vodUrl) {
        int position = -1;

        // For a video, the position is the last index in the raw video list whose reference id
        // equals vodUrl.
        if(result.ProductVideos != null) {
            for (int i = 0; i < result.ProductVideos.size(); i++) {
                FullProduct.ProductVideo vid = result.ProductVideos.get(i);
                if (vid.VideoRefId.equals(vodUrl)) {
                    position = i;
                }
            }
        }
        // With 2 distinct videos, clicking the image at list index 1 gives position 2 + 1 = 3.
        if (vodUrl == null) {
            // Image pages follow the video pages in the light box.
            int videos = (result.ProductVideos != null) ? filterVideoItems(result.ProductVideos).size() : 0;
            for (int i = 0; i < result.ProductImages.size(); i++) {
                FullProduct.ProductImages img = result.ProductImages.get(i);
                if (img.StandardImageUrl.equals(standardImageUrl)) {
                    position = videos + i;
                }
            }
        }

        // Opening without a matching video or image is refused with IllegalArgumentException.
        if (position == -1) {
            throw new IllegalArgumentException("No initial position has been set");
        }

        List<LightBoxItem> lightBoxItemList = new ArrayList<>();

        if(result.ProductVideos != null) {
            for (FullProduct.ProductVideo v : filterVideoItems(result.ProductVideos)) {
                // Each video page reuses the first product image's URLs as its picture, with the
                // video's reference id.
                lightBoxItemList.add(new LightBoxItem(result.ProductImages.get(0).StandardImageUrl, result.ProductImages.get(0).GridImageUrl, v.VideoRefId));
            }
        }

        for(FullProduct.ProductImages i : result.ProductImages) {
            lightBoxItemList.add(new LightBoxItem(i.StandardImageUrl, i.GridImageUrl, null));
        }


        // The page list and start position are passed to LightBoxActivity.newInstance with this
        // widget's context.
        LightBoxActivity.newInstance(
                getContext(),
                position, lightBoxItemList);
    }

    /**
     * Order-preserving dedupe by ProductVideo.equals, matching MediaListManager.filterVid so light
     * box pages line up with thumbnail tags.
     */
    private List<FullProduct.ProductVideo> filterVideoItems(List<FullProduct.ProductVideo> videos) {
        List<FullProduct.ProductVideo> toReturn = new ArrayList<>();

        for(FullProduct.ProductVideo v : videos) {
            if(!toReturn.contains(v)) {
                toReturn.add(v);
            }
        }

        return toReturn;
    }
}
