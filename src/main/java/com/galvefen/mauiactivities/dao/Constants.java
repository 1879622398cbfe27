/*
 * Holds fixed service endpoints and image base URLs as static strings. RestaurantsTask posts to
 * ListUrlMain for the business list and prefixes ImageBaseUrlMain to relative image names.
 */
package com.galvefen.mauiactivities.dao;

public class Constants {

	public static final String ListUrlMain = "http://api.listservice.example/api/get/id/266/format/json";
	public static final String ListUrlMainWithDateFormat = "http://api.listservice.example/api/get/id/266/date/%@/format/json";
	public static final String ListUrlHomeScreen = "http://api.listservice.example/api/get/id/267/format/json";
	public static final String ListUrlOffers = "http://api.listservice.example/api/get/id/269/format/json";
	public static final String RssUrlMain = "http://feeds.feedburner.com/examplefeed";

	public static final String ListUrlRadio = "http://api.listservice.example/api/get/id/190/format/json";
	public static final String WineClubListUrl = "http://api.listservice.example/api/get/id/4/format/json";

	/**
	 * The trailing slash lets a bare file name be appended directly, as ParseJson does for logo
	 * and primary images.
	 */
	public static final String ImageBaseUrlMain = "http://api.listservice.example/public/uploads/lists/266/";
	public static final String ImageBaseUrlHomeScreen = "http://api.listservice.example/public/uploads/lists/267/";
	public static final String ImageBaseUrlOffers = "http://api.listservice.example/public/uploads/lists/269/";
	public static final String ImageBaseUrlRadio = "http://api.listservice.example/public/uploads/lists/190/";
	public static final String ImageBaseUrlClub = "http://api.listservice.example/public/uploads/lists/4/";

}
