/*
 * Builds the restaurant list: only records marked paid and having a latitude and longitude, sorted
 * by straight-line distance in miles from the user, nearest first. The constructor clears and
 * refills the static mapDistance, which OffersListAdapter reads, so building this adapter changes
 * the distances seen by any OffersListAdapter built afterwards. keyList and distanceList are
 * filled from the same sorted list and stay index-aligned. Each row shows name, joined address,
 * distance and an image taken from a local file path in mapPrimaryBusinessImages or, failing that,
 * a URL from the record.
 */
package com.galvefen.mauiactivities.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvefen.mauiactivities.R;
import com.galvefen.mauiactivities.utils.Util;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class RestaurantsListAdapter extends BaseAdapter
{	
	/**
	 * Shared by all instances and reset by each constructor; holds distance in miles as text,
	 * keyed by the mapBusiness key.
	 */
	public static HashMap<String, String> mapDistance = new HashMap<String, String>();
	
	public static class ViewHolder
	{
		ImageView businessImageView;
		TextView businessNameTextView, businessAddressTextView, businessDistanceTextView;
	}

	HashMap<String, HashMap<String, String>> mapBusiness = new HashMap<String, HashMap<String,String>>();
	HashMap<String, String> mapPrimaryBusinessImages = new HashMap<String, String>();
	
	List<String> keyList = new ArrayList<String>();
	List<String> distanceList = new ArrayList<String>();
	
	Activity activity;
	LayoutInflater inflater;
	DecimalFormat dfn;

	public RestaurantsListAdapter(Location myLocation, Activity activity, HashMap<String, HashMap<String, String>> mapBusiness, HashMap<String, String> mapPrimaryBusinessImages)
	{
		this.activity = activity;
		this.inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Cleared first so businesses from an earlier build do not keep their old distances.
		mapDistance.clear();
		
		// Fall back to a fixed point on Maui when no location is known
		if (myLocation == null)
		{
			myLocation = new Location("gps");
			myLocation.setLatitude(20.798363);
			myLocation.setLongitude(-156.331925);
		}
		
		this.mapBusiness = mapBusiness;
		this.mapPrimaryBusinessImages = mapPrimaryBusinessImages;
		 
		ArrayList<String> listToSort = new ArrayList<String>();
		
		for (String key : mapBusiness.keySet()) 
		{
			String is_paid = mapBusiness.get(key).get("is_paid");
			
			// Only is_paid exactly "1" counts; any other value, or a coordinate Util.isEmpty
			// reports as empty, leaves the business out of both the list and mapDistance.
			if (("1".equals(is_paid)) && (!Util.isEmpty(mapBusiness.get(key).get("latitude"))) && (!Util.isEmpty(mapBusiness.get(key).get("longitude"))))
			{	
				// A non-numeric coordinate throws NumberFormatException here, which aborts the
				// whole constructor.
				Double latitude = Double.parseDouble(mapBusiness.get(key).get("latitude"));
				Double longitude = Double.parseDouble(mapBusiness.get(key).get("longitude"));
				Location location = new Location("gps");
				location.setLatitude(latitude);
				location.setLongitude(longitude);
				// distanceTo measures on the WGS84 ellipsoid and returns metres; 8046.72 m becomes
				// 5.0 miles after the factor below.
				double distance = myLocation.distanceTo(location);
				// metres to miles
				distance = distance*0.000621371192;
				
				// The distance is stored as the full text of the double, which getView and
				// OffersListAdapter later parse back.
				listToSort.add(distance+"::"+key);
				mapDistance.put(key, ""+distance);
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
		return Long.parseLong(keyList.get(position));
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final ViewHolder viewHolder;
		
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.restaurants_row_item, null);
			viewHolder = new ViewHolder();
			viewHolder.businessImageView = (ImageView) convertView.findViewById(R.id.businessImageView);
			viewHolder.businessNameTextView = (TextView) convertView.findViewById(R.id.businessNameTextView);
			viewHolder.businessAddressTextView = (TextView) convertView.findViewById(R.id.businessAddressTextView);
			viewHolder.businessDistanceTextView = (TextView) convertView.findViewById(R.id.businessDistanceTextView);
			convertView.setTag(viewHolder);	
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		String company = mapBusiness.get(keyList.get(position)).get("company");
		
		String image_path = null;
		// A local file path found here wins over the record's URL.
		if (mapPrimaryBusinessImages.containsKey(keyList.get(position)))
		{
			image_path = mapPrimaryBusinessImages.get(keyList.get(position));
		}
		
		String address = mapBusiness.get(keyList.get(position)).get("address");
		String city = mapBusiness.get(keyList.get(position)).get("city");
		String state = mapBusiness.get(keyList.get(position)).get("state");
		String zip_code = mapBusiness.get(keyList.get(position)).get("zip_code");
		
		if (company != null)
		{
			viewHolder.businessNameTextView.setText(company);
		}
		
		// Present parts are joined with ", ": address "A", city "B", no state, zip "C" gives "A,
		// B, C".
		StringBuffer full_address = new StringBuffer();
		
		if (address != null)
		{
			full_address.append(address+", ");
		}
		
		if (city != null)
		{
			full_address.append(city+", ");
		}

		if (state != null)
		{
			full_address.append(state+", ");
		}
		
		if (zip_code != null)
		{
			full_address.append(zip_code);
		}
			
		if (!full_address.toString().isEmpty())
		{
			viewHolder.businessAddressTextView.setText(full_address);
		}
		
		if (image_path != null)
		{
			Log.d("image path", image_path);
			// An inSampleSize of 3 decodes at about a third of each dimension; the decoder may
			// round it down to 2, still cutting the bitmap's memory.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 3;
			Bitmap bitmap = BitmapFactory.decodeFile(image_path, options);
			viewHolder.businessImageView.setImageBitmap(bitmap);
		}
		else
		{
			// Clears the previous bitmap first so a recycled row does not show another business's
			// image while the URL loads.
			viewHolder.businessImageView.setImageBitmap(null);
			
			String image_path1 = mapBusiness.get(keyList.get(position)).get("primary_business_image");
			
			if (image_path1 != null)
			{
				UrlImageViewHelper.setUrlDrawable(viewHolder.businessImageView, image_path1);
			}
		}
		
		// Same format as in the offers list: 0.5 miles shows ".5 miles away".
		viewHolder.businessDistanceTextView.setText(dfn.format(Double.parseDouble(distanceList.get(position)))+" miles away");
		
		return convertView;
	}
	
	/**
	 * Orders packed "distance::key" strings by numeric distance, ascending; ties return 0 and keep
	 * their key-set order under the stable Collections.sort.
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
