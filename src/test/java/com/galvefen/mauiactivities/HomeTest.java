package com.galvefen.mauiactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.galvefen.mauiactivities.dao.Dao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

	static Home startHome() throws InterruptedException {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.homeListView);
		waitFor(() -> list.getAdapter() != null || home.isFinishing());
		return home;
	}

	static KeyEvent back() {
		return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	}

	@Test
	public void homeFromTheLauncherShowsTheTappedAdsPage() throws Exception {
		Restaurants launcher = RestaurantsTest.startLauncher();
		launcher.findViewById(R.id.btnHome).performClick();
		Home home = Robolectric.buildActivity(Home.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		ListView list = (ListView) home.findViewById(R.id.homeListView);
		waitFor(() -> list.getAdapter() != null);
		ListAdapter ads = list.getAdapter();
		assertEquals(2, ads.getCount());
		int position = ads.getItemId(0) == 602 ? 0 : 1;

		list.performItemClick(ads.getView(position, null, list), position, ads.getItemId(position));

		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.viewFlipper);
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(shadowOf((WebView) home.findViewById(R.id.webviewHome)).getLastLoadDataWithBaseURL().data
				.contains("<h1>Drive the Road to Hana</h1>"));
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back());
		assertEquals(0, flipper.getDisplayedChild());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back());
		assertTrue(home.isFinishing());
	}

	@Test
	public void homeFallsBackToItsCachedList() throws Exception {
		NetworkInfo online = connectivity().getActiveNetworkInfo();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		Home noCache = startHome();
		assertEquals("Something went wrong, Try again", ShadowToast.getTextOfLatestToast());
		assertTrue(noCache.isFinishing());

		shadowOf(connectivity()).setActiveNetworkInfo(online);
		startHome();
		Dao.clearDaoData();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		assertEquals(2, ((ListView) startHome().findViewById(R.id.homeListView)).getAdapter().getCount());

		Dao.clearDaoData();
		shadowOf(connectivity()).setActiveNetworkInfo(online);
		stopListService();
		assertEquals(2, ((ListView) startHome().findViewById(R.id.homeListView)).getAdapter().getCount());
	}
}
