package com.welvirix.tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvirix.R;
import com.welvirix.model.Startup;

import java.util.List;

/**
 * One level of the account menu, a row per item showing its title. parent is the level above,
 * or null at the top, so the back button can climb the tree.
 */
public class AccountMenuAdapter extends BaseAdapter {
    public List<Startup.MenuItem> items;
    public List<Startup.MenuItem> parent;
    private LayoutInflater mInflater;

    public AccountMenuAdapter(Context context, List<Startup.MenuItem> items, List<Startup.MenuItem> parent) {
        mInflater = LayoutInflater.from(context);
        this.items = items;
        this.parent = parent;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Startup.MenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_account_menu, viewGroup, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(getItem(position).title);
        return convertView;
    }
}
