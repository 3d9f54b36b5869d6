/*
 * Groups, for each basket operation, its HTTP verb and the request and response shapes that
 * BasketService turns into JSON and back. Each operation type exposes its verb through a static
 * getMethod, and its nested classes mirror the server's field names, which is why the fields are
 * capitalized. Send models carry numbers and flags as strings while receive models use typed
 * fields, and item data has different shapes in the add and get replies.
 */
package com.welvirix.model;

import com.welvirix.tablet.adapter.BasketAdapter;

import java.util.List;

public class Basket {

    /**
     * Adding an item; BasketService fills every send field and leaves unused ones as empty
     * strings.
     */
    public static class AddToBasket implements BasketModel {
        public static String getMethod() {return "POST";}

        /**
         * All values are strings, e.g. Quantity 2 goes as "2" and IsPersonalised as "false".
         */
        public static class AddToBasketSendModel {
            public String BasketId;
            public String IsisStyleCode;
            public String FullVariantCodeOne;
            public String FullVariantCodeTwo;
            public String PersonalisationText;
            public String MaxNumberOfColumns;
            public String MaxNumberOfRows;
            public String IsPersonalised;
            public String Quantity;
            public String HasAdded;
            public String Message;
            public String ProductReplacementPlanIsSelected;
            public String ProductReplacementPlanIsisStyleCode;
            }

        /**
         * The server's reply; its BasketId becomes the service's current basket id.
         */
        public static class AddToBasketReceiveModel {
            public int BasketId;
            public String IsisStyleCode;
            public String FullVariantCodeOne;
            public String FullVariantCodeTwo;
            public String VariantCodeOne;
            public String VariantCodeTwo;
            public int MaxNumberOfColumns;
            public int Quantity;
            public boolean HasAdded;
            public String Message;
            public boolean ProductReplacementPlanIsSelected;
        }

        /**
         * Totals arrive as strings, unlike the numeric totals in GetBasketReceiveModel.
         */
        public static class MiniBasketModel {
            public int TotalItemCount;
            public String OrderTotal;
            public String EstimatedTax;
            public String Subtotal;
            public String IsAvailableForFlexiPay;
            public String TotalDiscountVouchers;
            public String TotalPostageAndPackaging;
            public String TotalPromotionalDiscount;
            public String Vat;
            public List<BasketItem> BasketItems;
        }

        public static class BasketItem {
            public String IsisProductCode;
            public String BasketItemPrice;
            public String StyleDescription;
            public String VariantCombinedDescription;
            public String ImageUrl;
            public int Quantity;
        }
    }

    /**
     * Reading the whole basket by its id.
     */
    public static class GetBasket implements BasketModel {
        public static String getMethod() {return "GET";}

        public static class GetBasketReceiveModel {
            public int BasketId;
            public String StyleId;
            public double OrderTotal;
            public double Subtotal;
            public double TotalDiscount;
            public int ItemCount;
            public List<BasketItem> BasketItems;
            /**
             * Boxed, so a missing tax stays null, while the other numbers default to 0.
             */
            public Double EstimatedTax;
            /**
             * False makes BasketService reset its id to "0".
             */
            public boolean BasketExists;
            public double VAT;
            public double TotalPostageAndPackaging;
            public double TotalDiscountVouchers;
            public double TotalPromotionalDiscount;
            public boolean IsAvailableForFlexiPay;
        }

        public static class BasketItem {
            public long BasketItemId;
            public int StyleId;
            public String ISISProductCode;
            public int Quantity;
            public String StyleDescription;
            public String VariantCombinedDescription;
            public String ImageUrl;
            public double Total;
            public String ProductVariantCombinedDescription;
            public String ProductVariant1Description;
            public String ProductVariant2Description;
            public int MinQuantity;
            public int MaxQuantity;
            /**
             * Gson skips transient fields, so view state held here is never sent or read as JSON.
             */
            public transient BasketAdapter.ViewHolder basketViewHolders;
            public transient boolean applyVisible = false;
        }
    }

    /**
     * Removing one product, named by its ISIS product code in the request body.
     */
    public static class RemoveProduct implements BasketModel {
        public static String getMethod() {return "DELETE";}

        public static class RemoveBasketSendModel {
            public String IsisProductCode;
        }

        public static class RemoveBasketReceiveModel {
            public boolean Success;
            public String BasketId;
            public String IsisProductCode;
        }
    }

    /**
     * The response field is package-private, so only this package can read it.
     */
    public static class GetProduct implements BasketModel {
        public static String getMethod() {return "GET";}

        public static class GetProductReceiveModel {
            FullProduct fullProduct;
        }
    }

    public static class UpdateBasket implements BasketModel {
        public static String getMethod() {return "PUT";}

        /**
         * One shape serves both the PUT body and the reply, whose Success string BasketService
         * returns.
         */
        public static class UpdateBasketModel {
            public String UpdateISISProductCode;
            public String UpdateStyleId;
            public String UpdateQuantity;
            public String Success;
        }
    }
}
