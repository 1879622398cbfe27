/*
 * Robolectric tests for the Home screen: opening it from the launcher's button, showing a tapped
 * ad's page and stepping back, plus the shared cached-list and error-object checks with two rows.
 */
package com.galvefen.mauiactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTest {

	static Home startHome() throws InterruptedException {
		return waitForList(Robolectric.buildActivity(Home.class).setup().get(), R.id.homeListView);
	}

	/**
	 * A key-down event that the tests hand straight to onKeyDown rather than dispatching it.
	 */
	static KeyEvent back() {
		return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	}

	@Test
	public void homeFromTheLauncherShowsTheTappedAdsPage() throws Exception {
		Restaurants launcher = RestaurantsTest.startLauncher();
		launcher.findViewById(R.id.btnHome).performClick();
		// Home is built from the very intent the launcher's button fired.
		Home home = waitForList(Robolectric.buildActivity(Home.class, shadowOf(launcher).getNextStartedActivity()).setup().get(),
				R.id.homeListView);
		ListView list = (ListView) home.findViewById(R.id.homeListView);
		ListAdapter ads = list.getAdapter();
		assertEquals(2, ads.getCount());
		// The test accepts either row order, so it picks the row whose id is 602 at position 0 or
		// 1.
		int position = ads.getItemId(0) == 602 ? 0 : 1;

		list.performItemClick(ads.getView(position, null, list), position, ads.getItemId(position));

		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.viewFlipper);
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(shadowOf((WebView) home.findViewById(R.id.webviewHome)).getLastLoadDataWithBaseURL().data
				.contains("<h1>Drive the Road to Hana</h1>"));
		// The first back leaves the page pane for the list; the second closes the screen.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back());
		assertEquals(0, flipper.getDisplayedChild());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back());
		assertTrue(home.isFinishing());
	}

	@Test
	public void homeFallsBackToItsCachedList() throws Exception {
		assertFallsBackToCachedList(HomeTest::startHome, R.id.homeListView, 2);
	}

	@Test
	public void homeClosesOnAnErrorObject() throws Exception {
		assertErrorObjectClosesTheScreen(HomeTest::startHome);
	}
}
