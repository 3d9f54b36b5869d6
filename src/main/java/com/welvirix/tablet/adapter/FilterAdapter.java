/*
 * Renders filter options in a list whose row layout depends on the adapter's type string.
 * SkillLevel shows text with a difficulty rating, TimeToComplete shows text only, Rating shows
 * stars parsed from the filter text, and Craft shows text with a thumbnail loaded by Ion. Each row
 * shows a zero-padded count in parentheses. A tick appears on the row whose filterId equals the
 * public selected field, which callers set; getSelected finds that filter by the same id.
 */
package com.welvirix.tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welvirix.R;
import com.welvirix.model.Projects;
import com.koushikdutta.ion.Ion;

import java.text.DecimalFormat;
import java.util.List;

public class FilterAdapter extends BaseAdapter {
    private List<Projects.Filter> list;
    private Context context;
    public String type;
    /**
     * Starts at -1; a row is ticked only when its filterId equals this value.
     */
    public int selected = -1;

    public FilterAdapter(Context c, String type, List<Projects.Filter> listfilter) {
        this.context = c;
        this.list = listfilter;
        this.type = type;
    }

    @Override
    public int getCount() {
        return (list != null) ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (list != null && list.size() > position) {
            return list.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    public static class ViewHolder {
        ImageView image;
        TextView title;
        TextView count;
        RatingBar rating;
        RatingBar difficulty;
        ImageView selected;

    }

    /**
     * Does nothing when the list is null, and neither this nor clear notifies observers, so
     * callers refresh the view themselves.
     */
    public void add(Projects.Filter filter) {
        if (list != null) {
            list.add(filter);
        }

    }

    public void clear() {
        if (list != null) {
            list.clear();
        }
    }

    /**
     * Returns the first filter whose filterId equals selected, or null if none does; the list must
     * be non-null.
     */
    public Projects.Filter getSelected() {
        for (Projects.Filter f : list) {
            if (f.filterId == selected) {
                return f;
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.list_item_filter, parent, false);

            holder = new ViewHolder();

            holder.image = (ImageView) row.findViewById(R.id.filter_item_image);
            holder.title = (TextView) row.findViewById(R.id.filter_item_title);
            holder.rating = (RatingBar) row.findViewById(R.id.filter_item_rating);
            holder.count = (TextView) row.findViewById(R.id.filter_item_count);
            holder.difficulty = (RatingBar) row.findViewById(R.id.filter_item_difficulty);
            holder.selected = (ImageView) row.findViewById(R.id.filter_item_tick);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Setup
        Projects.Filter filter = (Projects.Filter) getItem(position);

        // Pads to at least two digits: a count of 7 shows as (07) and 123 stays (123).
        DecimalFormat f = new DecimalFormat("00");

        holder.count.setText("(" + f.format(filter.count) + ")");

        if (filter != null && filter.filterType != null) {

            // The type is matched case-insensitively; any other value leaves the rating, title,
            // image and difficulty views unchanged.
            if (type.equalsIgnoreCase("SkillLevel")) {
                holder.rating.setVisibility(View.GONE);
                holder.title.setText(filter.filterText);
                holder.image.setVisibility(View.GONE);
                // The numeric filterId is used as the difficulty rating, so id 3 sets a rating of
                // 3.
                holder.difficulty.setRating(filter.filterId);
            } else if (type.equalsIgnoreCase("TimeToComplete")) {
                holder.rating.setVisibility(View.GONE);
                holder.title.setText(filter.filterText);
                holder.image.setVisibility(View.GONE);
                holder.difficulty.setVisibility(View.GONE);
            } else if (type.equalsIgnoreCase("Rating")) {
                // filterText must hold a whole number here, because Integer.parseInt throws on
                // anything else.
                holder.rating.setRating(Integer.parseInt(filter.filterText));
                holder.title.setVisibility(View.GONE);
                holder.image.setVisibility(View.GONE);
                holder.difficulty.setVisibility(View.GONE);
            } else if (type.equalsIgnoreCase("Craft")) {
                holder.rating.setVisibility(View.GONE);
                holder.title.setText(filter.filterText);
                // Ion loads the thumbnail URL straight into the row's ImageView.
                Ion.with(holder.image)
                    .load(filter.thumbnailImage);
                holder.difficulty.setVisibility(View.GONE);
            }
        }
        
        if (filter.filterId == selected) {
            holder.selected.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the tick's space, so titles line up on ticked and
            // unticked rows.
            holder.selected.setVisibility(View.INVISIBLE);
        }

        return row;
    }
}
