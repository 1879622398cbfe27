/*
 * Shows a list of home entries held in the shared Dao.mapHome map. Tapping an entry renders its
 * HTML in a WebView on the ViewFlipper's second child. If the map already has data, the handler is
 * signalled at once to attach the adapter. Otherwise a HomeTask is started with "online" or
 * "offline", depending on network availability, and is handed the same handler. The back key
 * returns from the detail child to the list, and finishes the activity when the list is showing.
 */
package com.galvefen.mauiactivities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.galvefen.mauiactivities.adapters.HomeListAdapter;
import com.galvefen.mauiactivities.bgtasks.HomeTask;
import com.galvefen.mauiactivities.dao.Dao;
import com.galvefen.mauiactivities.utils.Util;

public class Home extends Activity {
	ListView homeListView;
	public static int idxDisplayChild = 0;
	/**
	 * Static, so it keeps the key of the most recently tapped row across all instances of this
	 * activity.
	 */
	public static String clikedItemKey = "";
	Handler mHandler;
	ViewFlipper viewFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		setContentView(R.layout.home);

		homeListView = (ListView) findViewById(R.id.homeListView);
		// Message 0 is the only code acted on: it builds a fresh adapter over the current contents
		// of Dao.mapHome and attaches it to the list.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch ( msg.what ) {
					case 0:
						HomeListAdapter homeListAdapter = new HomeListAdapter(Home.this, Dao.mapHome);
						homeListAdapter.notifyDataSetChanged();
						homeListView.setAdapter(homeListAdapter);
						homeListView.setSmoothScrollbarEnabled(true);
						homeListView.setFocusable(false);
						homeListView.setFocusableInTouchMode(false);
						break;

					default:
						break;
				}
			}
		};
		// Reuses data already loaded into the shared map, so no background task runs when
		// returning to this screen.
		if ( !Dao.mapHome.isEmpty() ) {
			mHandler.sendEmptyMessage(0);
		} else {
			HomeTask homeTask = new HomeTask(this, mHandler);
			if ( Util.isNetworkAvailable(this) ) {
				homeTask.execute("online");
			} else {
				homeTask.execute("offline");
			}
		}
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		final WebView webViewHome = (WebView) findViewById(R.id.webviewHome);
		webViewHome.getSettings().setJavaScriptEnabled(true);
		webViewHome.setWebViewClient(new OCMWebViewClient());

		homeListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id becomes its decimal string (id 3 becomes "3") and serves as the map
				// key, so a lookup only succeeds when the map is keyed by those strings.
				clikedItemKey = (id + "");
				Log.d("clikedItemKey", clikedItemKey + "");
				String html_content = Dao.mapHome.get(id + "").get("html_content");
				// The stored value is a body fragment, so it is wrapped in a minimal HTML page
				// before loading with no base URL.
				String strHtml = "<html><head></head><body>" + html_content + "</body></html>";
				webViewHome.loadDataWithBaseURL(null, strHtml, "text/html", "utf-8", null);
				viewFlipper.setDisplayedChild(1);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=false;
	    // Back steps from the detail child (1) to the list (0), and closes the activity only from
	    // the list; the key is always reported as handled.
	    if ( keyCode == KeyEvent.KEYCODE_BACK ) {
	        switch(viewFlipper.getDisplayedChild()) {
				case 0:
					finish();
					break;
	        	case 1:
	        		viewFlipper.setDisplayedChild(0);
	        		break;
	        }
			result=true ;
	    } else {
	    	result=super.onKeyDown(keyCode, event);	
	    }
	    return result;
	}

	/**
	 * Loads every followed link inside the same WebView and returns true to mark the navigation as
	 * handled here.
	 */
	private class OCMWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
