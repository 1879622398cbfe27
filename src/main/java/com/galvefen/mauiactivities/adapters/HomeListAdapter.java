/*
 * Feeds a list view with one image row per entry of a map of string-keyed records, loading each
 * row's picture from the record's "link_image" URL. The constructor copies the map's keys into
 * keyList, and that list fixes row order, count and ids; getView looks up each row's record by its
 * key and reuses recycled row views through the ViewHolder stored as the view's tag.
 */
package com.galvefen.mauiactivities.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galvefen.mauiactivities.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeListAdapter extends BaseAdapter
{	
	/**
	 * Holds the row's image view as the row's tag, so a recycled row skips findViewById.
	 */
	public static class ViewHolder
	{
		ImageView homeAdImage;
	}

	HashMap<String, HashMap<String, String>> mapHome = new HashMap<String, HashMap<String,String>>();
	List<String> keyList = new ArrayList<String>();
	
	Activity activity;
	LayoutInflater inflater;

	public HomeListAdapter(Activity activity, HashMap<String, HashMap<String, String>> mapHome)
	{
		this.activity = activity;
		this.inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mapHome = mapHome;
		// Row order is the HashMap's key order, which is unspecified and not sorted.
		for (String key : mapHome.keySet()) 
		{
			this.keyList.add(key);
		}
	}

	@Override
	public int getCount() 
	{
		return keyList.size();
	}

	@Override
	public Object getItem(int arg0)	
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		// Keys must be decimal long strings: key "12" gives id 12, and a non-numeric key throws
		// NumberFormatException.
		return Long.parseLong(keyList.get(position));
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final ViewHolder viewHolder;
		
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.home_row_item, null);
			viewHolder = new ViewHolder();
			viewHolder.homeAdImage = (ImageView) convertView.findViewById(R.id.homeAdImage);
			convertView.setTag(viewHolder);	
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The record comes from the caller's own map object, so later edits to a record show up
		// here, though the set of rows stays as built.
		String image_path = mapHome.get(keyList.get(position)).get("link_image");
		
		// Without link_image the row's image is cleared, so a recycled row drops its previous image.
		if (image_path != null)
		{
			UrlImageViewHelper.setUrlDrawable(viewHolder.homeAdImage, image_path);
		}
		else
		{
			UrlImageViewHelper.setUrlDrawable(viewHolder.homeAdImage, null);
		}
		Log.d("image_path", ""+image_path);
		return convertView;
	}
}
