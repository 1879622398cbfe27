/*
 * Screen that lists businesses and, on a tap, shows that business's RSS feed in the second pane of
 * a view flipper. Business data lives in the static Dao maps: when they are empty a
 * RestaurantsTask is run with "online" or "offline" depending on connectivity, otherwise the list
 * is built at once. A main-thread Handler joins the pieces: message 0 builds the business list
 * from the Dao maps and the last GPS location, and message 1 carries an RSSFeed from
 * RestaurantRssTask and flips to the feed pane. Back on the feed pane returns to the list instead
 * of closing.
 */
package com.galvefen.mauiactivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.galvefen.mauiactivities.adapters.RestaurantRssAdapter;
import com.galvefen.mauiactivities.adapters.RestaurantsListAdapter;
import com.galvefen.mauiactivities.bgtasks.RestaurantRssTask;
import com.galvefen.mauiactivities.bgtasks.RestaurantsTask;
import com.galvefen.mauiactivities.dao.Dao;
import com.galvefen.mauiactivities.utils.Util;

public class Restaurants extends Activity {
	ListView restaurantsListView;
	ListView rssListView;
	/**
	 * Handed to both background tasks so their results reach the main thread as messages.
	 */
	Handler mHandler;
	/**
	 * Child 0 holds the business list and child 1 the feed list; onKeyDown depends on this order.
	 */
	ViewFlipper viewFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		setContentView(R.layout.restaurants);

		restaurantsListView = (ListView) findViewById(R.id.restaurantsListView);
		rssListView = (ListView) findViewById(R.id.rssListView);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch ( msg.what ) {
					case 0:
						LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						// getLastKnownLocation returns null when the GPS provider has no known
						// location; that null is passed to the adapter as is.
						Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						RestaurantsListAdapter restaurantsListAdapter = new RestaurantsListAdapter(lastKnownLocation, Restaurants.this, Dao.mapBusiness, Dao.mapPrimaryBusinessImages);
						restaurantsListView.setAdapter(restaurantsListAdapter);
						break;
					case 1:
						// msg.obj is the RSSFeed that RestaurantRssTask attaches to message 1.
						rssListView.setAdapter(new RestaurantRssAdapter(Restaurants.this, (RSSFeed) msg.obj));
						viewFlipper.setDisplayedChild(1);
						break;

					default:
						break;
				}
			}
		};
		// An empty map means no business data is in memory yet, so it must be loaded before the
		// list can be built.
		if ( Dao.mapBusiness.isEmpty() ) {
			RestaurantsTask restaurantsTask = new RestaurantsTask(this, mHandler);
			if ( Util.isNetworkAvailable(this) ) {
				restaurantsTask.execute("online");
			} else {
				restaurantsTask.execute("offline");
			}
		} else {
			// Data is already in memory, so the list goes through the same handler path without a
			// background load.
			mHandler.sendEmptyMessage(0);
		}

		restaurantsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's row id is the business key: id 102 becomes the string "102" and
				// selects that business's map; a business without an "rss" entry ignores the tap.
				String rss = Dao.mapBusiness.get(id + "").get("rss");
				if ( rss != null ) {
					new RestaurantRssTask(Restaurants.this, mHandler).execute(rss);
				}
			}
		});
		rssListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The feed adapter's getItem returns the entry's link string, which is opened by
				// whatever app handles ACTION_VIEW for it.
				String link = (String) parent.getAdapter().getItem(position);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			}
		});

		findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Restaurants.this, Home.class));
			}
		});
		findViewById(R.id.btnOffers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Restaurants.this, Offers.class));
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is always consumed: on the list it closes the screen, on the feed it returns to the
		// list; other keys get the default handling.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			switch ( viewFlipper.getDisplayedChild() ) {
				case 0:
					finish();
					break;
				case 1:
					viewFlipper.setDisplayedChild(0);
					break;
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
