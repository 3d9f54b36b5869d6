/*
 * Keeps a shopping basket id in step with a remote basket service and the device's stored
 * preferences, and runs add, remove, update and read calls against that basket. Each network call
 * goes through Ion and blocks on get(), so callers must stay off the main thread. The id starts
 * from preferences in a background lookup, is replaced by whatever id an add returns, and is
 * written back to preferences only by close or cleanBasket. The value "0" stands for no basket yet
 * and is put in the URL as is; the reply of an add then supplies the id used from then on.
 */
package com.welvirix.model;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;

import java.util.Iterator;

public class BasketService {

    /**
     * Preference key under which the id survives restarts.
     */
    private static final String BASKET_ID_KEY = "Basket_Id";
    private static final String LOGTAG = BasketService.class.getSimpleName();
    private Context context;
    /**
     * Plugged into basketURL through String.format for each request.
     */
    public String BasketId;
    /**
     * Set only when the startup lookup fetches a stored basket; the other calls return their
     * results instead.
     */
    public Basket.GetBasket.GetBasketReceiveModel Basket;

    /**
     * Loads the stored basket on a background thread, so BasketId and Basket may still be unset
     * right after construction; an add waits for the lookup to end.
     */
    public BasketService(Context context) {
        this.context = context;
        new Thread(new Runnable() {
            public void run() {
                getSystemBasket();
            }
        }).start();
    }

    /**
     * Persists the current id with apply(), which writes in the background.
     */
    public void close() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(BASKET_ID_KEY, BasketId).apply();
    }

    /**
     * Synchronized with the add that takes a variant, so that add cannot read BasketId before this
     * lookup ends.
     */
    private synchronized void getSystemBasket() {
        BasketId = PreferenceManager.getDefaultSharedPreferences(context).getString(BASKET_ID_KEY, null);
        Log.d(LOGTAG, "System stored BasketId = " + BasketId);
        // A stored null, the text "null" or "0" all mean no basket; no request is made then.
        if (BasketId == null || BasketId.equals("null") || BasketId.equals("0")) {
            BasketId = "0";
        } else {
            try {
                // Blocking fetch of the stored basket; a failure logs and keeps the stored id as
                // is.
                Basket = Ion.getDefault(context).build(context).load(String.format(Startup.getInstance().basketURL, BasketId)).as(Basket.GetBasket.GetBasketReceiveModel.class).get();
                // When the server reports no such basket, the id falls back to "0" so the next add
                // starts afresh.
                if (!Basket.BasketExists) {
                    BasketId = "0";
                }
            } catch (Exception e) {
                Log.e(LOGTAG, "Failed to contact basket");
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears cookies and resets the id to "0" both stored and in memory; the lookup that follows
     * reads "0" back, since apply() updates the in-memory preferences at once, so it makes no
     * request and leaves the Basket field as it was.
     */
    public void cleanBasket() {
        clearCookies();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(BASKET_ID_KEY, "0").apply();
        BasketId = "0";
        getSystemBasket();
    }

    /**
     * Drops cookies from both the WebView cookie store and Ion's HTTP client so neither keeps a
     * session; syncing before and after flushes pending changes, and cookies are accepted again
     * afterwards.
     */
    public void clearCookies() {
        if (context != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            CookieSyncManager.getInstance().sync();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().sync();
            cookieManager.setAcceptCookie(true);
            Ion.getDefault(context).getCookieMiddleware().getCookieStore().removeAll();
            Ion.getDefault(context).getCookieMiddleware().clear();
        } else {
            Log.e(LOGTAG, "Context is null !!!");
        }
    }

    public synchronized Basket.AddToBasket.AddToBasketReceiveModel addToBasket(String IsisStyleCode, FullProduct.Variants variant, int quantity, boolean prp, String prpIsis) {
        Basket.AddToBasket.AddToBasketSendModel send = new Basket.AddToBasket.AddToBasketSendModel();
        send.BasketId = BasketId;
        send.IsisStyleCode = IsisStyleCode;

        if (variant != null) {
            // Codes join with "~", e.g. Variant1Code "M" and ISISVariant1Id 42 give "M~42".
            send.FullVariantCodeOne = variant.Variant1Code + "~" + variant.ISISVariant1Id;
            send.FullVariantCodeTwo = variant.Variant2Code + "~" + variant.ISISVariant2Id;
        } else {
            // No variant sends empty codes.
            send.FullVariantCodeOne = "";
            send.FullVariantCodeTwo = "";
        }

        send.PersonalisationText = "";
        send.MaxNumberOfColumns = "";
        send.MaxNumberOfRows = "";
        send.IsPersonalised = "false";
        send.Quantity = Integer.toString(quantity);
        send.HasAdded = "false";
        send.Message = "";

        send.ProductReplacementPlanIsSelected = Boolean.toString(prp);
        send.ProductReplacementPlanIsisStyleCode = prpIsis;

        String url;
        // A null id and "0" both put "0" in the URL.
        if (BasketId == null || BasketId.equals("0")) {
            url = String.format(Startup.getInstance().basketURL, "0");
        } else {
            url = String.format(Startup.getInstance().basketURL, BasketId);
        }

        Basket.AddToBasket.AddToBasketReceiveModel receive;
        try {
            // POST with a 20-second timeout; the send model goes through Gson to text and back to
            // a JsonObject for the body.
            receive = Ion.getDefault(context).build(context).load("POST", url).setTimeout(20000).setJsonObjectBody(new JsonParser().parse(new Gson().toJson(send)).getAsJsonObject()).as(Basket.AddToBasket.AddToBasketReceiveModel.class).get();

            // Later calls use the id the server returns, e.g. "0" goes out, 5123 comes back, and
            // BasketId becomes "5123".
            BasketId = Integer.toString(receive.BasketId);
        } catch (Exception e) {
            // On failure the caller gets null and BasketId keeps its old value.
            receive = null;
            e.printStackTrace();
        }
        return receive;
    }

    /**
     * "No Size" and "No Colour" stand for a missing size or colour; e.g. size "M" with colour null
     * matches Variant1Description "M" and Variant2Description "No Colour". With both null the
     * first variant is taken; no match adds with a null variant. Returns null when the product's
     * details can't be had.
     */
    public Basket.AddToBasket.AddToBasketReceiveModel addToBasket(String styleId, String size, String colour, int quantity, boolean prp, String prpIsis) {
        FullProduct fullProduct = getProductDetails(styleId);
        FullProduct.Variants foundVariant = null;
        if (fullProduct == null) {
            return null;
        }
        if (fullProduct.AvailableVariants != null) {
            for (FullProduct.Variants var : fullProduct.AvailableVariants) {
                // Size null with colour "Red" needs Variant1Description "No Size" and
                // Variant2Description "Red"; size "M" with colour "Red" needs both to match; the
                // first match in list order wins.
                if ((size == null && var.Variant1Description.equals("No Size") && (colour != null && colour.equals(var.Variant2Description))) || (size != null && size.equals(var.Variant1Description) && colour == null && var.Variant2Description.equals("No Colour")) || (size != null && size.equals(var.Variant1Description) && colour != null && colour.equals(var.Variant2Description)) || (size == null && colour == null)) {
                    foundVariant = var;
                    break;
                }
            }
        }
        return addToBasket(styleId, foundVariant, quantity, prp, prpIsis);
    }

    /**
     * Uses the first available variant and no replacement plan; any exception, e.g. from a null
     * product or an empty variant list, yields null.
     */
    public Basket.AddToBasket.AddToBasketReceiveModel addToBasket(FullProduct fullProduct, int quantity) {
        Basket.AddToBasket.AddToBasketReceiveModel response = null;
        try {
            response = addToBasket(fullProduct.IsisStyleCode, fullProduct.AvailableVariants.get(0), quantity, false, "");
        } catch (Exception e) {
        }

        return response;
    }

    /**
     * Sends the product code in a DELETE body to the current basket URL; a failed call gives
     * false, otherwise the server's Success flag.
     */
    public boolean removeFromBasket(String ProductCode) {
        Basket.RemoveProduct.RemoveBasketSendModel send = new Basket.RemoveProduct.RemoveBasketSendModel();
        send.IsisProductCode = ProductCode;
        Basket.RemoveProduct.RemoveBasketReceiveModel receive;
        try {
            receive = Ion.getDefault(context)
                    .build(context)
                    .load("DELETE",
                            String.format(Startup.getInstance().basketURL, BasketId))
                    .setJsonObjectBody(
                            new JsonParser().parse(
                                    new Gson().toJson(send)).getAsJsonObject())
                    .as(Basket.RemoveProduct.RemoveBasketReceiveModel.class).get();
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to remove item from basket");
            e.printStackTrace();
            return false;
        }
        return receive.Success;
    }

    /**
     * Fetches the current basket without changing BasketId or the Basket field; null on failure.
     */
    public Basket.GetBasket.GetBasketReceiveModel getBasket() {
        Basket.GetBasket.GetBasketReceiveModel receive = null;
        try {
            Log.d(LOGTAG, "Get basket: " + BasketId);
            Log.d(LOGTAG, "Get basket url: " + String.format(Startup.getInstance().basketURL, BasketId));
            receive = Ion.getDefault(context)
                    .build(context)
                    .load(String.format(Startup.getInstance().basketURL, BasketId))
                    .as(Basket.GetBasket.GetBasketReceiveModel.class).get();
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to get basket");
            e.printStackTrace();
        }
        return receive;
    }

    /**
     * Blocking GET of productURL formatted with styleId; null on failure.
     */
    public FullProduct getProductDetails(String styleId) {
        FullProduct fullProduct;
        try {
            Log.d(LOGTAG, "Product url: " + String.format(Startup.getInstance().productURL, styleId));
            fullProduct = Ion.getDefault(context)
                    .build(context)
                    .load(String.format(Startup.getInstance().productURL,styleId))
                    .as(FullProduct.class).get();
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to get product details");
            e.printStackTrace();
            fullProduct = null;
        }
        return fullProduct;
    }

    /**
     * Looser than the add lookup: a null size matches any variant with "No Size", whatever the
     * colour; a given size needs a colour match, or "No Colour" when colour is null.
     */
    public String updateBasket(FullProduct fullProduct, String size, String colour, String styleId, String quantity) {
        Basket.UpdateBasket.UpdateBasketModel response = new Basket.UpdateBasket.UpdateBasketModel();
        FullProduct.Variants foundVariant = null;
        if (fullProduct != null) {
            if (fullProduct.AvailableVariants != null) {
                for (FullProduct.Variants var : fullProduct.AvailableVariants) {
                    if ((size == null && var.Variant1Description.equals("No Size")) || (size != null && size.equals(var.Variant1Description) && ((colour == null && var.Variant2Description.equals("No Colour")) || (colour != null && colour.equals(var.Variant2Description))))) {
                        foundVariant = var;
                        break;
                    }
                }
            }
        }

        if (foundVariant == null) {
            // No matching variant, or a null product, gives "false" without a request.
            return "false";
        } else {
            Log.d(LOGTAG, "UpdateQuery: ISISProductCode - " + foundVariant.ISISProductCode + " StyleId - " + styleId + " Quantity - " + quantity);
            // The request's Success is empty; the reply replaces the whole object.
            response.Success = "";
            response.UpdateISISProductCode = foundVariant.ISISProductCode;
            response.UpdateStyleId = styleId;
            response.UpdateQuantity = quantity;

            try {
                Log.d(LOGTAG, "Update url: " + String.format(Startup.getInstance().basketURL, BasketId));

                        response = Ion.getDefault(context)
                                        .build(context)
                                        .load("PUT",
                                                String.format(Startup.getInstance().basketURL, BasketId))
                                        .setJsonObjectBody(
                                                new JsonParser().parse(
                                                        new Gson().toJson(response)).getAsJsonObject())
                                        .as(Basket.UpdateBasket.UpdateBasketModel.class).get();
            } catch (Exception e) {
                Log.e(LOGTAG, "Failed to upload basket");
                e.printStackTrace();
                return "false";
            }

            Log.d(LOGTAG, "Success for update: " + response.Success);

            // The server's Success text, which is null if the reply leaves it out.
            return response.Success;
        }
    }
}
