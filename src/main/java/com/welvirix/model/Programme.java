/*
 * Describes one scheduled programme, mapping lowercase JSON keys onto camel-case fields, with
 * equality by showId.
 */
package com.welvirix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Programme {
    public String title, description, showId, uvid;
    @SerializedName("imagethumbnail")
    public String imageThumbnail;
    @SerializedName("showstarttime")
    public long showStartTime;
    @SerializedName("showendtime")
    public long showEndTime;
    /**
     * Kept as a string, not a boolean.
     */
    @SerializedName("hasproducttimes")
    public String hasProductTimes;
    public List<String> presenters;

    @SerializedName("streamurl")
    public StreamUrl streamUrl;

    public static class StreamUrl {
        public String http_m3u;
        public Mp4 rtsp_mp4;
        public Mp4 http_mp4;

        static class Mp4 {
            /**
             * JSON keys such as "1200" cannot be Java names, so SerializedName maps them onto
             * these fields.
             */
            @SerializedName("1200")
            public String twelve00;
            @SerializedName("800")
            public String eight00;
            @SerializedName("500")
            public String five00;
        }
    }

    /**
     * The start time is in seconds; e.g. 1500 gives 1500000 milliseconds.
     */
    public long getTimesInMillis() {
        return showStartTime * 1000;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Programme && showId.equals(((Programme)o).showId);
    }
}
