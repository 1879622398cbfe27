/*
 * Shows RSS feed items as rows of title and publication date. The constructor walks the feed once
 * and fills three parallel lists of title, link and date for each item whose title
 * Util.isEmptyString returns as non-null, so one index addresses one item in all three. getItem
 * hands back the item's link, and getView also stores that link in the row's ViewHolder so code
 * holding the row view can read it.
 */
package com.galvefen.mauiactivities.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvefen.mauiactivities.R;
import com.galvefen.mauiactivities.RSSFeed;
import com.galvefen.mauiactivities.RSSItem;
import com.galvefen.mauiactivities.utils.Util;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

public class RestaurantRssAdapter extends BaseAdapter
{
	public static class ViewHolder
	{
		TextView rssItemTitle, rssItemPubDate;
		/**
		 * Reset on every getView call, so a recycled row carries the link of the item it now
		 * shows.
		 */
		public String rssLink;
	}
	
	Activity activity;
	LayoutInflater inflater;
	
	List<String> itemTitleList = new ArrayList<String>();
	List<String> itemPubDateList = new ArrayList<String>();
	List<String> itemLinksList = new ArrayList<String>();
	

	public RestaurantRssAdapter(Activity activity, RSSFeed feed)
	{
		this.activity = activity;
		this.inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for (int i = 0 ; i < feed.getItemcount() ; i++)
		{
			RSSItem item = feed.getItem(i);
			// The result of Util.isEmptyString replaces the raw title; a null result drops the
			// whole item from all three lists, keeping them aligned.
			String itemTitle = Util.isEmptyString(item.getTitle());
			
			if (itemTitle != null)
			{
				itemTitleList.add(itemTitle);
				itemLinksList.add(item.getLink());
				itemPubDateList.add(item.getPubdate());
			}
		}
	}

	@Override
	public int getCount() 
	{
		return itemTitleList.size();
	}

	@Override
	public Object getItem(int pos) 
	{
		return itemLinksList.get(pos);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder;
		
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.restaurant_rss_item, null);
			viewHolder = new ViewHolder();
			viewHolder.rssItemTitle = (TextView) convertView.findViewById(R.id.txtRssTitle);
			viewHolder.rssItemPubDate = (TextView) convertView.findViewById(R.id.txtRssPubDate);
			convertView.setTag(viewHolder);	
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Turns HTML entities such as "&amp;" into their characters before display.
		String itemTitle = StringEscapeUtils.unescapeHtml(itemTitleList.get(position));
		
		try 
		{
			// Encodes and decodes the title with the same charset, UTF-8, so every character is kept.
			// UTF-8 is a standard charset on every Java platform, so the catch below is not
			// expected to run.
			String strTitle = new String(itemTitle.getBytes("UTF-8"), "UTF-8");
			viewHolder.rssItemTitle.setText(strTitle);
		} 
		catch (UnsupportedEncodingException e1)
		{
			viewHolder.rssItemTitle.setText(itemTitle);
			e1.printStackTrace();
		}
		
		
		
		// RSS dates carry English day and month names and a zone offset such as "+0000"; the time
		// is shown in the device time zone.
		SimpleDateFormat from = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",Locale.ENGLISH);
        // Output uses a 12-hour clock with an AM/PM marker, in the device locale.
        SimpleDateFormat to = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss aaa",Locale.getDefault());
        
		// Any failure, such as a date in another format or a null date, leaves the date line empty
		// rather than showing raw text.
		try
		{
			viewHolder.rssItemPubDate.setText(to.format(from.parse(itemPubDateList.get(position))));
		} 
		catch (Exception e)
		{
			viewHolder.rssItemPubDate.setText("");
			e.printStackTrace();
		} 
		
		viewHolder.rssLink = itemLinksList.get(position);
		
		return convertView;
	}
	
	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string in the device's default time zone into epoch
	 * milliseconds, returning 0 on any parse failure.
	 */
	public static long getMills(String timeString)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		long mills = 0;
		try 
		{
			Date date = formatter.parse(timeString);
			mills = date.getTime();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return mills;
	}
}
