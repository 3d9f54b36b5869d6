/*
 * Shows Project rows with thumbnail, title, craft type with an icon, difficulty as a rating, time
 * to complete and an optional project rating. The adapter is also each row's click listener. A
 * click reads the title from the row's holder and asks MainActivity3.board to load that project's
 * detail and scroll to the projects. The row layout defaults to list_item_project, or the one
 * given.
 */
package com.welvirix.tablet.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welvirix.R;
import com.welvirix.model.Project;
import com.welvirix.tablet.activity.MainActivity3;
import com.koushikdutta.ion.Ion;

import java.util.Collection;
import java.util.List;

public class ProjectAdapter extends BaseAdapter implements View.OnClickListener{
	private static final String LOGTAG = ProjectAdapter.class.getSimpleName();
	private Context context;
	private List<Project> list;
	private int resource = R.layout.list_item_project;
	
	public ProjectAdapter(Context context, List<Project> list) {
		super();
		this.list = list;
		this.context = context;
	}

	/**
	 * A custom layout must have the thumbnail, title, type, time and difficulty ids; rating may be
	 * absent, since it is null-checked before use.
	 */
	public ProjectAdapter(Context context, int resource, List<Project> list) {
		super();
		this.list = list;
		this.context = context;
		this.resource = resource;
	}
	
	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Project getItem(int position) {
		// Past the end, or with a null list, this returns null.
		return list != null && list.size() > position ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * A null collection is skipped, but the adapter still notifies; clear, by contrast, leaves
	 * notifying to the caller.
	 */
	public void addAll(Collection<? extends Project> list) {
		if(list != null)
			this.list.addAll(list);
		notifyDataSetChanged();
	}

	public void clear() {
		if(this.list != null)
			this.list.clear();
	}
	
	public static class ViewHolder {
		ImageView image;
		TextView title;
		TextView type;
		TextView time;
		RatingBar difficulty;
		RatingBar rating;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
	        convertView = LayoutInflater.from(context).inflate(resource, parent, false);
	        holder = new ViewHolder();
	        holder.image = (ImageView) convertView.findViewById(R.id.thumbnail);
	        holder.title = (TextView) convertView.findViewById(R.id.title);
	        holder.type = (TextView) convertView.findViewById(R.id.type);
	        holder.time = (TextView) convertView.findViewById(R.id.time);
	        holder.difficulty = (RatingBar) convertView.findViewById(R.id.difficulty);
	        holder.rating = (RatingBar) convertView.findViewById(R.id.rating);
	        convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
        // The logo_account drawable shows while loading and when the load fails.
        Ion.with(holder.image)
        // load the url
        .placeholder(R.drawable.logo_account)
        .error(R.drawable.logo_account)
        .load(getItem(position).thumbnail);
		// The row's tag is its ViewHolder, which onClick reads back.
		convertView.setOnClickListener(this);
		holder.title.setText(getItem(position).projectName);		
		setCraftType(holder.type, getItem(position).craftType);
		setDifficulty(holder.difficulty, getItem(position).skillLevel);
		holder.time.setText(getItem(position).timeToComplete);
		// Layouts without a rating id skip this step.
		if(holder.rating != null)
			holder.rating.setRating(getItem(position).projectRating);
		return convertView;
	}
	
	/**
	 * Matches case-insensitively against fixed craft names; "baking" gets icon_baking. A null or
	 * unknown type, including an empty one, gets icon_floral_1, and "General Crafts" shares the
	 * papercraft icon.
	 */
	private void setCraftType(TextView tv, String craftType) {
		if (craftType == null) craftType = "";
		tv.setText(craftType);
		Drawable d = null;
		if (craftType.equalsIgnoreCase("Papercraft and Scrapbooking"))
			d = context.getResources().getDrawable(R.drawable.icon_papercraft);
        else if (craftType.equalsIgnoreCase("Sewing and Needlework"))
        	d = context.getResources().getDrawable(R.drawable.icon_sewing);
        else if (craftType.equalsIgnoreCase("Knitting and Crochet"))
        	d = context.getResources().getDrawable(R.drawable.icon_knitting);
        else if (craftType.equalsIgnoreCase("Beading and Jewelry"))
        	d = context.getResources().getDrawable(R.drawable.icon_beading);
        else if (craftType.equalsIgnoreCase("Baking"))
        	d = context.getResources().getDrawable(R.drawable.icon_baking);
        else if (craftType.equalsIgnoreCase("General Crafts"))
        	d = context.getResources().getDrawable(R.drawable.icon_papercraft); 
        else if (craftType.equalsIgnoreCase("Art Supplies"))
        	d = context.getResources().getDrawable(R.drawable.icon_art_supplies); 
        else if (craftType.equalsIgnoreCase("Holiday and Celebrations"))
        	d = context.getResources().getDrawable(R.drawable.icon_holidays); 
        else if (craftType.equalsIgnoreCase("Sale"))
        	d = context.getResources().getDrawable(R.drawable.icon_sale); 
		else 	
			d = context.getResources().getDrawable(R.drawable.icon_floral_1);
        // The icon goes on the left of the text at its own intrinsic size.
        tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	}
	
	/**
	 * Beginner, Intermediate and Advanced map to 1, 2 and 3 stars, ignoring case. Null or any
	 * other text gives 0.
	 */
	private void setDifficulty(RatingBar rb, String difficulty) {
		if (difficulty == null) difficulty = "";
		if (difficulty.equalsIgnoreCase("Beginner")) 
			rb.setRating(1);
		else if (difficulty.equalsIgnoreCase("Intermediate"))
			rb.setRating(2);
		else if (difficulty.equalsIgnoreCase("Advanced"))
			rb.setRating(3);
		else
			rb.setRating(0);
	}

	@Override
	public void onClick(View v) {
		// The detail is picked by the row's displayed title text, not by its position.
		ViewHolder holder = (ViewHolder) v.getTag();
		MainActivity3.board.loadProjectDetail(holder.title.getText().toString());
		MainActivity3.board.scrollToProjects();
	}
}
