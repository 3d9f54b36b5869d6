/*
 * Holds one project's detail as Gson fills it: each field takes the JSON key named in its
 * SerializedName annotation. A key missing from the JSON leaves its field at the Java default of
 * null, false or 0.
 */
package com.welvirix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProjectDetail {

    @SerializedName("CustomerHasRated")
    public boolean customerHasRated;
    @SerializedName("CraftIcon")
    public String craftIcon;
    @SerializedName("ProjectName")
    public String projectName;
    @SerializedName("CraftType")
    public String craftType;
    @SerializedName("Rating")
    public int rating;
    @SerializedName("SkillLevelId")
    public int skillLevelId;
    @SerializedName("Header")
    public String header;
    @SerializedName("TimeToComplete")
    public String timeToComplete;
    @SerializedName("Products")
    public List<FullProduct> products;
    @SerializedName("Images")
    public List<String> images;
    @SerializedName("ProjectStepIntro")
    public String projectStepIntro;
    /**
     * Step text comes in two versions, one for non-members and one for club members; this class
     * only stores both and does not choose between them.
     */
    @SerializedName("ProjectStepNonmembersContent")
    public String projectStepNonmembersContent;
    @SerializedName("ProjectStepClubMembersContent")
    public String projectStepClubMembersContent;

}
