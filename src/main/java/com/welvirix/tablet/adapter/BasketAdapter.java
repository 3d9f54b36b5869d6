/*
 * Backs a basket list in which each row shows one item's image, title, price, quantity and size
 * and colour pickers. From a row the user can change the quantity or variant and apply it, or
 * remove the item and pass an undo entry to a wrapping adapter. Each row's ViewHolder is stored on
 * its basket item, so later callbacks reach the row's spinners from the list position. Product
 * details that hold the variant lists are fetched and cached in productDetails under the style
 * code before the first '.' of an item's code, and the spinners are filled once details arrive.
 * Service calls run on plain threads, and their results are posted to one static Handler, which
 * refills the list and redraws.
 */
package com.welvirix.tablet.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirix.R;
import com.welvirix.model.Basket;
import com.welvirix.model.FullProduct;
import com.welvirix.model.Startup;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.widget.ToolbarButton;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BasketAdapter extends BaseAdapter {
	/**
	 * At construction this is the same list object as basket.BasketItems. updateBasket later
	 * clears and refills this object rather than assigning a new one.
	 */
	public List<Basket.GetBasket.BasketItem> list;
    /**
     * Cache of fetched product details, looked up by IsisStyleCode. Because it is a
     * CopyOnWriteArrayList, each loop here iterates a snapshot while network callbacks and posted
     * runnables append or remove entries.
     */
    private List<FullProduct> productDetails;
    private BasketWrapperUndoAdapter parentAdapter;
	private Context context;
	private Activity activity;
    private ToolbarButton basketButton;
	/**
	 * One Handler shared by every instance and created when the class loads. Row and list changes
	 * made from worker threads are posted through it.
	 */
	private static final Handler mHandler = new Handler();
	private int resource;
    /**
     * Reassigned on every getView call, so it holds the quantity layout of the row bound most
     * recently.
     */
    protected RelativeLayout quantityOption;
    public Basket.GetBasket.GetBasketReceiveModel basket;
	
    /**
     * Per-row state, kept both as the row view's tag and on the bound basket item.
     * spinner1Selection and spinner2Selection record the indices that code selected, so the
     * selection listeners can tell a user pick from a programmatic one. position is rewritten on
     * each bind.
     */
    public static class ViewHolder {
        public String ISISProductCode;
        public int position;
        public Spinner spinner1;
        public Spinner spinner2;
        public TextView apply;
        public TextView amountToBuyView;
        public boolean applyVisibility = false;
        public int amountToBuy;
        public int spinner1Selection;
        public int spinner2Selection;
    }
    
    /**
     * list must be set before getQuantity is called for the badge text. A null basket gives an
     * empty list and the text "0". The badge shows only when the parsed count is above zero, e.g.
     * items with quantities 2 and 1 give "3" and a visible badge.
     */
    public BasketAdapter(Context context, Activity act, int resource, Basket.GetBasket.GetBasketReceiveModel basket, ToolbarButton button) {
        if (basket != null && basket.BasketItems != null)
            this.list = basket.BasketItems;
        else
            this.list = new ArrayList<Basket.GetBasket.BasketItem>();
        this.activity = act;
        this.basket = basket;
		this.context = context;
		this.resource = resource;
        this.basketButton = button;
        this.basketButton.setNotificationText(basket != null ? Integer.toString(getQuantity()) : "0");
        this.basketButton.setNotificationVisible(Integer.parseInt(this.basketButton.getNotificationText()) > 0);
        // The cache starts empty, so the first bind of each row starts a details fetch in
        // loadProducts.
        this.productDetails = new CopyOnWriteArrayList<FullProduct>();
    }

    /**
     * Always gives two decimals and no grouping, using the default locale's decimal separator,
     * e.g. 7.5 gives "7.50" and 12 gives "12.00". Callers put the currency symbol in front.
     */
    public static String getPrice(double price) {
        NumberFormat n = new DecimalFormat("0.00");
        return n.format(price);
    }
    
    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    /**
     * Every row reports id 0, so ids do not tell items apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A recycled view is reused only if its tag is a ViewHolder. Otherwise a new row is
        // inflated and its child views are looked up once for the holder.
        if(view == null || view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
            view = LayoutInflater.from(context).inflate(resource, viewGroup, false);
            viewHolder = new ViewHolder();
            // amountToBuy is set only when the holder is created and is not refreshed when the
            // view is reused.
            viewHolder.amountToBuy = list.get(i).Quantity;
            viewHolder.spinner1 = (Spinner)view.findViewById(R.id.Option1);
            viewHolder.spinner2 = (Spinner)view.findViewById(R.id.Option2);
            viewHolder.amountToBuyView = (TextView)view.findViewById(R.id.NumberOfItems);
            viewHolder.apply = (TextView)view.findViewById(R.id.Apply);
            view.setTag(viewHolder); //set the view holder to the created view...
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }
        // Linking the holder to the item lets loadProducts, applyProductDetails,
        // setInitialSpinnerValues and processUpdateRequest reach this row's spinners from the item
        // alone. It has to happen before the loadProducts call below.
        list.get(i).basketViewHolders = viewHolder;
        viewHolder.position = i;
        viewHolder.ISISProductCode = list.get(i).ISISProductCode;
        String imageurl = list.get(i).ImageUrl;
        // A protocol-relative URL gets a scheme: a value starting with "//" gets "http:" put in
        // front.
        if (imageurl.startsWith("//")) {
            imageurl = "http:" + imageurl;
        }

        final ImageView ProductImage = (ImageView) view.findViewById(R.id.basketImage);
        final String imageCode = viewHolder.ISISProductCode;
        Ion.getDefault(context).build(context).load(imageurl).asBitmap().setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap result) {
                // A row rebound to another item meanwhile keeps that item's image.
                if (e == null && result != null && imageCode.equals(viewHolder.ISISProductCode)) {
                    ProductImage.setImageBitmap(result);
                }
            }
        });

        //setting up the objects...
        ImageView minusButton = (ImageView)view.findViewById(R.id.minusButton);
        ImageView plusButton = (ImageView)view.findViewById(R.id.plusButton);
        ImageView bin = (ImageView)view.findViewById(R.id.DeleteButton);
        quantityOption = (RelativeLayout)view.findViewById(R.id.quantity);

        TextView ProductTitle = (TextView) view.findViewById(R.id.ProductTitle);
        TextView PriceOfRow = (TextView) view.findViewById(R.id.PriceOfRow);
        PriceOfRow.setText(Startup.getInstance().currencySymbol + getPrice(list.get(i).Total));
        ProductTitle.setText(list.get(i).StyleDescription);

        // Apply visibility comes from the item, not the holder, so a pending edit still shows
        // Apply after the row is recycled and bound again.
        viewHolder.apply.setVisibility(list.get(i).applyVisible ? View.VISIBLE : View.GONE);
        // The count text is reset to the stored quantity on every bind. The +/- buttons change
        // only this text until Apply sends it.
        viewHolder.amountToBuyView.setText(Integer.toString(list.get(i).Quantity));

        //get a rough idea to see if we need to ask for details.
        loadProducts(i, viewHolder, 0);


        //setup the on item selected listener
        final ViewHolder capt = viewHolder;
        // Shows Apply only when the picked index differs from the one recorded by
        // setInitialSpinnerValues. Programmatic setSelection calls record the index first, so they
        // do not flag a change.
        AdapterView.OnItemSelectedListener spinner1Listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                if (capt.spinner1Selection != pos ) {
                    capt.apply.setVisibility(View.VISIBLE);
                    list.get(capt.position).applyVisible = true;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        // Same rule for the colour spinner, compared with spinner2Selection, which reloadSpinner2
        // may reset to 0.
        AdapterView.OnItemSelectedListener spinner2Listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                if (capt.spinner2Selection != pos) {
                    capt.apply.setVisibility(View.VISIBLE);
                    list.get(capt.position).applyVisible = true;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        viewHolder.spinner1.setOnItemSelectedListener(spinner1Listener);
        viewHolder.spinner2.setOnItemSelectedListener(spinner2Listener);


        //setup the on click listener for bin (remove object)
        bin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal needs confirmation; only Yes starts the worker thread below.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Are you sure you want to remove this product from your basket?")
                        .setTitle("Remove Product");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Taken on the UI thread, which replaces the list.
                        final Basket.GetBasket.BasketItem item = list.get(capt.position);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs off the UI thread. The removal call is made before a
                                // variant is looked up, so it has already happened when the lookup
                                // fails. Details not cached yet are fetched here.
                                FullProduct cached = getProduct(getProductId(item.ISISProductCode));
                                // getProductDetails returns its result synchronously, which is one
                                // reason this runs on the worker thread.
                                final FullProduct product = cached != null ? cached : MainActivity3.basketService.getProductDetails(getProductId(item.ISISProductCode));
                                MainActivity3.basketService.removeFromBasket(item.ISISProductCode);
                                FullProduct.Variants variant = null;
                                // Blank variant descriptions become null, so the match below can
                                // pair them with the "No Size" or "No Colour" placeholder
                                // variants.
                                String option1 = item.ProductVariant1Description.equals("") ? null : item.ProductVariant1Description;
                                String option2 = item.ProductVariant2Description.equals("") ? null : item.ProductVariant2Description;
                                if (product != null && product.AvailableVariants != null) {
                                    for (FullProduct.Variants v : product.AvailableVariants) {
                                        // A variant matches when both options agree, or when one
                                        // option is blank and the variant carries the matching
                                        // placeholder. With both blank, the first variant is
                                        // taken. E.g. an item with size "" and colour "Red"
                                        // matches the variant ("No Size", "Red").
                                        if ((option1 == null && v.Variant1Description.equals("No Size") && option2 != null && option2.equals(v.Variant2Description)) ||
                                            (option1 != null && option1.equals(v.Variant1Description) && option2 == null && v.Variant2Description.equals("No Colour")) ||
                                            (option1 != null && option1.equals(v.Variant1Description) && option2 != null && option2.equals(v.Variant2Description)) ||
                                            (option1 == null && option2 == null)){
                                            variant = v;
                                            break;
                                        }
                                    }
                                }
                                // The variant is needed for the undo entry, so when none is found
                                // no undo is offered and only a toast is shown.
                                if (variant != null) {
                                    Intent intent = new Intent("basket-update");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    // updateBasket fetches the basket on this thread and posts the
                                    // list refill, so the refill is queued on mHandler ahead of
                                    // the undo runnable posted next.
                                    updateBasket();
                                    final FullProduct.Variants v = variant;
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            if (parentAdapter != null) {
                                                removeProductDetails(item.ISISProductCode);
                                                // product is non-null here, because a variant is
                                                // only found when details exist. The undo entry
                                                // keeps the style code, title, matched variant and
                                                // quantity, with the row position passed through
                                                // parentAdapter.getReversePositionOfBase.
                                                parentAdapter.add(new BasketWrapperUndoAdapter.UndoItem(product.IsisStyleCode, item.StyleDescription, v, item.Quantity, parentAdapter.getReversePositionOfBase(capt.position)));
                                                parentAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                } else {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "Was not able to find the product", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });


        // Validation checks only visible spinners and stops at the first one still showing
        // "Select", so at most one toast is shown.
        viewHolder.apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean Continue = true;
                if (capt.spinner1.getVisibility() == View.VISIBLE && "Select".equals(capt.spinner1.getSelectedItem())) {
                    Continue = false;
                    Toast.makeText(context, context.getResources().getString(R.string.please_select_item_size), Toast.LENGTH_SHORT).show();
                } else if (capt.spinner2.getVisibility() == View.VISIBLE && "Select".equals(capt.spinner2.getSelectedItem())) {
                    Continue = false;
                    Toast.makeText(context, context.getResources().getString(R.string.please_select_item_colour), Toast.LENGTH_SHORT).show();
                }

                if (Continue) {
                    // The progress dialog stays until the runnable posted below dismisses it,
                    // whatever the result.
                    final ProgressDialog dialog = ProgressDialog.show(activity, "Updating basket", "Please wait.", true);
                    final Basket.GetBasket.BasketItem item = list.get(capt.position);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // processUpdateRequest makes its service calls synchronously, so it
                            // runs on this worker thread. Its result is compared with the string
                            // "true".
                            final String success = processUpdateRequest(item);
                            //refresh the list view
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent("basket-update");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    dialog.dismiss();
                                    Toast.makeText(context, success.equals("true") ? "Successfully updated." : "Failed to update.", Toast.LENGTH_SHORT).show();
                                    // Apply is hidden and the flag cleared whether or not the
                                    // update succeeded.
                                    capt.apply.setVisibility(View.GONE);
                                    list.get(capt.position).applyVisible = false;
                                    // updateBasket calls the service synchronously, so it gets
                                    // another thread rather than running inside this posted
                                    // runnable.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateBasket();
                                        }
                                    }).start();
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        //this is the decrement button
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the shown count, not amountToBuy, and stops at MinQuantity. E.g. with
                // MinQuantity 1 and text "2", one tap gives "1" and the next tap does nothing.
                if (Integer.parseInt(capt.amountToBuyView.getText().toString()) > list.get(capt.position).MinQuantity) {
                    capt.amountToBuyView.setText(Integer.toString(Integer.parseInt(capt.amountToBuyView.getText().toString()) - 1));
                    list.get(capt.position).applyVisible = true;
                    capt.apply.setVisibility(View.VISIBLE);
                }
            }
        });
        //this is the increment button
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at MaxQuantity and shows the max_item message instead, e.g. with
                // MaxQuantity 5 the tap on "5" only shows the message.
                if (Integer.parseInt(capt.amountToBuyView.getText().toString()) < list.get(capt.position).MaxQuantity) {
                    capt.amountToBuyView.setText(Integer.toString(Integer.parseInt(capt.amountToBuyView.getText().toString()) + 1));
                    list.get(capt.position).applyVisible = true;
                    capt.apply.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.max_item), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Runs after the listeners are set. It records each selection index before calling
        // setSelection, so the listeners see no change.
        setInitialSpinnerValues(i);

        return view;
    }

    /**
     * Fetches details only when none are cached for the item's product id; otherwise it applies
     * the cached ones at once. The callback applies to holder.position, the row's position when
     * the reply arrives, because the holder may have been bound to another item meanwhile.
     */
    private void loadProducts(final int position, final ViewHolder holder, int safety) {
        //request not completed already:
        if (getProduct(getProductId(list.get(position).ISISProductCode)) == null) {
            // productURL is a format string that is filled with the product id.
            Ion.getDefault(context).build(context).load(String.format(Startup.getInstance().productURL, getProductId(list.get(position).ISISProductCode))).setLogging(LOGTAG, Log.DEBUG).as(FullProduct.class).setCallback(new FutureCallback<FullProduct>() {
                @Override
                public void onCompleted(Exception e, FullProduct result) {
                    if (e == null && result != null) {
                        productDetails.add(result);
                        applyProductDetails(holder.position);
                        // Redrawn once here, where the details arrive, not from getView's binding.
                        notifyDataSetChanged();
                    }
                }
            });
        } else {
            applyProductDetails(position);
        }
    }

    /**
     * The tag is the simple name of BaseAdapter, so log lines read "BaseAdapter".
     */
    private static final String LOGTAG = BaseAdapter.class.getSimpleName();
    /**
     * Selects the item's stored size, reloads the colour list for that size, then selects the
     * stored colour. It needs the holder that getView stored on the item. When a stored value is
     * not in the adapter, that spinner's selection and recorded index stay as they were.
     */
    private void setInitialSpinnerValues(int position) {
        String option1 = list.get(position).ProductVariant1Description;
        String option2 = list.get(position).ProductVariant2Description;
        final ViewHolder holder = list.get(position).basketViewHolders;
        Spinner spinnerOption1 = holder.spinner1;
        Spinner spinnerOption2 = holder.spinner2;

        if (spinnerOption1 != null && spinnerOption1.getAdapter() != null) {
            for (int x = 0; x < spinnerOption1.getAdapter().getCount(); x++) {
                if (spinnerOption1.getAdapter().getItem(x).equals(option1)) {
                    holder.spinner1Selection = x;
                    spinnerOption1.setSelection(x);
                    break;
                }
            }
        }

        // Must run between the two selections, because the colour list depends on the size just
        // selected.
        reloadSpinner2(position);

        if (spinnerOption2 != null && spinnerOption2.getAdapter() != null) {

            for (int x = 0; x < spinnerOption2.getCount(); x++) {
                if (spinnerOption2.getAdapter().getItem(x).equals(option2)) {
                    holder.spinner2Selection = x;
                    spinnerOption2.setSelection(x);
                    break;
                }
            }
        }
    }

    /**
     * Fills the size spinner with the distinct Variant1Description values in variant order, e.g.
     * (S,Red), (S,Blue), (M,Red) give [S, M]. With no cached details the list is empty and the
     * spinner is hidden. The adapter is created once and later cleared and refilled, then
     * setInitialSpinnerValues rebuilds the colour list.
     */
    private void applyProductDetails(int position) {
        if (list.get(position) != null && list.get(position).basketViewHolders != null) {
            final ViewHolder holder = list.get(position).basketViewHolders;
            Spinner spinnerOption1 = holder.spinner1;
            List<String> Option1 = new ArrayList<String>();
            FullProduct lastResult = getProduct(getProductId(list.get(position).ISISProductCode));

            //populate size options:
            if (lastResult != null) {
                if (lastResult.AvailableVariants != null) {
                    for (FullProduct.Variants variants : lastResult.AvailableVariants) {
                        if (!Option1.contains(variants.Variant1Description))
                            Option1.add(variants.Variant1Description);
                    }
                }
            }

            if (spinnerOption1.getAdapter() == null) {
                spinnerOption1.setAdapter(new ColorSwatchList(context, R.layout.list_item_swatch, Option1, null));
            } else {
                ((ColorSwatchList) spinnerOption1.getAdapter()).clear();
                ((ColorSwatchList) spinnerOption1.getAdapter()).addAll(Option1);
            }

            //check to see if we need to hide option:
            ((ColorSwatchList) spinnerOption1.getAdapter()).notifyDataSetChanged();
            // Hidden when the adapter's contains reports "No Size" or the adapter has no entries.
            if (((ColorSwatchList) spinnerOption1.getAdapter()).contains("No Size") || spinnerOption1.getAdapter().getCount() == 0) {
                spinnerOption1.setVisibility(View.GONE);
            } else {
                spinnerOption1.setVisibility(View.VISIBLE);
            }
            setInitialSpinnerValues(position);
        }
    }

    /**
     * Picks one of two paths. A remove-then-add runs when a spinner or its selection is missing,
     * or when a real option differs from the item's current variant. Otherwise a single
     * updateBasket call handles a quantity-only change. Returns "true" or "false" on the long path
     * and the service's string on the short one. It runs on a worker thread and takes lastResult
     * from the cache.
     */
    private String processUpdateRequest(Basket.GetBasket.BasketItem item) {
        ViewHolder holder = item.basketViewHolders;
        Spinner spinnerOption1 = holder.spinner1;
        Spinner spinnerOption2 = holder.spinner2;
        FullProduct lastResult = getProduct(getProductId(item.ISISProductCode));

        //perform update request
        if (spinnerOption1 == null
                || spinnerOption1.getSelectedItem() == null
                || spinnerOption2 == null
                || spinnerOption2.getSelectedItem() == null
                || (!spinnerOption1.getSelectedItem().equals("Select") && !spinnerOption1.getSelectedItem().equals("No Size") && !spinnerOption1.getSelectedItem().toString().equals(item.ProductVariant1Description))
                || (!spinnerOption2.getSelectedItem().equals("Select") && !spinnerOption2.getSelectedItem().equals("No Colour") && !spinnerOption2.getSelectedItem().toString().equals(item.ProductVariant2Description))) {
            // E.g. a size spinner on "M" while the item holds "S" takes this path. "Select" and
            // "No Size" count as unchanged.
            int count;
            Log.d(LOGTAG, "Using longer update process");
            //remove then add
            count = 0;
            boolean removed;
            // Each loop makes at most four service calls. When the fourth call fails too, the
            // counter passes 3 and "false" is returned.
            do {
                removed = MainActivity3.basketService.removeFromBasket(item.ISISProductCode);
                if (!removed && ++count > 3)
                    return "false";
            } while (!removed);

            //add the request
            count = 0;
            Basket.AddToBasket.AddToBasketReceiveModel success;
            do {
                // Placeholders replace "Select" and null: the size goes as "No Size" and the
                // colour as "No Colour". The quantity is parsed from the shown text.
                success = MainActivity3.basketService.addToBasket(lastResult.IsisStyleCode,
                        spinnerOption1.getSelectedItem() != null && !spinnerOption1.getSelectedItem().equals("Select") ? spinnerOption1.getSelectedItem().toString() : "No Size",
                        spinnerOption2.getSelectedItem() != null && !spinnerOption2.getSelectedItem().equals("Select") ? spinnerOption2.getSelectedItem().toString() : "No Colour",
                        Integer.parseInt(holder.amountToBuyView.getText().toString()), false, "");
                if ((success == null || !success.HasAdded) && ++count > 3) {
                    // The removed item is put back as it was.
                    MainActivity3.basketService.addToBasket(lastResult.IsisStyleCode, item.ProductVariant1Description.equals("") ? "No Size" : item.ProductVariant1Description,
                            item.ProductVariant2Description.equals("") ? "No Colour" : item.ProductVariant2Description, item.Quantity, false, "");
                    return "false";
                }
            } while (success == null || !success.HasAdded);
            return "true";
        } else {
            Log.d(LOGTAG, "Using shorter update process");
            // Passes the style id as a string and the shown count without parsing it.
            return MainActivity3.basketService.updateBasket(
                    lastResult,
                    spinnerOption1.getSelectedItem() != null && !spinnerOption1.getSelectedItem().equals("Select") ? spinnerOption1.getSelectedItem().toString() : "No Size",
                    spinnerOption2.getSelectedItem() != null && !spinnerOption2.getSelectedItem().equals("Select") ? spinnerOption2.getSelectedItem().toString() : "No Colour",
                    Integer.toString(item.StyleId),
                    holder.amountToBuyView.getText().toString());
        }
    }

    //returns the part of the code before the first '.', or null if there is none
    private String getProductId(String code) {
        // E.g. "12345.0042" gives "12345". A code with no '.' gives null, which matches no cached
        // product.
        StringBuilder toReturn = new StringBuilder();
        for (char c : code.toCharArray()) {
            if (c != '.') {
                toReturn.append(c);
            } else {
                return toReturn.toString();
            }
        }
        return null;
    }

    /**
     * Builds the colour list from variants whose size equals spinner1's current selection or is
     * "No Size", keeping each colour once. E.g. (S,Red), (M,Blue), (No Size,Green) with S selected
     * give [Red, Green].
     */
    private void reloadSpinner2(int position) {
        final ViewHolder holder = list.get(position).basketViewHolders;
        Spinner spinnerOption1 = holder.spinner1;
        Spinner spinnerOption2 = holder.spinner2;
        FullProduct lastResult = getProduct(getProductId(list.get(position).ISISProductCode));
        List<String> Option2 = new ArrayList<String>();

        if (lastResult != null) {
            if (lastResult.AvailableVariants != null) {
                for (FullProduct.Variants variants : lastResult.AvailableVariants) {
                    //only populate matching items...
                    if (!Option2.contains(variants.Variant2Description) && (variants.Variant1Description.equals(spinnerOption1.getSelectedItem()) || variants.Variant1Description.equals("No Size"))) {
                        Option2.add(variants.Variant2Description);
                    }
                }
            }
        }

        if (spinnerOption2.getAdapter() == null) {
            spinnerOption2.setAdapter(new ColorSwatchList(context, R.layout.list_item_swatch, Option2, null));
        } else {
            ((ColorSwatchList) spinnerOption2.getAdapter()).clear();
            ((ColorSwatchList) spinnerOption2.getAdapter()).addAll(Option2);
        }

        //check to see if we need to hide option:
        ((ColorSwatchList) spinnerOption2.getAdapter()).notifyDataSetChanged();
        // Hidden when the adapter's contains reports either placeholder spelling or the adapter is
        // empty.
        if (((ColorSwatchList) spinnerOption2.getAdapter()).contains("No Colour") || ((ColorSwatchList) spinnerOption2.getAdapter()).contains("No Color") || spinnerOption2.getAdapter().getCount() == 0) {
            spinnerOption2.setVisibility(View.GONE);
        } else {
            spinnerOption2.setVisibility(View.VISIBLE);
        }

        // With more than one colour, the first is selected and 0 is recorded first, so the
        // listener sees no change. setInitialSpinnerValues may then select the stored colour.
        if (spinnerOption2.getAdapter().getCount() > 1) {
            holder.spinner2Selection = 0;
            spinnerOption2.setSelection(0);
        }

        quantityOption.setVisibility(View.VISIBLE);
    }

    /**
     * Empties the list in place; a null list is left null.
     */
    public void clear() {
        if (list != null)
            list.clear();
    }

    /**
     * Appends to the list, or creates one from the collection when list is null. The raw
     * Collection is added without a type check.
     */
    public void addAll(Collection collection) {
        if (list != null)
            list.addAll(collection);
        else
            list = new ArrayList<Basket.GetBasket.BasketItem>(collection);
    }

    /**
     * Reads the basket from the service on the calling thread, so the callers here call it from
     * worker threads. It starts fetches for any missing details, then posts the list refill to
     * mHandler, so the list itself changes only on that thread.
     */
    public void updateBasket() {
        this.basket = MainActivity3.basketService.getBasket();
        updateProductDetails();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (list == null)
                    list = new ArrayList<Basket.GetBasket.BasketItem>();
                list.clear();
                if (basket != null && basket.BasketItems != null)
                    list.addAll(basket.BasketItems);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Also redraws the wrapper and sets the badge's visibility from its current text. Within this
     * file that text is set only in the constructor.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        //parent update
        if (parentAdapter != null)
            parentAdapter.notifyDataSetChanged();

        this.basketButton.setNotificationVisible(Integer.parseInt(this.basketButton.getNotificationText()) > 0);
    }

    /**
     * Linear search for the first cached product whose IsisStyleCode equals the id. Returns null
     * when nothing matches or the id is null.
     */
    private FullProduct getProduct(String productCode) {
        if (productDetails != null) {
            for (FullProduct product : productDetails) {
                if (product.IsisStyleCode != null && product.IsisStyleCode.equals(productCode)) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Starts one asynchronous fetch for each basket item without cached details and only appends
     * the results. It does not touch row views, so the spinners pick up the details on the next
     * bind.
     */
    private void updateProductDetails() {
        if (basket != null && basket.BasketItems != null) {
            for (Basket.GetBasket.BasketItem item : basket.BasketItems) {
                if (!hasProductDetails(item)) {
                    Ion.getDefault(activity).build(activity).load(String.format(Startup.getInstance().productURL, getProductId(item.ISISProductCode))).as(FullProduct.class).setCallback(new FutureCallback<FullProduct>() {
                        @Override
                        public void onCompleted(Exception e, FullProduct result) {
                            if (e == null && result != null) {
                                productDetails.add(result);
                            }
                        }
                    });
                }
            }
        }
    }
    /**
     * Same lookup as getProduct, but returns a boolean and gives false for a null code before
     * getProductId is reached.
     */
    private boolean hasProductDetails(Basket.GetBasket.BasketItem item) {
        if (item.ISISProductCode != null) {
            String id = getProductId(item.ISISProductCode);
            if (productDetails != null) {
                for (FullProduct product : productDetails) {
                    if (product.IsisStyleCode != null && product.IsisStyleCode.equals(id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Appends without checking for duplicates; getProduct returns the first match.
     */
    public void addProductDetails(FullProduct product) {
        this.productDetails.add(product);
    }

    /**
     * Removals are posted to mHandler's thread, where the details are also appended, rather than
     * done inside the loop.
     */
    private void removeProductDetails(String id) {
        if (productDetails != null) {
            for (final FullProduct product : productDetails) {
                if (product.IsisStyleCode != null && product.IsisStyleCode.equals(id)) {
                    // Called from a runnable already running on mHandler, so each removal posted
                    // here runs after that runnable finishes.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            productDetails.remove(product);
                        }
                    });
                }
            }
        }
    }

    /**
     * Sum of the item quantities, e.g. quantities 2 and 3 give 5, and an empty list gives 0. It
     * needs a non-null list.
     */
    public int getQuantity() {
        int toReturn = 0;
        for (Basket.GetBasket.BasketItem item : list) {
            toReturn += item.Quantity;
        }
        return toReturn;
    }

    /**
     * A null parent is allowed; the undo entry and the wrapper refresh are then skipped.
     */
    public void setWrapperAdapter(BasketWrapperUndoAdapter parentAdapter) {
        this.parentAdapter = parentAdapter;
    }
}
