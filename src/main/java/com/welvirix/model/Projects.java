/*
 * Gson target for a project listing: the projects plus the filters offered with them.
 */
package com.welvirix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Projects {

    @SerializedName("Projects")
    public List<Project> projects;
    @SerializedName("Filters")
    public List<Filter> filters;

    /**
     * Static, so Gson can build each filter without an enclosing Projects instance.
     */
    public static class Filter {
        @SerializedName("FilterId")
        public int filterId;
        @SerializedName("FilterType")
        public String filterType;
        @SerializedName("FilterText")
        public String filterText;
        @SerializedName("ThumbnailImage")
        public String thumbnailImage;
        @SerializedName("Count")
        public int count;
    }
}
