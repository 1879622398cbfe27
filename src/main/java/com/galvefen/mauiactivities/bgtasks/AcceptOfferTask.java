/*
 * Sends ten string parameters as a UTF-8 form POST to a fixed endpoint on a background thread,
 * with a non-cancelable progress dialog shown from onPreExecute until onPostExecute.
 * doInBackground reads the whole reply into one string and reports success only when it equals one
 * expected body. onPostExecute turns that boolean into one of two long toasts on the activity.
 */
package com.galvefen.mauiactivities.bgtasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class AcceptOfferTask extends AsyncTask<String, Integer, Boolean> {

	Activity activity;
	ProgressDialog pd;
	EditText[] editArry;
	
	public AcceptOfferTask(Activity mActivity, EditText[] mEdit){
		activity = mActivity;
		editArry = mEdit;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(activity);
		pd.setMessage("Please wait, Requesting...");
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {

		Boolean isListUpdated = false;
		
		// These reads sit outside the try, so fewer than ten params throws
		// ArrayIndexOutOfBoundsException instead of returning false; the order here fixes which
		// form field each value fills.
		String source = params[0];
		String id = params[1];
		String apikey = params[2];
		String full_name = params[3];
		String email = params[4];
		String phone = params[5];
		String state = params[6];
		String zip_code = params[7];
		String listtype = params[8];
		String listidentifier = params[9];
		String strResponse="";
		
		String url = "https://api.listhub.example/api/put";

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("source", source));
	        nvps.add(new BasicNameValuePair("id", id));
	        nvps.add(new BasicNameValuePair("apikey", apikey));
	        nvps.add(new BasicNameValuePair("full_name", full_name));
	        nvps.add(new BasicNameValuePair("email", email));
	        nvps.add(new BasicNameValuePair("phone", phone));
	        nvps.add(new BasicNameValuePair("state", state));
	        nvps.add(new BasicNameValuePair("zip_code", zip_code));
	        nvps.add(new BasicNameValuePair("listtype", listtype));
	        nvps.add(new BasicNameValuePair("listidentifier", listidentifier));
	 
	        // The pairs are URL-encoded with UTF-8, so non-ASCII names or addresses reach the
	        // server as percent-encoded UTF-8 bytes.
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,HTTP.UTF_8);
			
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);

			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			String line = "";
			// readLine drops line breaks, so a body of "\"List Updated\"" followed by a newline
			// still ends up exactly equal to the expected text below.
			while ((line = rd.readLine()) != null) {
				strResponse += line;
			}
		} catch (Exception e) {
			// Any network or read failure lands here and leaves strResponse empty or partial,
			// which the check below treats as failure.
			Log.d("Exception calling webservice", e.getMessage() + "");
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, so the client's connections are released either
			// way.
			httpClient.getConnectionManager().shutdown();
		} 
		
		Log.d("Accept Offer:", "Response:"+ strResponse);
        
    // The expected text includes the surrounding double quotes, so the server must answer with
    // that JSON string literal and nothing else, not even leading spaces.
    if("\"List Updated\"".equals(strResponse))
    {
    	isListUpdated = true;
    } 
        
		return isListUpdated;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		// pd is created in onPreExecute, which runs before this on the UI thread; cancel dismisses
		// the dialog.
		pd.cancel();

		if (result) {
			Toast.makeText(activity,"Your acceptance was successful, you will receive a confirmation email shortly.",Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity,"Your information was not sent successfully. Please try again.",Toast.LENGTH_LONG).show();
		}
	}
}
