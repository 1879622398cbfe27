/*
 * Loads the offers list as JSON, from a web endpoint or a cached file, and parses it into the
 * shared Dao.mapOffers map keyed by offer id. doInBackground chooses the source from params[0] and
 * falls back to the cache when the online reply is empty; a non-empty reply overwrites the cache
 * first. With a handler, a successful load starts a RestaurantsTask that gets the same handler;
 * without one, or on failure, the activity is finished. The cache path is kept in the static
 * Dao.FilesCachedir, shared with other tasks.
 */
package com.galvefen.mauiactivities.bgtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.galvefen.mauiactivities.dao.Dao;
import com.galvefen.mauiactivities.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OffersTask extends AsyncTask<String, Integer, Boolean> {

	Activity activity;
	/**
	 * Its presence decides whether success chains into RestaurantsTask or just finishes the
	 * activity.
	 */
	Handler mHandler = null;

	public OffersTask(Activity mActivity) {
		activity = mActivity;
	}

	public OffersTask(Activity mActivity, Handler handler) {
		activity = mActivity;
		mHandler = handler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {

		String strResponse = null;
		boolean isResponseSuccess = false;

		// Any value other than "online", ignoring case, uses only the cached file.
		if (params[0].equalsIgnoreCase("online")) {
			strResponse = getWebServiceResponse();
			// The web method returns "" rather than null on failure, so the length test is what
			// triggers the fallback.
			if (strResponse == null || strResponse.length() == 0) {
				strResponse = getFilesResponse();
			}
		} else {
			strResponse = getFilesResponse();
		}
		Log.d("doInBackground", strResponse + "");
		if (strResponse != null) {
			isResponseSuccess = ParseJson(strResponse);
		}
		return isResponseSuccess;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// Failure means no readable data or JSON that produced no offers; the user is told and the
		// activity closes.
		if (!result) {
			Toast.makeText(activity, "Something went wrong, Try again", Toast.LENGTH_SHORT)
					.show();
			activity.finish();
		} else {

			if (mHandler != null) {
				// onPostExecute runs on the UI thread, which AsyncTask requires for calling
				// execute on the next task.
				RestaurantsTask startupTask = new RestaurantsTask(activity,mHandler);
				// Check for Internet Connection
				if (Util.isNetworkAvailable(activity)) {
					startupTask.execute("online");
				} else {
					startupTask.execute("offline");
				}
			} else {
				// With no handler to hand the chain to, a successful load also closes the
				// activity.
				activity.finish();
			}
		}
	}

	// Call Webservice
	private String getWebServiceResponse() {
		StringBuffer sb = new StringBuffer();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// Fetches list 269 with an empty POST body; the same number appears in the image URL
			// prefix used when parsing.
			HttpPost httpPost = new HttpPost("http://api.listhub.example/api/get/id/269/format/json");
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-Type", "application/json");

			HttpResponse response = httpClient.execute(httpPost);

			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			String line = "";
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
		} catch (Exception e) {
			// Throws away any partly read body so a broken download is neither cached nor parsed.
			sb.setLength(0);
			Log.d("Exception calling webservice", e.getMessage() + "");
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		String strResponse = sb.toString();

		// save json string to a file
		if (strResponse != null && !strResponse.equals("")) {
			// If device have a mounted sd card, files will be stored on sd
			// card, otherwise on default location
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// Uses a different folder name from HomeTask, but both write the same static
				// Dao.FilesCachedir, so whichever ran last decides its value.
				Dao.FilesCachedir = new File(Environment
						.getExternalStorageDirectory(), ".MauiActivities");
			} else {
				Dao.FilesCachedir = activity.getFilesDir();
			}

			// Create directory that will save the json file
			if (!Dao.FilesCachedir.exists()) {
				Dao.FilesCachedir.mkdirs();
			}

			File file = new File(Dao.FilesCachedir, "jsonoffers");

			// Overwrites rather than appends, so the file always holds just one JSON document.
			try (FileWriter fileWriter = new FileWriter(file, false)) {
				fileWriter.append(strResponse);
				fileWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return strResponse;
	}

	// Read cached offers json file
	private String getFilesResponse() {

		// Returns null when the file is missing or a read fails, and the joined text otherwise,
		// possibly "" for an empty file.
		String strResponse = "";

		// If device have a mounted sd card, files will be stored on sd card,
		// otherwise on default location
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Dao.FilesCachedir = new File(Environment
					.getExternalStorageDirectory(), ".MauiActivities");
		} else {
			Dao.FilesCachedir = activity.getFilesDir();
		}

		// Create directory that holds the json file
		if (!Dao.FilesCachedir.exists()) {
			Dao.FilesCachedir.mkdirs();
		}

		File file = new File(Dao.FilesCachedir, "jsonoffers");

		if (file.exists()) {
			try (FileReader fileReader = new FileReader(file);
					BufferedReader rd = new BufferedReader(fileReader)) {

				String line = "";
				while ((line = rd.readLine()) != null) {
					strResponse += line;
				}
			} catch (Exception e) {
				strResponse = null;
				e.printStackTrace();
			}
		} else {
			strResponse = null;
		}
		return strResponse;
	}

	// Get Json Object and enter values to global mapoffers
	private boolean ParseJson(String jsonObject) {

		boolean isJsonParsed = false;
		String strResponse = Util.isEmptyString(jsonObject);
		try {
			if (strResponse != null) {
				JSONTokener mNextValue = new JSONTokener(strResponse);
				// A top level that is not an array throws ClassCastException, caught below and
				// reported as a failed parse.
				JSONArray OffersJsonArry = (JSONArray) mNextValue.nextValue();

				if (OffersJsonArry != null) {
					// Old offers are dropped only after the array itself parsed; a malformed
					// element later still leaves a partly rebuilt map.
					Dao.mapOffers.clear();

					for (int i = 0; i < OffersJsonArry.length(); i++) {
						JSONObject entryJsonObj = OffersJsonArry
								.getJSONObject(i);

						if (entryJsonObj != null) {

							// {"entry":{"winery_name":"lalalalal","heading":"testest","code":"tetet","price":"3434.00","savings_amount":"3434.00","description":"fafdag
							// afaf","offer_button_image":"02235245ecf129ac8437f6008ede58c4.jpg"}}
							JSONObject jsonObj = entryJsonObj
									.getJSONObject("entry");

							if (jsonObj != null) {

								// /////////////////////////////////////////////////////
								// ////////// Offers and coupons
								// ////////////////////////////////////
								// /////////////////////////////////////////////////////

								String offer_id = Util.isEmptyString(jsonObj
										.getString("id"));
								String winery_name = null;
								// Missing keys and JSON null both leave the value null, so every
								// offer map carries all keys, some with null values.
								if (!jsonObj.isNull("winery_name"))
									winery_name = Util.isEmptyString(jsonObj
											.getString("winery_name"));
								String business_id = null;
								if (!jsonObj.isNull("business_id"))
									business_id = Util.isEmptyString(jsonObj
											.getString("business_id"));
								String heading = null;
								if (!jsonObj.isNull("heading"))
									heading = Util.isEmptyString(jsonObj
											.getString("heading"));
								String code = null;
								if (!jsonObj.isNull("code"))
									code = Util.isEmptyString(jsonObj
											.getString("code"));
								String price = null;
								if (!jsonObj.isNull("price"))
									price = Util.isEmptyString(jsonObj
											.getString("price"));
								String savings_amount = null;
								if (!jsonObj.isNull("savings_amount"))
									savings_amount = Util
											.isEmptyString(jsonObj
													.getString("savings_amount"));
								String description = null;
								if (!jsonObj.isNull("description"))
									description = Util.isEmptyString(jsonObj
											.getString("description"));
								String offer_button_image = null;
								if (!jsonObj
										.isNull("offer_button_image"))
									offer_button_image = Util
											.isEmptyString(jsonObj
													.getString("offer_button_image"));

								// Map
								HashMap<String, String> mapData = new HashMap<String, String>();
								mapData.put("winery_name", winery_name);
								mapData.put("business_id", business_id);
								mapData.put("heading", heading);
								mapData.put("code", code);
								mapData.put("price", price);
								mapData.put("savings_amount",
										savings_amount);
								mapData.put("description", description);

								if (offer_button_image != null) {
									mapData.put(
											"offer_button_image",
											"http://api.listhub.example/public/uploads/lists/269/" + offer_button_image);
								} else {
									mapData.put("offer_button_image",
											offer_button_image);
								}

								// Read after the other fields but stored under "image" with the
								// same prefix, which is the key DownloadImages looks up.
								String image = null;
								if (!jsonObj.isNull("image"))
									image = Util.isEmptyString(jsonObj
											.getString("image"));

								if (image != null) {
									mapData.put(
											"image",
											"http://api.listhub.example/public/uploads/lists/269/" + image);
								} else {
									mapData.put("image", image);
								}

								Dao.mapOffers.put(offer_id, mapData);

								// True after the first stored offer; an empty array keeps it
								// false.
								isJsonParsed = true;
							}
						}
					}
				}
			}
		} catch (JSONException | ClassCastException e) {
			isJsonParsed = false;
			e.printStackTrace();
		}
		return isJsonParsed;
	}

	/**
	 * Chooses the image cache directory, then downloads every offer's "image" URL into it under
	 * its last path segment and records the saved path in Dao.mapOfferImages, keyed by offer id.
	 */
	private void DownloadImages() {

		// If device have a mounted sd card, files will be stored on sd card,
		// otherwise on default location
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Dao.ImageCachedir = new File(Environment
					.getExternalStorageDirectory(), ".MauiActivityImages");
		} else {
			Dao.ImageCachedir = activity.getFilesDir();
		}

		// Create directory that will save images
		if (!Dao.ImageCachedir.exists()) {
			Dao.ImageCachedir.mkdirs();
		}

		if (!Dao.mapOffers.isEmpty()) {

			// Emptied first so old paths do not linger for offers that are gone or fail to
			// download.
			Dao.mapOfferImages.clear();

			Iterator<String> mSetIter = Dao.mapOffers.keySet().iterator();
			while (mSetIter.hasNext()) {

				String url_keys = mSetIter.next();
				HashMap<String, String> mMapData = Dao.mapOffers.get(url_keys);

				// Conditon to avoid null map
				if (mMapData != null && !mMapData.isEmpty()) {

					String url_image = mMapData
							.get("image");

					// NULL Pointer protection
					if (url_image != null) {

						String url_segments[] = url_image
								.replace("http://", "").trim().split("/");

						String image_name = url_segments[url_segments.length - 1]
								.trim();

						// Create image file
						File file = new File(Dao.ImageCachedir, image_name);

						try {

							Log.d("image url", url_image);
							// Both streams are closed by try-with-resources, even when copying
							// throws midway.
							try (InputStream is = new URL(
									url_image).openStream();
									OutputStream os = new FileOutputStream(file)) {
								CopyStream(is, os);
							}

							Log.d("Image Downloaded: ", file.getName() + "");
							Log.d("Image Path: ", file.getPath() + "");
							Dao.mapOfferImages.put(url_keys, file.getPath());

						} catch (Exception ex) {
							// A failed download is logged and skipped; that offer has no entry in
							// Dao.mapOfferImages.
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until end of stream, rethrowing any error as an unchecked
	 * RuntimeException; closing the streams is left to the caller.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
