/*
 * Maps a craft project's capitalized JSON keys, e.g. ProjectName, onto camel-case fields.
 */
package com.welvirix.model;

import com.google.gson.annotations.SerializedName;

public class Project {
    @SerializedName("ProjectName")
    public String projectName;
    @SerializedName("Thumbnail")
    public String thumbnail;
    /**
     * A float, unlike the other fields, which are strings.
     */
    @SerializedName("ProjectRating")
    public float projectRating;
    @SerializedName("SkillLevel")
    public String skillLevel;
    @SerializedName("CraftType")
    public String craftType;
    @SerializedName("TimeToComplete")
    public String timeToComplete;

}
