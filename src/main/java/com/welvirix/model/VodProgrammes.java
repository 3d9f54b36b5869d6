package com.welvirix.model;

import java.util.List;

/**
 * Gson target for a VOD listing: the programmes plus a success flag and a time value.
 */
public class VodProgrammes {
    public long time;
    public boolean success;

    public List<Programme> vod;
}
