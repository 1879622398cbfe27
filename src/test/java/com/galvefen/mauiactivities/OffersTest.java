/*
 * Robolectric tests for the Offers screen: list order and row text, the detail pane, the
 * acceptance form with its prefill, focus, validation and send outcomes, the shared fallback and
 * error checks, and OffersListAdapter's rule that drops offers whose business has no known
 * distance. Most tests reach Offers through the launcher's button, so the launcher's load runs
 * first.
 */
package com.galvefen.mauiactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvefen.mauiactivities.adapters.OffersListAdapter;
import com.galvefen.mauiactivities.adapters.RestaurantsListAdapter;
import com.galvefen.mauiactivities.dao.Dao;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OffersTest extends AppTest {

	/**
	 * The success toast text; the acceptance test waits for exactly this string.
	 */
	static final String ACCEPTED = "Your acceptance was successful, you will receive a confirmation email shortly.";

	/** Opens Offers from the launcher's button, as the app does. */
	static Offers startOffers() throws InterruptedException {
		// Starting the launcher first fills the Dao maps and RestaurantsListAdapter.mapDistance;
		// offerWhoseBusinessHasNoDistanceIsLeftOut shows that an offer missing from that map is
		// dropped.
		Restaurants launcher = RestaurantsTest.startLauncher();
		launcher.findViewById(R.id.btnOffers).performClick();
		return waitForList(Robolectric.buildActivity(Offers.class, shadowOf(launcher).getNextStartedActivity()).setup().get(),
				R.id.offersListView);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a new row view for the position with nothing to recycle, so its text comes straight
	 * from the adapter's data.
	 */
	static View row(Offers offers, int position) {
		ListView list = (ListView) offers.findViewById(R.id.offersListView);
		return list.getAdapter().getView(position, null, list);
	}

	static void tapFirstOffer(Offers offers) {
		ListView list = (ListView) offers.findViewById(R.id.offersListView);
		// Passes the adapter's id for row 0 so the click handler sees the same id a real tap
		// would.
		list.performItemClick(row(offers, 0), 0, list.getAdapter().getItemId(0));
	}

	/**
	 * Leaves the screen on the form pane, child 2 of the flipper.
	 */
	static Offers openForm() throws InterruptedException {
		Offers offers = startOffers();
		tapFirstOffer(offers);
		offers.findViewById(R.id.btnGetIt).performClick();
		return offers;
	}

	/**
	 * Fills all five form fields; an empty string leaves that field blank for the validation test.
	 */
	static void fill(Offers offers, String fullName, String email, String phone, String state, String zip) {
		((EditText) offers.findViewById(R.id.edit_full_name)).setText(fullName);
		((EditText) offers.findViewById(R.id.edit_email)).setText(email);
		((EditText) offers.findViewById(R.id.edit_phone)).setText(phone);
		((EditText) offers.findViewById(R.id.edit_state)).setText(state);
		((EditText) offers.findViewById(R.id.edit_zip)).setText(zip);
	}

	@Test
	public void offersListNearestFirstByTheirBusinessDistance() throws Exception {
		Offers offers = startOffers();

		assertEquals(3, ((ListView) offers.findViewById(R.id.offersListView)).getAdapter().getCount());
		assertEquals("Half-Day Surf Lesson", text(row(offers, 0), R.id.txtWineryHeading));
		assertEquals("Morning Snorkel Trip", text(row(offers, 1), R.id.txtWineryHeading));
		assertEquals("Sunset Dinner for Two", text(row(offers, 2), R.id.txtWineryHeading));
		View first = row(offers, 0);
		assertEquals("Paia Surf Shack", text(first, R.id.txtWineryName));
		assertEquals("SAVE 10.00", text(first, R.id.txtSavings));
		assertEquals("7.6 miles away", text(first, R.id.txtWineryDistance));
	}

	@Test
	public void tappedOfferShowsItsDetailAndBackReturnsToTheList() throws Exception {
		Offers offers = startOffers();
		tapFirstOffer(offers);

		// Offers uses its own flipper id, view_flipper, unlike the launcher's viewFlipper.
		ViewFlipper flipper = (ViewFlipper) offers.findViewById(R.id.view_flipper);
		assertEquals(1, flipper.getDisplayedChild());
		// The summary pane's HTML, as last loaded with a base URL, holds the heading, the image
		// path and the price with savings.
		String summary = shadowOf((WebView) offers.findViewById(R.id.webview1)).getLastLoadDataWithBaseURL().data;
		assertTrue(summary.contains("<h1>Half-Day Surf Lesson</h1>"));
		assertTrue(summary.contains("/public/uploads/lists/269/502.png"));
		assertTrue(summary.contains("$45.00</div><div>$10.00 savings"));
		assertTrue(shadowOf((WebView) offers.findViewById(R.id.webview2)).getLastLoadDataWithBaseURL().data
				.contains("Board and rash guard included."));
		// The window title follows the pane: the offer's heading on the detail, "Special Offers"
		// on the list.
		assertEquals("Half-Day Surf Lesson", text(offers.getWindow().getDecorView(), R.id.title));

		offers.onKeyDown(KeyEvent.KEYCODE_BACK, HomeTest.back());
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals("Special Offers", text(offers.getWindow().getDecorView(), R.id.title));
	}

	@Test
	public void acceptedOfferReachesTheBusinessAcceptanceList() throws Exception {
		Offers offers = openForm();
		assertEquals(2, ((ViewFlipper) offers.findViewById(R.id.view_flipper)).getDisplayedChild());
		// nanoTime makes the name unique, so an entry left by an earlier run can't satisfy the
		// check below.
		String fullName = "Kai " + System.nanoTime();
		fill(offers, fullName, "kai@example.com", "808-555-0199", "HI", "96779");

		offers.findViewById(R.id.btn_accept_offer).performClick();
		// Sending runs in the background; waitFor idles the main looper until the success toast
		// shows, for up to 10 seconds.
		waitFor(() -> ACCEPTED.equals(ShadowToast.getTextOfLatestToast()));

		// Reads the business's acceptance list back from the service to confirm the form data
		// arrived with the offer's identifier.
		try (InputStream in = new URL("http://api.listservice.example/api/get/id/300/format/json").openStream()) {
			String list = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(list.contains("\"full_name\": \"" + fullName + "\""));
			assertTrue(list.contains("\"listidentifier\": \"SURF10\""));
		}
	}

	@Test
	public void formIsPrefilledAndSavesTheFieldThatLosesFocus() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so both values are stored before the form reads them.
		prefs.edit().putString("full_name", "Kai").putString("zipcode", "96779").commit();
		Offers offers = openForm();
		EditText email = (EditText) offers.findViewById(R.id.edit_email);

		assertEquals("Kai", text(offers.getWindow().getDecorView(), R.id.edit_full_name));
		assertEquals("96779", text(offers.getWindow().getDecorView(), R.id.edit_zip));
		// Focus shows the field's clear button; moving focus away hides it and saves the field
		// under the "email" key.
		email.requestFocus();
		assertEquals(View.VISIBLE, offers.findViewById(R.id.btn_clear_email).getVisibility());
		email.setText("kai@example.com");
		offers.findViewById(R.id.edit_phone).requestFocus();
		assertEquals(View.GONE, offers.findViewById(R.id.btn_clear_email).getVisibility());
		assertEquals("kai@example.com", prefs.getString("email", null));
		// The clear button empties its own field.
		offers.findViewById(R.id.btn_clear_full_name).performClick();
		assertEquals("", text(offers.getWindow().getDecorView(), R.id.edit_full_name));
	}

	@Test
	public void emptyFieldGivesItsToastAndSendsNothing() throws Exception {
		Offers offers = openForm();
		// Only the phone is blank, so validation should stop at the phone check.
		fill(offers, "Kai", "kai@example.com", "", "HI", "96779");

		offers.findViewById(R.id.btn_accept_offer).performClick();

		assertEquals("Please enter your phone number", ShadowToast.getTextOfLatestToast());
		// No dialog appears when validation fails.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void refusedPutGivesTheFailureToast() throws Exception {
		Offers offers = openForm();
		// The id is changed after the form opens, so the send, made after this change, targets
		// list 999, which the service is expected to refuse.
		Dao.mapBusiness.get("102").put("acceptance_list_id", "999");
		fill(offers, "Kai", "kai@example.com", "808-555-0199", "HI", "96779");

		offers.findViewById(R.id.btn_accept_offer).performClick();

		waitFor(() -> "Your information was not sent successfully. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void offersFallBackToTheirCachedList() throws Exception {
		assertFallsBackToCachedList(OffersTest::startOffers, R.id.offersListView, 3);
	}

	@Test
	public void offersCloseOnAnErrorObject() throws Exception {
		// Offers is built directly here, because with every request answered by the error object
		// the launcher would itself close.
		assertErrorObjectClosesTheScreen(() -> waitForList(Robolectric.buildActivity(Offers.class).setup().get(), R.id.offersListView));
	}

	/**
	 * An offer map with only business_id, which may be null.
	 */
	static HashMap<String, String> offer(String businessId) {
		HashMap<String, String> offer = new HashMap<String, String>();
		offer.put("business_id", businessId);
		return offer;
	}

	@Test
	public void offerWhoseBusinessHasNoDistanceIsLeftOut() {
		// mapDistance is static, so it is cleared first to drop values left by earlier tests.
		RestaurantsListAdapter.mapDistance.clear();
		RestaurantsListAdapter.mapDistance.put("102", "7.6");
		HashMap<String, HashMap<String, String>> offers = new HashMap<String, HashMap<String, String>>();
		offers.put("502", offer("102"));
		offers.put("504", offer("104"));
		offers.put("505", offer(null));

		// get() without setup only constructs the activity, enough to serve as the adapter's
		// context.
		OffersListAdapter adapter = new OffersListAdapter(Robolectric.buildActivity(Offers.class).get(), offers);

		// Offer 504's business 104 has no distance and offer 505 has no business, so only 502
		// stays; its item id is the offer key as a number.
		assertEquals(1, adapter.getCount());
		assertEquals(502, adapter.getItemId(0));
	}
}
