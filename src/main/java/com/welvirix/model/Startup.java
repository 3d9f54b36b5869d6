/*
 * Fetches the app configuration as JSON from the URL in the startup string resource and keeps it
 * as one process-wide instance. The configuration holds endpoint URLs, menus, links, tutorial
 * images, the currency symbol and CSS. init only starts the fetch, so getInstance returns null
 * until a 200 response has been parsed, and callers must wait or poll. getParentMenu walks the
 * menu tree to find the list that owns a given submenu.
 */
package com.welvirix.model;

import android.content.Context;

import com.welvirix.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.List;

public class Startup {
    private final static String LOGTAG = Startup.class.getSimpleName();
    public String pickURL;
    public String loginURL;
    public String liveShowURL;
    public String chatURL;
    public List<MenuItem> accountMenu;
    public String css;
    public List<LinkItem> loginLinks;
    public String currencySymbol;
    public List<ImageItem> tutorial;
    public String specialOfferWidget1URL;
    public String specialOfferWidget2URL;
    public String featuredVod;
    public String epgURL;
    public String vodURL;
    public String vodShowURL;
    public String alertsURL;
    public String projectDetailURL;
    public String registerURL;
    public String forgotPassword;
    public String productProjectURL;
    public String projectWebPage;
    public String projectStepView;
    /**
     * Default that stays in place when the startup JSON has no projectVODURL key.
     */
    public String projectVODURL = "http://content.example/json/catalog/4_vod_list.json";
    public String ratingsURL;
    public String basketURL;
    public String checkoutURL;
    public String productVodURL;
    public String productURL;
    public boolean chatEnabled = false;
    private static Startup mInstance;

    public static void init(final Context context) {
        // Switches off caching on the default Ion instance, which the later Ion.with(context)
        // loads share as well.
        Ion.getDefault(context).configure().getResponseCache().setCaching(false);
        Ion.with(context).load(context.getResources().getString(R.string.startup))
                .as(Startup.class).withResponse().setCallback(new FutureCallback<Response<Startup>>() {
            @Override
            public void onCompleted(Exception e, Response<Startup> result) {
                // Only a 200 response replaces mInstance. An error or another status leaves the
                // previous value, which is null on the first run, and nothing here retries.
                if (e == null && result != null) {
                    if (result.getHeaders().code() == 200) {
                        mInstance = result.getResult();
                    }
                } else if (e != null) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static Startup getInstance() {
        return mInstance;
    }


    /**
     * Depth-first search that compares submenus by identity, not equals. For example, parent [A
     * with submenu S1] and S1 = [B with submenu S2], with child S2: A.submenu is not S2, so the
     * search recurses into S1, finds B.submenu == S2 and returns S1. It returns null for a null
     * parent or when no match is found.
     */
    public List<MenuItem> getParentMenu(List<MenuItem> parent, List<MenuItem> child) {
        if (parent != null) {
            for (MenuItem item : parent) {
                if (item.submenu != null && item.submenu == child) {
                    // found his daddy
                    return parent;
                } else if (item.submenu != null) {
                    List<MenuItem> found = getParentMenu(item.submenu, child);
                    if (found != null) return found;
                }
            }
        }
        return null;
    }

    public class LinkItem {
        public String link;
        public String title;
    }

    public class ImageItem {
        public String image;
    }

    public static class MenuItem {
        public int level;
        public String title;
        public String linkAddress;
        public boolean webview;
        public List<MenuItem> submenu;

        @Override
        public boolean equals(Object o) {
            // Items are equal when their titles match, whatever their links or submenus; this
            // item's title must be non-null.
            return o instanceof MenuItem && title.equals(((MenuItem) o).title);
        }
    }

}
