/*
 * Shows product description tabs as rows made of a header and a WebView. For each row it builds a
 * small HTML page that links the stylesheet URL from Startup's css field and wraps the tab's
 * ContentMarkup, then loads it with JavaScript enabled. Link navigation inside the page is passed
 * to an ACTION_VIEW intent, so links open outside the row.
 */
package com.welvirix.tablet.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvirix.R;
import com.welvirix.model.FullProduct;
import com.welvirix.model.Startup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FullDescriptionAdapter extends BaseAdapter {
    public List<FullProduct.Tab> products;

    private Context context;
    private int resource;
    private TextView Header;

    private static final String LOGTAG = FullDescriptionAdapter.class.getSimpleName();

    /**
     * A null list is replaced by an empty ArrayList; a non-null one is kept as the backing list.
     */
    public FullDescriptionAdapter(Context context, int textViewResourceId, List<FullProduct.Tab> objects) {

        if (objects != null) {
            products = objects;
        } else {
            products = new ArrayList<FullProduct.Tab>();
        }

        this.context = context;
        this.resource = textViewResourceId;
    }

    /**
     * Null content is ignored. When products is null, the passed collection is cast to a List and
     * adopted; neither this nor clear notifies observers.
     */
    public void addAll(Collection<? extends FullProduct.Tab> content) {
        if (content != null) {
            if (this.products != null) {
                this.products.addAll(content);
            } else {
                this.products = (List<FullProduct.Tab>) content;
            }
        }
    }

    public void clear() {
        if (this.products != null) {
            this.products.clear();
        }
    }

    @Override
    public int getCount() {
        return (products != null) ? products.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return (products != null) ? products.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;

        if (listItem == null) {
            listItem = LayoutInflater.from(context).inflate(resource, parent, false);
        }
        // The Header field is reassigned on every bind, so it refers only to the most recently
        // bound row.
        Header = (TextView) listItem.findViewById(R.id.tvHeader);
        WebView contentWebView = (WebView) listItem.findViewById(R.id.tvContent);

        // A null header is shown as empty text, so a recycled row does not keep the previous tab's
        // header.
        if (products.get(position).Header != null) {
            Header.setText(products.get(position).Header);
        } else {
            Header.setText("");
        }

        String text = "<html><head>";
        text = text + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + Startup.getInstance().css + "\" />";
        text = text + "</head><body>" + products.get(position).ContentMarkup + "</body></html>";
        
        contentWebView.getSettings().setJavaScriptEnabled(true);
        // The page is loaded from this string with no base URL, so the stylesheet link must be an
        // absolute URL to resolve.
        contentWebView.loadData(text, "text/html", null);
        // A new client is set on every bind. Returning true stops the WebView itself from
        // navigating, so the row keeps showing the tab content while the link goes to another app.
        contentWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app opens this link, so the tab stays as it is.
                }

                return true;
            }
        });

        return listItem;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Treats a null list the same as an empty one.
        return (products == null || products.isEmpty());
    }
}
