/*
 * Field names match the JSON keys as written; Link and Product may be null.
 */
package com.welvirix.model;

import android.support.annotation.Nullable;

public class Promotion {

    public String Title;
    public String Content;
    public String Image;
    @Nullable
    public String Link;
    @Nullable
    public String Product;
}
