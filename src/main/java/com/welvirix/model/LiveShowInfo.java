/*
 * Describes a live show: success flag, times, text, presenters, featured products and stream
 * address.
 */
package com.welvirix.model;

import java.util.List;

public class LiveShowInfo {
    public boolean success = false;
    public long time;
    public long showstarttime = 0;
    public long showendtime = 0;
    public String showId, title, description, imagethumbnail;
    public List<String> presenters;
    public List<Product> items;
    /**
     * Non-null by default; parsed data may replace it.
     */
    public StreamInfo streamurl = new StreamInfo();

    public class StreamInfo {
        public String http_m3u;
    }
}
