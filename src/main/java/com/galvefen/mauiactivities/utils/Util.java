/*
 * String blankness helpers and a connectivity check; isEmptyString maps null or whitespace-only
 * input to null and returns other input untrimmed, so " a " stays " a ".
 */
package com.galvefen.mauiactivities.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {

	/**
	 * Returns null for a null or blank value, else the value itself.
	 */
	public static String isEmptyString(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return value;
	}

	public static boolean isEmpty(String value) {
		return isEmptyString(value) == null;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// No active network gives false, as does one that exists but is not connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
