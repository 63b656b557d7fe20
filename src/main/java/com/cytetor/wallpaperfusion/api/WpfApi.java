package com.cytetor.wallpaperfusion.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Names and helpers of the web API: the apps, methods, parameters and sort orders the requests use.
 */
public class WpfApi {
	/**
	 * System property that points the API at another address, such as a server on this machine.
	 */
	public static final String API_ADDRESS_SETTING = "wpf.api.address";
	private static final String API_ADDRESS = "https://api.service.example/API/V1/";

	public enum AppID {
		ANDROID("Android");

		public final String ID;

		AppID(String id) {
			ID = id;
		}
	}

	public enum Method {
		Authenticate(false), GetSearchResults(false), GetImageRating(true), SetImageRating(true), SetImageFavourite(true);

		/** Methods that only answer for a logged in user. */
		public final boolean needsAuth;

		Method(boolean needsAuth) {
			this.needsAuth = needsAuth;
		}
	}

	public enum Param {
		App, AppVer, LoginEmailAddress, LoginPassword, LoginFacebook, ID, Hash, Rating, Favourite, Sort, Ignore, Search, Tag
	}

	/** Sent as its ordinal. */
	public enum SortOrder {
		Newest
	}

	/**
	 * @return The API's address, ending in a slash, to which the method name is appended
	 */
	public static String getApiAddress() {
		return System.getProperty(API_ADDRESS_SETTING, API_ADDRESS);
	}

	/** A missing or malformed value gives 0. */
	public static float convertToFloat(String value) {
		try {
			return Float.parseFloat(value);
		} catch (Exception e) {
			return 0f;
		}
	}

	/** A missing or malformed value gives 0. */
	public static int convertToInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Only "1" is true; anything else, null included, is false. */
	public static boolean convertToBoolean(String value) {
		return "1".equals(value);
	}

	/**
	 * Opens a POST connection for the given form body.
	 * @return The connection, or null when it can't be made
	 */
	public static HttpURLConnection prepConnection(URL url, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);
			return conn;
		} catch (IOException e) {
			return null;
		}
	}
}
