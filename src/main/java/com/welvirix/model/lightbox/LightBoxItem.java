package com.welvirix.model.lightbox;

import java.io.Serializable;

/**
 * Image URL, grid image URL and video URL for one lightbox entry, Serializable so instances can go
 * into Java-serialized containers such as Intent extras.
 */
public class LightBoxItem implements Serializable {
    public String imageUrl;
    public String imageGridUrl;
    public String vodUrl;


    public LightBoxItem(String imageUrl, String imageGridUrl, String vodUrl) {
        this.imageUrl = imageUrl;
        this.imageGridUrl = imageGridUrl;
        this.vodUrl = vodUrl;
    }
}
