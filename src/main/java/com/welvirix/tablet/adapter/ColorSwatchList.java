/*
 * Spinner adapter that lists text labels, each optionally paired with a swatch image URL at the
 * same index in a parallel colors list. The constructors and addAll insert a "Select" label at
 * index 0, and an empty URL at index 0 of colors when colors exist, so the first row is a prompt
 * without a swatch. getView renders the closed spinner with its arrow shown, and getDropDownView
 * renders the popup rows with the arrow hidden. Both load the URL with Ion, scale the bitmap to 40
 * by 20 dp, mask it to rounded corners and put it on the row's icon. The dropdown path also tags
 * each icon with a counter value so that a load finishing after the row was rebound is dropped.
 */
package com.welvirix.tablet.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welvirix.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ColorSwatchList extends BaseAdapter implements SpinnerAdapter {

    /**
     * Changes the caller's lists in place by inserting a placeholder at index 0 of each, so both
     * must be mutable and list must be non-null.
     */
    public ColorSwatchList(Context context, int resource, List<String> list, List<String> Colors) {
        super();

        this.list = list;
        this.resource = resource;
        this.context = context;
        this.colors = Colors;
        if (colors != null) {
            colors.add(0, "");
        }
        this.list.add(0, "Select");
    }
    
    /**
     * Copies the array into a growable ArrayList so that "Select" can be inserted; colors stays
     * null, so no swatches load.
     */
    public ColorSwatchList(Context context, int resource, String[] list) {
        super();

        this.context = context;
        this.resource = resource;
        this.list = new ArrayList<String>(Arrays.asList(list));
        this.list.add(0, "Select");
    }
    
    private List<String> list;
    private List<String> colors;
    private Context context;
    private int resource;

    @Override
    public int getCount() {
        return (list != null ? list.size() : 0);
    }

    @Override
    public Object getItem(int i) {
        // Returns null past the end or for a null entry; row 0 yields "Select".
        return (list != null && i < list.size() && list.get(i) != null) ? list.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View listItem = convertView;

        if (listItem == null) {
            listItem = LayoutInflater.from(context).inflate(R.layout.list_item_swatch, viewGroup, false);
        }

        TextView label = (TextView) listItem.findViewById(R.id.text1);

        label.setText(list.get(position));

        ImageView rightArrow = (ImageView) listItem.findViewById(R.id.right_arrow);
        rightArrow.setVisibility(View.VISIBLE);


        try {
            // Skips the load when there are no colors or the entry is the empty placeholder, so
            // row 0 shows no swatch. Any exception in this block, such as a position past the end
            // of colors, is printed and the row is returned without an image.
            if (colors != null && !colors.get(position).equals("")) {
                String imageurl = colors.get(position);

                // A URL beginning with // gets http: prepended so that it carries a scheme.
                if (imageurl.startsWith("//")) {
                    imageurl = "http:" + imageurl;
                }

                final ImageView icon = (ImageView) listItem.findViewById(R.id.ImageView1);

                Ion.getDefault(context)
                        .build(context)
                        .load(imageurl)
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    if (e != null || result == null) {
                                        icon.setImageBitmap(null);
                                        return;
                                    }

                                    // Scaled to 40 by 20 density-independent pixels and floored:
                                    // at density 1.5 that is 60 by 30 px, at density 1 it is 40 by
                                    // 20.
                                    result = Bitmap.createScaledBitmap(result,
                                            (int) Math.floor(40 * context.getResources().getDisplayMetrics().density),
                                            (int) Math.floor(20 * context.getResources().getDisplayMetrics().density),
                                            false);

                                    int width = result.getWidth();
                                    int height = result.getHeight();
                                    // The mask is a separate bitmap of the same size, holding an
                                    // opaque rounded rectangle with 20-pixel corner radii.
                                    Bitmap rounder = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(rounder);
                                    Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    xferPaint.setColor(Color.RED);
                                    // draw a rounded rect used as the mask for the swatch
                                    canvas.drawRoundRect(new RectF(0, 0, width, height), 20, 20, xferPaint);

                                    // DST_IN keeps the already drawn swatch only where the mask is
                                    // opaque, so the corners outside the rounded rectangle become
                                    // transparent; the red of the mask never shows.
                                    xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                    Bitmap roundedResult = Bitmap
                                            .createBitmap(result.getWidth(), result.getHeight(),
                                                    Bitmap.Config.ARGB_8888);
                                    Canvas resultCanvas = new Canvas(roundedResult);
                                    resultCanvas.drawBitmap(result, 0, 0, null);
                                    resultCanvas.drawBitmap(rounder, 0, 0, xferPaint);
                                    icon.setImageBitmap(roundedResult);
                            }
                        });
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listItem;
    }

    /**
     * Incremented on each dropdown bind and on clear. The value current at bind time is stored as
     * the icon's tag and compared when that load completes.
     */
    private long requestCounter = 0;

    /**
     * Appends after any existing entries, then inserts another "Select" and "" pair at index 0.
     * Without an earlier clear, the old placeholders stay in the middle of both lists. When a
     * field is null, the passed collection is cast and adopted, so it must really be a List of
     * String.
     */
    public void addAll(Collection list, Collection colors) {
        if (this.list != null) {
            this.list.addAll(list);
        } else {
            this.list = (List<String>) list;
        }
        this.list.add(0, "Select");

        if (this.colors != null) {
            this.colors.addAll(colors);
        } else {
            this.colors = (List<String>) colors;
        }
        this.colors.add(0, "");
    }

    /**
     * Same as the two-argument form but leaves colors untouched, so labels and colors can fall out
     * of step by index.
     */
    public void addAll(Collection list) {
        if (this.list != null) {
            this.list.addAll(list);
        } else {
            this.list = (List<String>) list;
        }
        this.list.add(0, "Select");
    }

    public void clear() {
        requestCounter++; // never reset, so a load started before the clear matches no later bind
        if (list != null) {
            list.clear();
        }

        if (colors != null) {
            colors.clear();
        }
    }

    /**
     * Matches against the labels, including the "Select" placeholder.
     */
    public boolean contains(String string) {
        return (list != null ? list.contains(string) : false);
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;

        if (listItem == null) {
            listItem = LayoutInflater.from(context).inflate(R.layout.list_item_swatch, parent, false);
        }

        TextView label = (TextView) listItem.findViewById(R.id.text1);

        label.setText(list.get(position));

        ImageView rightArrow = (ImageView) listItem.findViewById(R.id.right_arrow);
        rightArrow.setVisibility(View.INVISIBLE);

        // Each dropdown bind takes a new number, so any earlier load aimed at this same icon
        // becomes stale.
        requestCounter++;

        try {
            if (colors != null) {
                String imageurl = colors.get(position);

                if (imageurl.startsWith("//")) {
                    imageurl = "http:" + imageurl;
                }

                final ImageView icon = (ImageView) listItem.findViewById(R.id.ImageView1);

                // tag the view with the request number so stale loads are ignored
                final long request = requestCounter;
                icon.setTag(requestCounter);
                icon.setImageBitmap(null); // a recycled row drops the previous entry's swatch
                
                Ion.getDefault(context)
                        .build(context)
                        .load(imageurl)
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        // A failed load leaves the row without a swatch.
                        if (e != null || result == null) {
                            return;
                        }

                        // Same 40 by 20 dp scaling and rounded-corner mask as in getView.
                        result = Bitmap.createScaledBitmap(result,
                                (int) Math.floor(40 * context.getResources().getDisplayMetrics().density),
                                (int) Math.floor(20 * context.getResources().getDisplayMetrics().density),
                                false);

                        int width = result.getWidth();
                        int height = result.getHeight();
                        Bitmap rounder = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(rounder);
                        
                        Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        xferPaint.setColor(Color.RED);
                        // draw a rounded rect used as the mask for the swatch
                        canvas.drawRoundRect(new RectF(0, 0, width, height), 20, 20, xferPaint);

                        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        Bitmap roundedResult = Bitmap.createBitmap(result.getWidth(), result.getHeight(),
                                        Bitmap.Config.ARGB_8888);
                        
                        Canvas resultCanvas = new Canvas(roundedResult);
                        resultCanvas.drawBitmap(result, 0, 0, null);
                        resultCanvas.drawBitmap(rounder, 0, 0, xferPaint);
                        
                        // Applies the bitmap only if no later bind has retagged this icon. For
                        // example, a row bound as request 5 and rebound as 6 discards the first
                        // load when it arrives.
                        if (((Long)icon.getTag()).equals(request)) {
                            icon.setImageBitmap(roundedResult);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listItem;
    }
}
