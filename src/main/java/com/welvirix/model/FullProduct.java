/*
 * Models one product's full details as parsed from JSON: variants, images, pricing, tabs, videos,
 * promotions and quantity limits. BasketService reads AvailableVariants and IsisStyleCode from it
 * to pick the variant it sends to the basket. Nested value types hold each JSON section, so a
 * field left out of the reply stays null or zero.
 */
package com.welvirix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

/**
 * Parcels as one Gson JSON string; equality and the hash are by IsisStyleCode alone.
 */
public class FullProduct implements Parcelable {

    /**
     * Distinct from AvailableVariants, which is the list the basket code searches.
     */
    public List<Variants> Variants;
    public List<ProductImages> ProductImages;
    public ProductReplacementPlan ProductReplacementPlan;
    public String IsisStyleCode;
    public int IsisStyleId;
    public String Name;
    public PricingModel PricingModel;
    public boolean InternationalDeliveryAvailable;
    public String Headline;
    public boolean IsInStock;
    public FlexiPayModel FlexiPayModel;
    public List<String> Images;
    public List<ProductVideo> ProductVideos;
    /**
     * Searched in list order by BasketService, whose fallback add takes its first entry.
     */
    public List<Variants> AvailableVariants;
    public List<Tab> Tabs;
    public TagManProduct TagManProduct;
    public BazaarVoiceStarRatingsModel BazaarVoiceStarRatingsModel;
    public int MaxQuantity;
    public int MinQuantity;
    public List<ApplicablePromotions> ApplicablePromotions;

    /**
     * Inner, not static, so each instance holds a reference to its FullProduct; videos are equal
     * by VideoRefId.
     */
    public class ProductVideo {
        public String VideoRefId;
        public int VideoFileId;
        public String VideoFileURL;

        @Override
        public boolean equals(Object o) {
            return o instanceof ProductVideo && ((ProductVideo)o).VideoRefId.equals(VideoRefId);
        }
    }

    /**
     * Must read exactly the one string that writeToParcel wrote, or the parse gets the wrong data.
     */
    public static FullProduct readFromParcel(Parcel parcel) {
        return new Gson().fromJson(parcel.readString(), FullProduct.class);
    }

    public static final Parcelable.Creator<FullProduct> CREATOR = new Parcelable.Creator<FullProduct>() {
        @Override
        public FullProduct createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public FullProduct[] newArray(int size) {
            // Only allocates the array; its entries stay null.
            return new FullProduct[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Nested lists and models go into the same JSON string, so the Variants parcel methods
        // play no part here.
        parcel.writeString(new Gson().toJson(this));
    }

    @Override
    public boolean equals(Object o) {
        // Two products with the same style code are equal whatever their other fields.
        return o instanceof FullProduct && ((FullProduct)o).IsisStyleCode.equals(IsisStyleCode);
    }

    @Override
    public int hashCode() {
        // A null style code hashes to 0.
        return IsisStyleCode != null ? IsisStyleCode.hashCode() : 0;
    }

    public final static class ApplicablePromotions {
        public int Id;
        public String Name;
        public String HTML;
    }

    /**
     * Has no fields, so Gson ignores whatever the JSON holds under this key.
     */
    public final static class BazaarVoiceStarRatingsModel {

    }

    public final static class TagManProduct {
        public String Id;
        public String Name;
        public String ProductCode;
        public double Price;
        public double Tax;
        public String CategoryId;
        public int Quantity;
        public double OriginalPrice;
    }

    public final static class FlexiPayModel {
        public String HeaderText;
        public List<String> FlexiPayPlans;
    }

    public final static class PricingModel {
        public boolean ShowPreviousPrice, ShowClubMemberPrice, ShowPostageAndPackaging;
        public double PreviousPrice, PreviousPriceSavingPercent, Price, ClubMemberPrice, ClubMemberPriceSavingPercent, PostageAndPackaging;
    }

    public final static class Tab {
        public String Header, ContentMarkup;
    }

    public final static class VariantOneOptions {
        public String Value;
        public String Text;
        public boolean Selected;
    }

    public final static class ProductImages {
        public String StandardImageUrl, GridImageUrl;
    }

    public final static class Variants implements Parcelable {
        /**
         * BasketService matches Variant1Description to a size, with "No Size" when absent, and
         * Variant2Description to a colour, with "No Colour"; ISISProductCode names the variant in
         * updates.
         */
        public String Variant1Description, ISISProductCode, Variant1Code,Variant2Description,Variant2Code,Variant1SwatchUrl, Variant2SwatchUrl, StockLevel;
        public boolean IsLowStock;
        /**
         * Each is joined with its code by "~" when an item is added.
         */
        public int ISISVariant1Id,ISISVariant2Id;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {

        }
    }

    public final static class ProductReplacementPlan {
        public int Quantity,PlanCover;
        public double TotalPriceForQuantity,Price;
        public boolean HasBeenAddedToBasket,IsAvailable,FlexiPayAvailable;
        public String IsisStyleCode;
    }
}
