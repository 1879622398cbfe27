/*
 * Lists special offers from the shared Dao.mapOffers map, loading them through OffersTask when the
 * map is empty, the same way the home list is loaded. Tapping an offer builds two HTML pages from
 * its fields (a summary with image, price and savings, and a page with the description) in two
 * WebViews, and shows ViewFlipper child 1. The "get it" button wires up and shows child 2, a form
 * of five contact fields. The form's values are remembered in default SharedPreferences and
 * refilled from there. Accepting checks that each field is non-empty and starts an
 * AcceptOfferTask. The back key steps from child 2 to 1 to 0, then finishes the activity.
 */
package com.galvefen.mauiactivities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galvefen.mauiactivities.adapters.OffersListAdapter;
import com.galvefen.mauiactivities.bgtasks.AcceptOfferTask;
import com.galvefen.mauiactivities.bgtasks.OffersTask;
import com.galvefen.mauiactivities.dao.Dao;
import com.galvefen.mauiactivities.utils.Util;

public class Offers extends Activity {
	ListView offersListView;
	/**
	 * Set to the tapped row's key on each click; unlike the home screen this is per instance, not
	 * static.
	 */
	public String clikedItemKey = "";
	Handler mHandler;
	ViewFlipper viewFlipper;
	TextView txtTitle;
	/**
	 * Holds the last non-empty form values under full_name, email, phone, state and zipcode, so
	 * the form is prefilled on later offers and later launches.
	 */
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		setContentView(R.layout.offers);

		prefs = PreferenceManager.getDefaultSharedPreferences(Offers.this);
		offersListView = (ListView) findViewById(R.id.offersListView);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch ( msg.what ) {
					case 0:
						OffersListAdapter offersListAdapter = new OffersListAdapter(Offers.this, Dao.mapOffers);
						offersListAdapter.notifyDataSetChanged();
						offersListView.setAdapter(offersListAdapter);
						offersListView.setSmoothScrollbarEnabled(true);
						offersListView.setFocusable(false);
						offersListView.setFocusableInTouchMode(false);
						break;

					default:
						break;
				}
			}
		};
		if ( !Dao.mapOffers.isEmpty() ) {
			mHandler.sendEmptyMessage(0);
		} else {
			OffersTask offersTask = new OffersTask(this, mHandler);
			if ( Util.isNetworkAvailable(this) ) {
				offersTask.execute("online");
			} else {
				offersTask.execute("offline");
			}
		}
		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		final WebView webView1 = (WebView) findViewById(R.id.webview1);
		webView1.getSettings().setJavaScriptEnabled(true);
		webView1.setWebViewClient(new OCMWebViewClient());
		final WebView webView2 = (WebView) findViewById(R.id.webview2);
		webView2.getSettings().setJavaScriptEnabled(true);
		webView2.setWebViewClient(new OCMWebViewClient());
		txtTitle = (TextView) findViewById(R.id.title);

		offersListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clikedItemKey = (id + "");
				// Every field comes from the same map entry keyed by the row id string;
				// business_id is later used to find the business in Dao.mapBusiness.
				String business_id = Dao.mapOffers.get(id + "").get("business_id");
				String savings = Dao.mapOffers.get(id + "").get("savings_amount");
				String img = Dao.mapOffers.get(id + "").get("image");
				String h1 = Dao.mapOffers.get(id + "").get("heading");
				String price = Dao.mapOffers.get(id + "").get("price");
				String desc = Dao.mapOffers.get(id + "").get("description");
				String code = Dao.mapOffers.get(id + "").get("code");

				// Missing values become empty so that string concatenation does not print the word
				// null into the page.
				if ( savings == null ) {
					savings = "";
				}
				if ( h1 == null ) {
					h1 = "";
				}
				if ( price == null ) {
					price = "";
				}
				if ( desc == null ) {
					desc = "";
				}
				String s = "SAVE $" + savings;
				// One style block shared by both WebView pages.
				String head = "<style type=\"text/css\"> \n body { padding-top: 10px; background-image:url(Winery_SubpageHeader_Offers.png);      background-repeat: no-repeat;    }h1 { font-size: 90%; text-align: center;}h2 { font-size: 85%; text-align: center;}#offerimage {float: left;}#buy {padding-top: 15px; clear: both; text-align: center; }#offerpricing { float: right; background-image:url(Offer_Price_Savings_BOX_lowres.png);      background-repeat: no-repeat;      width: 108px;      height: 113px;     padding-right: 60px;  }#offerpricing div { text-align: center; width: 108px;   height: 40px;   padding-top: 18px;   font-size: 85%;   font-weight: bold;   padding-left: 25px;   }#offerpricing div.biggreen { padding-top: 9px; font-size: 200%; color: green; font-weight: bold;   }     </style>";

				// With price "25" and savings "10", the pricing box shows "$25" in large green
				// text over "$10 savings".
				String summary = "<html><head>" + head + "</head><body>" +
						"<h1>" + h1 + "</h1><div id=\"offerimage\"><img height=\"113\" width=\"108\" src=\"" + img + "\" /></div>" +
						"<div id=\"offerpricing\"><div class=\"biggreen\">$" + price + "</div><div>$" + savings + " savings</div></div>" + "</body></html>";


				webView1.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
				// The description is inserted as raw HTML under a smaller h2 copy of the heading.
				webView2.loadDataWithBaseURL(null, "<html><head>" + head + "</head><body><h2>" + h1 + "</h2>" + desc + "</body></html>", "text/html", "utf-8", null);
				txtTitle.setText(h1);
				// Headings use 12sp here; going back to the list restores "Special Offers" at
				// 16sp.
				txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				// The click listener is replaced on every row tap, so it always captures the
				// business_id and code of the offer last opened.
				final Button btnGetIt = (Button) findViewById(R.id.btnGetIt);
				btnGetIt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Views are looked up and listeners re-attached on every press; each
						// setter replaces the previous listener rather than adding another.
						final EditText edit_full_name = (EditText) Offers.this.findViewById(R.id.edit_full_name);
						final EditText edit_email = (EditText) Offers.this.findViewById(R.id.edit_email);
						final EditText edit_phone = (EditText) Offers.this.findViewById(R.id.edit_phone);
						final EditText edit_state = (EditText) Offers.this.findViewById(R.id.edit_state);
						final EditText edit_zip = (EditText) Offers.this.findViewById(R.id.edit_zip);
						final Button btnAcceptOffer = (Button) Offers.this.findViewById(R.id.btn_accept_offer);
						final Button btn_clear_full_name = (Button) Offers.this.findViewById(R.id.btn_clear_full_name);
						final Button btn_clear_email = (Button) Offers.this.findViewById(R.id.btn_clear_email);
						final Button btn_clear_phone = (Button) Offers.this.findViewById(R.id.btn_clear_phone);
						final Button btn_clear_state = (Button) Offers.this.findViewById(R.id.btn_clear_state);
						final Button btn_clear_zip = (Button) Offers.this.findViewById(R.id.btn_clear_zip);

						// Each clear button empties only its own field; the saved preference is
						// left as it was.
						btn_clear_full_name.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								edit_full_name.setText("");
							}
						});
						btn_clear_email.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								edit_email.setText("");
							}
						});
						btn_clear_phone.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								edit_phone.setText("");
							}
						});
						btn_clear_state.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								edit_state.setText("");
							}
						});
						btn_clear_zip.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								edit_zip.setText("");
							}
						});

						// The clear button is visible only while the field has focus. On losing
						// focus, non-empty text is saved with an asynchronous apply(); empty text
						// is not saved, so clearing a field keeps the older stored value.
						edit_full_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if ( hasFocus ) {
									btn_clear_full_name.setVisibility(View.VISIBLE);
								} else{
									btn_clear_full_name.setVisibility(View.GONE);
									String strEditFullName = edit_full_name.getText().toString();
									if(!strEditFullName.equals("")){
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("full_name",strEditFullName);
										editor.apply();
									}
								}
							}

						});
						edit_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if ( hasFocus ) {
									btn_clear_email.setVisibility(View.VISIBLE);
								} else{
									btn_clear_email.setVisibility(View.GONE);
									String strEditEmail = edit_email.getText().toString();
									if(!strEditEmail.equals("")){
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("email",strEditEmail);
										editor.apply();
									}
								}
							}
						});
						edit_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if ( hasFocus ) {
									btn_clear_phone.setVisibility(View.VISIBLE);
								} else{
									btn_clear_phone.setVisibility(View.GONE);
									String strEditPhone = edit_phone.getText().toString();
									if(!strEditPhone.equals("")){
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("phone",strEditPhone);
										editor.apply();
									}
								}
							}
						});
						edit_state.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if ( hasFocus ) {
									btn_clear_state.setVisibility(View.VISIBLE);
								} else{
									btn_clear_state.setVisibility(View.GONE);
									String strEditState = edit_state.getText().toString();
									if(!strEditState.equals("")){
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("state",strEditState);
										editor.apply();
									}
								}
							}
						});
						edit_zip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if ( hasFocus ) {
									btn_clear_zip.setVisibility(View.VISIBLE);
								} else{
									btn_clear_zip.setVisibility(View.GONE);
									String strEditZip = edit_zip.getText().toString();
									if(!strEditZip.equals("")){
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("zipcode",strEditZip);
										editor.apply();
									}
								}
							}
						});

						// Only keys already saved are filled in; fields with no stored value keep
						// whatever text they had.
						if(prefs.contains("full_name"))
							edit_full_name.setText(prefs.getString("full_name",""));
						if(prefs.contains("email"))
							edit_email.setText(prefs.getString("email",""));
						if(prefs.contains("phone"))
							edit_phone.setText(prefs.getString("phone",""));
						if(prefs.contains("state"))
							edit_state.setText(prefs.getString("state",""));
						if(prefs.contains("zipcode"))
							edit_zip.setText(prefs.getString("zipcode",""));

						btnAcceptOffer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The request uses the fixed source "list", the business's
								// acceptance_list_id as id, an empty list type, and the offer's
								// code as the list identifier.
								String source = "list";
								String id = Dao.mapBusiness.get(business_id).get("acceptance_list_id");
								String apikey = "YOUR_API_KEY";
								String full_name = edit_full_name.getText().toString();
								String email = edit_email.getText().toString();
								String phone = edit_phone.getText().toString();
								String state = edit_state.getText().toString();
								String zip_code = edit_zip.getText().toString();
								String listtype = "";
								String listidentifier = code;

								// check if any is empty
								if (full_name.isEmpty()){
									// Only the first empty field is reported, in the order name,
									// email, phone, state, zip; whitespace-only text passes
									// because isEmpty checks length only.
									Toast.makeText(Offers.this, "Please enter your name", Toast.LENGTH_SHORT).show();
								} else if(email.isEmpty()){
									Toast.makeText(Offers.this, "Please enter your email", Toast.LENGTH_SHORT).show();
								} else if(phone.isEmpty()){
									Toast.makeText(Offers.this, "Please enter your phone number", Toast.LENGTH_SHORT).show();
								}else if(state.isEmpty()){
									Toast.makeText(Offers.this, "Please enter your state name", Toast.LENGTH_SHORT).show();
								}else if(zip_code.isEmpty()){
									Toast.makeText(Offers.this, "Please enter zipcode", Toast.LENGTH_SHORT).show();
								}else {
									// The task gets the five fields alongside the values. The
									// values are identified only by their position in the array,
									// so reordering them changes what the task receives.
									AcceptOfferTask acceptOfferTask = new AcceptOfferTask(Offers.this, new EditText[]{edit_full_name, edit_email, edit_phone, edit_state, edit_zip});
									acceptOfferTask.execute(new String[]{source, id, apikey, full_name, email, phone, state, zip_code, listtype, listidentifier});
								}
							}
						});
						// The form becomes visible only after all its listeners and prefilled
						// values are in place.
						viewFlipper.setDisplayedChild(2);
					}
				});
				// Shows the offer detail pages; the form is reached from here through the button.
				viewFlipper.setDisplayedChild(1);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back moves one level up the flipper (2 to 1, 1 to 0) and finishes the activity from the
		// list; leaving the detail child also resets the title.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			switch ( viewFlipper.getDisplayedChild() ) {
				case 0:
					finish();
					break;
				case 1:
					txtTitle.setText("Special Offers");
					txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					viewFlipper.setDisplayedChild(0);
					break;
				case 2:
					viewFlipper.setDisplayedChild(1);
			}
			result=true ;
		} else {
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Keeps link navigation inside whichever WebView the link was followed in, returning true to
	 * mark it handled.
	 */
	private class OCMWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
