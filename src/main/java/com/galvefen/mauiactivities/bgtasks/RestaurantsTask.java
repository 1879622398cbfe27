/*
 * Loads a list of businesses in the background from a remote JSON service or from a cached copy on
 * disk, fills Dao.mapBusiness, and when online downloads each business's primary image into a
 * local cache. doInBackground picks the source from its first argument, and a successful online
 * fetch overwrites the cache file "jsonrestaurants" so later offline runs can read it. ParseJson
 * rebuilds the map, and DownloadImages runs after it, only online and only when parsing succeeded.
 * onPostExecute runs on the UI thread and either finishes the activity or signals the handler. The
 * static Dao cache-directory fields are reassigned on each run.
 */
package com.galvefen.mauiactivities.bgtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.galvefen.mauiactivities.dao.Constants;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RestaurantsTask extends AsyncTask<String, Integer, Boolean> {

	/**
	 * Used as the Toast context, as the source of the internal files directory when external
	 * storage is not mounted, and as the screen closed on failure.
	 */
	Activity activity;
	/**
	 * When null, a successful load finishes the activity instead of sending a message.
	 */
	Handler mHandler;

	public RestaurantsTask(Activity activity, Handler handler) {
		this.activity = activity;
		mHandler = handler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... values) {

		boolean result = false;

		// execute must get at least one non-null argument; "online" matches case-insensitively,
		// and any other value reads only the cache.
		String connectivity = values[0];

		String strResponse = null;

		if (connectivity.equalsIgnoreCase("online")) {
			strResponse = getWebServiceResponse();
			// Fall back to the cached copy when the service returned nothing
			if (strResponse == null || strResponse.length() == 0)
				strResponse = getFilesResponse();
		} else {
			strResponse = getFilesResponse();
		}
		// Appending "" makes a null response log as "null" instead of failing.
		Log.d("doInBackground", strResponse + "");
		// Null here means offline with no cache file, or the cache read failed, so the task
		// reports failure.
		if (strResponse != null)
			result = ParseJson(strResponse);

		// DownloadImages reads Dao.mapBusiness, so it must run after a successful ParseJson.
		if (result && connectivity.equalsIgnoreCase("online")) {
			DownloadImages();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (!result) {
			Toast.makeText(activity, "Something went wrong, Try again",
					Toast.LENGTH_SHORT).show();
			activity.finish();
		} else {
			if (mHandler != null) {
				// Success is signalled by an empty message whose what is 0.
				mHandler.sendEmptyMessage(0);
			} else
				activity.finish();
		}
	}

	/**
	 * Sends a POST with JSON headers and no body, and joins the response lines without separators.
	 * It never returns null, because any exception empties the buffer and yields "". A non-empty
	 * response is written to the cache before it is returned.
	 */
	private String getWebServiceResponse() {

		String strResponse = null;
		StringBuffer sb = new StringBuffer();

		DefaultHttpClient mHttpClient = null;
		HttpPost mPost = null;
		HttpResponse mResponse = null;

		mHttpClient = new DefaultHttpClient();
		try {
			mPost = new HttpPost(Constants.ListUrlMain);
			mPost.setHeader("Accept", "application/json");
			mPost.setHeader("Content-Type", "application/json");

			mResponse = mHttpClient.execute(mPost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					mResponse.getEntity().getContent()));

			String line = "";
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
		} catch (Exception e) {
			// Drops any partial content, so a broken read is neither parsed nor cached.
			sb.setLength(0);
			Log.d("Exception calling webservice", e.getMessage() + "");
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, so the client's connections are always released.
			mHttpClient.getConnectionManager().shutdown();
		}

		strResponse = sb.toString();

		if (strResponse != null) {

			if (!strResponse.equals("")) {

				// Create the cache directory if it doesn't exist
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// The cache goes in a hidden folder on external storage when it is mounted,
					// and otherwise in app-private storage. getFilesResponse picks the directory
					// the same way, so both read and write the same file.
					Dao.FilesCachedir = new File(
							Environment.getExternalStorageDirectory(),
							".MauiActivities");
				} else {
					Dao.FilesCachedir = activity.getFilesDir();
				}

				if (!Dao.FilesCachedir.exists())
					Dao.FilesCachedir.mkdirs();

				File file = new File(Dao.FilesCachedir, "jsonrestaurants");
				// append=false replaces the previous cache; a write failure is only printed, and
				// the fresh response is still returned.
				try (FileWriter fw = new FileWriter(file, false)) {
					fw.append(strResponse);
					fw.flush();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return strResponse;
	}

	/**
	 * Returns null when the cache file is missing or cannot be read, "" when it is empty, and
	 * otherwise the lines joined without separators.
	 */
	private String getFilesResponse() {

		String strResponse = "";
		// Create the cache directory if it doesn't exist
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Dao.FilesCachedir = new File(
					Environment.getExternalStorageDirectory(),
					".MauiActivities");
		} else {
			Dao.FilesCachedir = activity.getFilesDir();
		}

		if (!Dao.FilesCachedir.exists())
			Dao.FilesCachedir.mkdirs();

		File file = new File(Dao.FilesCachedir, "jsonrestaurants");
		if (file.exists())

			try (FileReader fileReader = new FileReader(file);
					BufferedReader rd = new BufferedReader(fileReader)) {
				String line = "";
				while ((line = rd.readLine()) != null) {
					strResponse += (line);
				}
			} catch (Exception e) {
				strResponse = null;
				e.printStackTrace();
			}
		else
			strResponse = null;

		return strResponse;
	}

	/**
	 * Expects a top-level JSON array of objects, each holding an "entry" object with a required
	 * "id". The map is cleared before the loop, so a JSONException partway through leaves only the
	 * entries before it and returns false. The result is true only if at least one entry was
	 * stored, so an empty array clears the map and reports failure.
	 */
	private boolean ParseJson(String jsonString) {
		String strReponse = Util.isEmptyString(jsonString);

		boolean isJsonParsed = false;
		try {
			if (strReponse != null) {
				// A top-level object instead of an array raises ClassCastException, which the
				// catch below handles.
				JSONArray busineesJsonArry = (JSONArray) new JSONTokener(
						strReponse).nextValue();
				if (busineesJsonArry != null) {
					Dao.mapBusiness.clear();
					for (int i = 0; i < busineesJsonArry.length(); i++) {
						JSONObject entryJsonObj = busineesJsonArry
								.getJSONObject(i);
						if (entryJsonObj != null) {

							// getJSONObject throws when "entry" is missing, which aborts the whole
							// parse rather than skipping this element.
							JSONObject data = entryJsonObj
									.getJSONObject("entry");

							if (data != null) {

								// getString throws when "id" is absent; two entries with the same
								// id leave only the later one in the map.
								String id = Util.isEmptyString(data
										.getString("id"));
								String company = null, phone = null, address = null, city = null, state = null, zip_code = null, latitude = null, longitude = null, logo_image = null, is_paid = null, header_image = null, rss = null, general_info_html = null, acceptance_list_id = null, reservation_url = null, primary_business_image = null;

								// The has/isNull pair leaves a field null both when the key is
								// missing and when it holds JSON null.
								if (data.has("company")
										&& !data.isNull("company")) {

									company = Util.isEmptyString(data
											.getString("company"));
								}
								if (data.has("phone") && !data.isNull("phone")) {

									phone = Util.isEmptyString(data
											.getString("phone"));
								}

								if (data.has("address")
										&& !data.isNull("address")) {

									address = Util.isEmptyString(data
											.getString("address"));
								}

								if (data.has("city") && !data.isNull("city")) {

									city = Util.isEmptyString(data
											.getString("city"));
								}
								if (data.has("state") && !data.isNull("state")) {

									state = Util.isEmptyString(data
											.getString("state"));
								}

								if (data.has("zip_code")
										&& !data.isNull("zip_code")) {

									zip_code = Util.isEmptyString(data
											.getString("zip_code"));

								}

								if (data.has("latitude")
										&& !data.isNull("latitude")) {

									latitude = Util.isEmptyString(data
											.getString("latitude"));
								}

								if (data.has("longitude")
										&& !data.isNull("longitude")) {

									longitude = Util.isEmptyString(data
											.getString("longitude"));
								}

								if (data.has("logo_image")
										&& !data.isNull("logo_image")) {

									logo_image = Util.isEmptyString(data
											.getString("logo_image"));
								}

								if (data.has("is_paid")
										&& !data.isNull("is_paid")) {

									is_paid = Util.isEmptyString(data
											.getString("is_paid"));
								}

								if (data.has("header_image")
										&& !data.isNull("header_image")) {

									header_image = Util.isEmptyString(data
											.getString("header_image"));
								}

								if (data.has("rss") && !data.isNull("rss")) {

									rss = Util.isEmptyString(data
											.getString("rss"));
								}
								if (data.has("general_info_html")
										&& !data.isNull("general_info_html")) {

									general_info_html = Util.isEmptyString(data
											.getString("general_info_html"));
								}
								if (data.has("acceptance_list_id")
										&& !data.isNull("acceptance_list_id")) {

									acceptance_list_id = Util.isEmptyString(data
											.getString("acceptance_list_id"));
								}

								if (data.has("reservation_url")
										&& !data.isNull("reservation_url")) {

									reservation_url = Util.isEmptyString(data
											.getString("reservation_url"));
								}

								if (data.has("primary_business_image")
										&& !data.isNull("primary_business_image")) {

									primary_business_image = Util
											.isEmptyString(data
													.getString("primary_business_image"));
								}

								// Each business map gets all sixteen keys, with absent fields
								// stored as null values; the id is only the outer key.
								HashMap<String, String> mapData = new HashMap<String, String>();

								mapData.put("company", company);
								mapData.put("phone", phone);
								mapData.put("address", address);
								mapData.put("city", city);
								mapData.put("state", state);
								mapData.put("zip_code", zip_code);
								mapData.put("latitude", latitude);
								mapData.put("longitude", longitude);
								// Only logo_image and primary_business_image are turned into
								// absolute URLs; a name like "pic.jpg" becomes ImageBaseUrlMain +
								// "pic.jpg", since the base ends in "/".
								if (logo_image != null)
									logo_image = Constants.ImageBaseUrlMain
											+ logo_image;
								mapData.put("logo_image", logo_image);
								mapData.put("is_paid", is_paid);
								mapData.put("header_image", header_image);
								mapData.put("rss", rss);
								mapData.put("general_info_html",
										general_info_html);
								mapData.put("acceptance_list_id",
										acceptance_list_id);
								mapData.put("reservation_url", reservation_url);

								if (primary_business_image != null)
									primary_business_image = Constants.ImageBaseUrlMain
											+ primary_business_image;
								mapData.put("primary_business_image",
										primary_business_image);

								Dao.mapBusiness.put(id, mapData);

								isJsonParsed = true;

							}
						}
					}
				}
			}
		} catch (JSONException | ClassCastException jsone) {
			isJsonParsed = false;
			jsone.printStackTrace();
		}
		return isJsonParsed;
	}

	/**
	 * The image map is cleared first, so after a run it holds paths only for images that exist on
	 * disk. A business whose download fails gets no entry.
	 */
	private void DownloadImages() {
		// Create the cache directory if it doesn't exist
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Dao.ImageCachedir = new File(
					Environment.getExternalStorageDirectory(),
					".MauiActivityImages");
		} else {
			Dao.ImageCachedir = activity.getFilesDir();
		}

		if (!Dao.ImageCachedir.exists())
			Dao.ImageCachedir.mkdirs();

		if (!Dao.mapBusiness.isEmpty()) {
			Dao.mapPrimaryBusinessImages.clear();
			for (String key : Dao.mapBusiness.keySet()) {
				HashMap<String, String> mapData = Dao.mapBusiness.get(key);

				if (mapData != null) {
					if (!mapData.isEmpty()) {

						String url_primary_business_image = mapData
								.get("primary_business_image");
						if (url_primary_business_image != null) {
							String[] url_segments = url_primary_business_image
									.replace("http://", "").trim().split("/");
							String image_name = url_segments[url_segments.length - 1]
									.trim();

							File file = new File(Dao.ImageCachedir, image_name);
							// A file already present is reused without being downloaded again.
							if (!file.exists()) {
								try {
									Log.d("image url",
											url_primary_business_image);
									URL url = new URL(
											url_primary_business_image);
									try (InputStream content = url.openStream();
											OutputStream os = new FileOutputStream(file)) {
										CopyStream(content, os);
									}

									Log.d("Image Downloaded: ", file.getName()
											+ "");
									Log.d("Image Path: ", file.getPath() + "");

									Dao.mapPrimaryBusinessImages.put(key,
											file.getPath());
								} catch (Exception e) {
									// Removes a partly written file so the next run does not treat
									// it as cached.
									file.delete();
									e.printStackTrace();
								}

							} else {
								Dao.mapPrimaryBusinessImages.put(key,
										file.getPath());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, and leaves both streams open for the
	 * caller to close.
	 */
	public static void CopyStream(InputStream is, OutputStream os)

	{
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
			// Wrapping in RuntimeException lets callers without a throws clause use it;
			// DownloadImages catches it as Exception.
			throw new RuntimeException(ex);
		}
	}
}
