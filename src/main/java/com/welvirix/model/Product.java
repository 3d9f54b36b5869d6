/*
 * Describes one product with its price, rating, stock, air time slots and videos.
 */
package com.welvirix.model;

import java.util.List;

public class Product {

    public int itemcode;
    public String description;
    public String price;
    public String imagethumbnail;
    /**
     * Stays -1 when the parsed data has no rating.
     */
    public float rating = -1;
    /**
     * Defaults to one unit.
     */
    public int quantity = 1;
    /**
     * 0 means out of stock.
     */
    public int stockstatus;
    public List<AirTimes> airtimes;
    public List<ProductVideo> ProductVideos;

    public class AirTimes {
        public long startseconds;
        public long endseconds;
    }

    /**
     * Separate from FullProduct.ProductVideo and without its equals, so videos compare by
     * identity.
     */
    public class ProductVideo {
        public String VideoRefId;
        public int VideoFileId;
        public String VideoFileURL;
    }

    /**
     * Equality and the hash use itemcode only; toString gives the same code, e.g. 1234 becomes
     * "1234".
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Product && itemcode == ((Product)o).itemcode;
    }

    @Override
    public int hashCode() {
        return itemcode;
    }

    public String toString() {
        return Integer.toString(itemcode);
    }
}
