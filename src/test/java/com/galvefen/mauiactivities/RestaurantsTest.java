/*
 * Robolectric tests for the launcher: which businesses are listed and in what order, how the last
 * GPS location changes that order, the feed pane and its links, the navigation buttons, the
 * cached-list fallbacks, and the feed row's text in another zone and language. The tests at the
 * end build adapters directly from hand-made maps.
 */
package com.galvefen.mauiactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvefen.mauiactivities.adapters.RestaurantRssAdapter;
import com.galvefen.mauiactivities.adapters.RestaurantsListAdapter;
import com.galvefen.mauiactivities.dao.Dao;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RestaurantsTest extends AppTest {

	static Restaurants startLauncher() throws InterruptedException {
		// setup runs the activity through create, start and resume; waitForList then waits for the
		// list adapter or for the screen to close.
		return waitForList(Robolectric.buildActivity(Restaurants.class).setup().get(), R.id.restaurantsListView);
	}

	/**
	 * Reads each row's business name in adapter order by building every row view.
	 */
	static List<String> names(Restaurants activity) {
		ListView list = (ListView) activity.findViewById(R.id.restaurantsListView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.businessNameTextView)).getText().toString());
		}
		return names;
	}

	@Test
	public void launcherListsPaidBusinessesWithCoordinatesNearestFirst() throws Exception {
		Restaurants activity = startLauncher();

		assertEquals(Arrays.asList("Paia Surf Shack", "Wailea Snorkel Tours", "Kaanapali Grill"), names(activity));
		ListView list = (ListView) activity.findViewById(R.id.restaurantsListView);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("120 Hana Hwy, Paia, HI, 96779",
				((TextView) row.findViewById(R.id.businessAddressTextView)).getText().toString());
		// Distance text is digits, a point, one or two decimals and " miles away", for example
		// "7.6 miles away".
		assertTrue(((TextView) row.findViewById(R.id.businessDistanceTextView)).getText().toString()
				.matches("\\d*\\.\\d{1,2} miles away"));
		// the row shows the image file downloaded after the online load
		assertTrue(Dao.mapPrimaryBusinessImages.get("102").endsWith("102.png"));
		assertNotNull(((ImageView) row.findViewById(R.id.businessImageView)).getDrawable());
	}

	@Test
	public void lastKnownLocationSetsTheOrder() throws Exception {
		// Coordinates near Kaanapali move Kaanapali Grill to the top, since Restaurants reads this
		// GPS location when it builds the list.
		Location kaanapali = new Location(LocationManager.GPS_PROVIDER);
		kaanapali.setLatitude(20.92);
		kaanapali.setLongitude(-156.69);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, kaanapali);

		assertEquals(Arrays.asList("Kaanapali Grill", "Paia Surf Shack", "Wailea Snorkel Tours"), names(startLauncher()));
	}

	@Test
	public void tappedBusinessShowsItsFeedAndAnItemOpensItsLink() throws Exception {
		Restaurants activity = startLauncher();
		ListView list = (ListView) activity.findViewById(R.id.restaurantsListView);
		// The position is looked up by name because the order depends on the location.
		int position = names(activity).indexOf("Kaanapali Grill");
		// The row's id selects the business whose rss URL Restaurants fetches.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		ListView feed = (ListView) activity.findViewById(R.id.rssListView);
		// The feed loads in the background; waitFor idles the main looper until the adapter is
		// set.
		waitFor(() -> feed.getAdapter() != null);

		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
		assertEquals(1, flipper.getDisplayedChild());
		// the item without a title is left out
		assertEquals(2, feed.getAdapter().getCount());
		View row = feed.getAdapter().getView(0, null, feed);
		assertEquals("Fish & Chips Friday", ((TextView) row.findViewById(R.id.txtRssTitle)).getText().toString());
		assertEquals("Fri, 04 Dec 2026 06:30:00 PM", ((TextView) row.findViewById(R.id.txtRssPubDate)).getText().toString());
		// Clicking the row should start an ACTION_VIEW intent for that item's link.
		feed.performItemClick(row, 0, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://feeds.feedburner.com/examplefeed/fish-and-chips", view.getDataString());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, HomeTest.back());
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void buttonsOpenHomeAndOffers() throws Exception {
		Restaurants activity = startLauncher();

		activity.findViewById(R.id.btnHome).performClick();
		// getNextStartedActivity consumes each intent, so the second call sees the Offers intent.
		assertEquals(Home.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btnOffers).performClick();
		assertEquals(Offers.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void launcherFallsBackToItsCachedList() throws Exception {
		assertFallsBackToCachedList(RestaurantsTest::startLauncher, R.id.restaurantsListView, 3);
	}

	@Test
	public void launcherKeepsItsCachedListWhenTheAnswerIsCutOff() throws Exception {
		// The first online load fills the cached copy; clearing the in-memory Dao then forces a
		// reload.
		startLauncher();
		Dao.clearDaoData();
		// The answer declares 1000 bytes but sends a short, cut-off JSON array, and the three
		// cached businesses must still show.
		try (ServerSocket service = answerWith("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n[{\"entry\": {\"id\": \"101\"}},\n{\"entry\": ")) {
			assertEquals(3, names(startLauncher()).size());
		}
	}

	@Test
	public void launcherClosesOnAnErrorObject() throws Exception {
		assertErrorObjectClosesTheScreen(RestaurantsTest::startLauncher);
	}

	@Test
	public void feedRowShowsAnAccentedTitleAndTheDateInTheDevicesZoneAndLanguage() {
		RSSItem item = new RSSItem();
		item.setTitle("Café Night");
		item.setPubdate("Fri, 04 Dec 2026 18:30:00 +0000");
		RSSFeed feed = new RSSFeed();
		feed.addItem(item);
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		// Honolulu is UTC−10, so 18:30 UTC shows as 08:30 AM; the German locale gives German day
		// and month names.
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
		Locale.setDefault(Locale.GERMANY);
		try {
			// getView is called with a null parent; the unstarted activity only serves as context.
			View row = new RestaurantRssAdapter(Robolectric.buildActivity(Restaurants.class).get(), feed).getView(0, null, null);

			assertEquals("Café Night", ((TextView) row.findViewById(R.id.txtRssTitle)).getText().toString());
			assertEquals("Fr., 04 Dez. 2026 08:30:00 AM", ((TextView) row.findViewById(R.id.txtRssPubDate)).getText().toString());
		} finally {
			// The defaults are JVM-wide, so they are restored for later tests even when an
			// assertion fails.
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}

	/**
	 * A business map with only the fields the adapter filters on; null values are stored as given.
	 */
	static HashMap<String, String> business(String isPaid, String latitude, String longitude) {
		HashMap<String, String> business = new HashMap<String, String>();
		business.put("is_paid", isPaid);
		business.put("latitude", latitude);
		business.put("longitude", longitude);
		return business;
	}

	@Test
	public void adapterKeepsOnlyPaidBusinessesWithCoordinates() {
		// Only entry 1 is paid with both coordinates; 2 is unpaid, 3 lacks coordinates, 4 has a
		// blank latitude and 5 has no is_paid.
		HashMap<String, HashMap<String, String>> businesses = new HashMap<String, HashMap<String, String>>();
		businesses.put("1", business("1", "20.90", "-156.37"));
		businesses.put("2", business("0", "20.90", "-156.37"));
		businesses.put("3", business("1", null, null));
		businesses.put("4", business("1", "", "-156.37"));
		businesses.put("5", business(null, "20.90", "-156.37"));

		// A null location is accepted, as when no GPS location is known.
		RestaurantsListAdapter adapter = new RestaurantsListAdapter(null,
				Robolectric.buildActivity(Restaurants.class).get(), businesses, new HashMap<String, String>());

		assertEquals(1, adapter.getCount());
		assertEquals(1, adapter.getItemId(0));
		// mapDistance ends up holding only the kept business, so the left-out ones get no
		// distance.
		assertEquals(Arrays.asList("1"), new ArrayList<String>(RestaurantsListAdapter.mapDistance.keySet()));
	}
}
