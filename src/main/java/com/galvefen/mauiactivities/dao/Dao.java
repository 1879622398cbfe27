/*
 * Holds process-wide static state: the two cache directories and, for each data set, a map from
 * entry id to field map plus a map from id to local image path. These are plain HashMaps, and
 * RestaurantsTask writes them from its background thread.
 */
package com.galvefen.mauiactivities.dao;

import java.io.File;
import java.util.HashMap;

public class Dao {

	public static File FilesCachedir;
	public static File ImageCachedir;
	
	public static HashMap<String, HashMap<String, String>> mapOffers = new HashMap<String, HashMap<String, String>>();
	public static HashMap<String, String> mapOfferImages = new HashMap<String, String>();

	public static HashMap<String, HashMap<String, String>> mapBusiness = new HashMap<String, HashMap<String, String>>();
	public static HashMap<String, String> mapPrimaryBusinessImages = new HashMap<String, String>();
	
	public static HashMap<String, HashMap<String, String>> mapHome = new HashMap<String, HashMap<String, String>>();
	public static HashMap<String, String> mapHomeImages = new HashMap<String, String>();

	/**
	 * Empties all six maps but leaves the cache directory fields unchanged.
	 */
	public static void clearDaoData() {
		mapOffers.clear();
		mapOfferImages.clear();
		mapBusiness.clear();
		mapPrimaryBusinessImages.clear();
		mapHome.clear();
		mapHomeImages.clear();
	}
}
