/*
 * Lists offer records sorted by distance, nearest first, using distances that
 * RestaurantsListAdapter stored in its static mapDistance. The two-argument constructor keeps only
 * offers whose business_id has a distance there, so offers whose business got no stored distance
 * drop out. It packs each distance and key into one "distance::key" string, sorts the strings with
 * SortByDistance and splits them back into distanceList and keyList, which stay index-aligned for
 * getView. The one-argument constructor leaves both lists empty, giving zero rows.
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
import com.galvefen.mauiactivities.utils.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class OffersListAdapter extends BaseAdapter
{
	public static class ViewHolder
	{
		TextView txtWineryHeading, txtWineryName, txtSavings, txtWineryDistance, btnNext;
	}

	HashMap<String, HashMap<String, String>> mapOffers = new HashMap<String, HashMap<String,String>>();
	List<String> distanceList = new ArrayList<String>();
	List<String> keyList = new ArrayList<String>();
	Activity activity;
	LayoutInflater inflater;
	DecimalFormat dfn;

	public OffersListAdapter(Activity activity)
	{
		this.activity = activity;
		this.inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public OffersListAdapter(Activity activity, HashMap<String, HashMap<String, String>> mapOffers) 
	{
		this.activity = activity;
		this.inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mapOffers = mapOffers;
		ArrayList<String> listToSort = new ArrayList<String>();
		
		for (String key : mapOffers.keySet()) 
		{
			String business_id = mapOffers.get(key).get("business_id");
			String strDistance = RestaurantsListAdapter.mapDistance.get(business_id);
			
			// Offers whose distance Util.isEmpty reports as empty are skipped, so getCount can be
			// smaller than mapOffers.size().
			if (!Util.isEmpty(strDistance))
			{	
				// The split below takes element 0 as distance and element 1 as key: "3.5::42"
				// gives distance "3.5" and key "42".
				listToSort.add(strDistance+"::"+key);
			}
		}

		Collections.sort(listToSort, new SortByDistance());

		for (String s : listToSort) 
		{
			String arryDistanceAndKey[] = s.split("::");

			String distance = arryDistanceAndKey[0];
			String key = arryDistanceAndKey[1];

			distanceList.add(distance);
			keyList.add(key);
		}
		
		// Pattern ".##" allows at most two fraction digits and no minimum integer digits: 3.456
		// formats as "3.46", 3.0 as "3" and 0.5 as ".5".
		dfn = new DecimalFormat(".##");
		dfn.setMaximumFractionDigits(2);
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
		// Same rule as the key order: keys must parse as long, or this throws
		// NumberFormatException.
		return Long.parseLong(keyList.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder;
		
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.offers_row_item, null);
			viewHolder = new ViewHolder();
			viewHolder.txtWineryHeading = (TextView) convertView.findViewById(R.id.txtWineryHeading);
			viewHolder.txtWineryName = (TextView) convertView.findViewById(R.id.txtWineryName);
			viewHolder.txtSavings = (TextView) convertView.findViewById(R.id.txtSavings);
			viewHolder.txtWineryDistance = (TextView) convertView.findViewById(R.id.txtWineryDistance);
			viewHolder.btnNext = (TextView) convertView.findViewById(R.id.btnNext);
			convertView.setTag(viewHolder);	
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		String heading = mapOffers.get(keyList.get(position)).get("heading");
		String winery_name = mapOffers.get(keyList.get(position)).get("winery_name");
		String savings_amount = mapOffers.get(keyList.get(position)).get("savings_amount");
		
		// A recycled row's old text is cleared first, so a null field shows empty.
		viewHolder.txtWineryHeading.setText("");
		viewHolder.txtWineryName.setText("");
		viewHolder.txtSavings.setText("");
		if (heading != null)
		{
			viewHolder.txtWineryHeading.setText(heading);
		}
		
		if (winery_name != null)
		{
			viewHolder.txtWineryName.setText(winery_name);
		}
		
		if (savings_amount != null)
		{
			// The amount is shown as given, so "10%" reads "SAVE 10%".
			viewHolder.txtSavings.setText("SAVE "+savings_amount);
		}
		
		// distanceList shares indices with keyList, so position picks this offer's own distance:
		// "2.71828" shows "2.72 miles away".
		viewHolder.txtWineryDistance.setText(dfn.format(Double.parseDouble(distanceList.get(position)))+" miles away");
		
		return convertView;
	}

	/**
	 * Orders packed strings by the numeric distance before "::", ascending; equal distances return
	 * 0, and Collections.sort is stable, so ties keep their key-set order.
	 */
	private class SortByDistance implements Comparator<String>
	{
		@Override
		public int compare(String o1, String o2)
		{
			int intRetVal = 0;

			String arryDistanceAndKey1[] = o1.split("::");
			String arryDistanceAndKey2[] = o2.split("::");

			double o1_distance = Double.parseDouble(arryDistanceAndKey1[0]);
			double o2_distance = Double.parseDouble(arryDistanceAndKey2[0]);

			if (o1_distance > o2_distance)
			{
				intRetVal = 1;
			}
			else if (o1_distance < o2_distance)
			{
				intRetVal = -1;
			}
			return intRetVal;
		}
	}
}
