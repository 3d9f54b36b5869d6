/*
 * Holds a named list of programmes with a success flag, and a date and time that Gson parses.
 */
package com.welvirix.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class Programmes{
    public boolean success;
    public String name;
    @SerializedName("date")
    private Date date;
    @SerializedName("time")
    private Date time;
    public List<Programme> programmes;

    public Date getDate() {return date;}
}
