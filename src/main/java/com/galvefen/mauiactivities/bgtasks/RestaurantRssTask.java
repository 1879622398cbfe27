/*
 * Downloads an RSS feed from the URL passed as the first argument on a background thread, parses
 * its items into an RSSFeed and reports on the main thread. Any exception while opening, reading
 * or parsing yields a null feed and a retry toast; otherwise the feed goes to the handler as
 * message 1.
 */
package com.galvefen.mauiactivities.bgtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.galvefen.mauiactivities.RSSFeed;
import com.galvefen.mauiactivities.RSSItem;

import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class RestaurantRssTask extends AsyncTask<String, Integer, RSSFeed> {

	Activity activity;
	Handler mHandler;

	public RestaurantRssTask(Activity activity, Handler handler) {
		this.activity = activity;
		mHandler = handler;
	}

	@Override
	protected RSSFeed doInBackground(String... values) {
		RSSFeed feed = null;
		// try-with-resources closes the stream whether parsing succeeds or throws.
		try (InputStream is = new URL(values[0]).openStream()) {
			feed = ParseRss(is);
		} catch (Exception e) {
			Log.d("Exception reading feed", values[0]);
			e.printStackTrace();
		}
		return feed;
	}

	@Override
	protected void onPostExecute(RSSFeed feed) {
		super.onPostExecute(feed);

		if (feed == null) {
			Toast.makeText(activity, "Something went wrong, Try again",
					Toast.LENGTH_SHORT).show();
		} else {
			mHandler.obtainMessage(1, feed).sendToTarget();
		}
	}

	// Each <item>'s title, link and pubDate go into an RSSItem
	private RSSFeed ParseRss(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);

		RSSFeed feed = new RSSFeed();
		RSSItem item = null;
		// Tags outside an item, such as the channel's own title and link, are skipped because item
		// is null there.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				if (name.equals("item")) {
					item = new RSSItem();
				} else if (item != null && name.equals("title")) {
					// nextText reads the element's text and leaves the parser on its end tag, so
					// the loop's next() moves past it.
					item.setTitle(parser.nextText());
				} else if (item != null && name.equals("link")) {
					item.setLink(parser.nextText());
				} else if (item != null && name.equals("pubDate")) {
					item.setPubdate(parser.nextText());
				}
			} else if (event == XmlPullParser.END_TAG && name.equals("item")) {
				// An item is added on its end tag even if no title, link or date appeared, leaving
				// those fields null.
				feed.addItem(item);
				item = null;
			}
		}
		return feed;
	}
}
