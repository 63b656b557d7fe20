/*
 * Builds one encrypted POST call to the web API and sends it. The constructor fixes the method's
 * URL and adds the app ID and app version, and the add methods store more URL-encoded values in
 * one map. When a response is loaded, getEncodedParameterString joins the map into "&key=value"
 * pairs, encrypts the whole string with WpfEncryption and sends it as a single Data field.
 * loadResponseBlocking calls loadData on the current thread, which writes that body to the
 * connection from WpfApi.prepConnection and passes the reply stream to WpfApiResponse;
 * loadResponseAsync does the same through ApiCallTask. Parameters must be added before either load
 * call, because the body is built only then.
 */
package com.cytetor.wallpaperfusion.api.objects;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cytetor.wallpaperfusion.api.WpfApi;
import com.cytetor.wallpaperfusion.api.WpfEncryption;
import com.cytetor.wallpaperfusion.api.tasks.ApiCallTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

public class WpfApiRequest {
	
	/**
	 * Charset used by every URLEncoder call in this class.
	 */
	private final static String ENC =  "UTF-8";
	public WpfApi.Method method;
	public URL url;
	/**
	 * Keyed by the Param name and holding values that are already URL-encoded, so they are
	 * appended as they are; adding the same key again replaces the earlier value.
	 */
	protected HashMap<String,String> parametersENC;
	
	public WpfApiRequest(WpfApi.AppID appID, WpfApi.Method method) {
		this.method = method;
		try {
			// If the address is malformed, url stays null and loadData then gets a null URL.
			this.url = new URL(WpfApi.getApiAddress() + method);
		} catch (MalformedURLException e) {}
		parametersENC = new HashMap<String, String>();
		addParameter(WpfApi.Param.App, appID.ID);
		addParameter(WpfApi.Param.AppVer, "0.0.3.2");
	}
	
	public void addParameter(WpfApi.Param key, String value) {
		try {
			// For example, the value "a b" is stored as "a+b".
			parametersENC.put(key.name(), URLEncoder.encode(value, ENC));
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	public void addParameter(WpfApi.Param key, int value) {
		try {
			parametersENC.put(key.name(), URLEncoder.encode(Integer.toString(value), ENC));
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	public void addParameters(HashMap<String, String> parameters) {
		for (String key : parameters.keySet()) {
			try {
				parametersENC.put(key, URLEncoder.encode(parameters.get(key), ENC));
			} catch (UnsupportedEncodingException e) {
			}
		}
	}
	
	/**
	 * The password is URL-encoded, but the email is stored exactly as given.
	 */
	public void addCredentials(String email, String password) throws UnsupportedEncodingException {
		// Email doesn't get encoded
		parametersENC.put(WpfApi.Param.LoginEmailAddress.name(), email);
		parametersENC.put(WpfApi.Param.LoginPassword.name(), URLEncoder.encode(password, ENC));
	}
	
	public void addCredentials(String facebookToken) {
		try {
			parametersENC.put(WpfApi.Param.LoginFacebook.name(), URLEncoder.encode(facebookToken, ENC));
		} catch (UnsupportedEncodingException e) {	}
	}
	
	public String getEncodedParameterString() throws UnsupportedEncodingException {
		StringBuilder apiRequest = new StringBuilder();
		// HashMap order is not defined, so the pair order can differ between calls, and the string
		// always starts with "&" (for example, "&App=x&Sort=0").
		for (Map.Entry<String, String> entry : parametersENC.entrySet()) {
			apiRequest.append("&" + URLEncoder.encode(entry.getKey(), ENC) + "=" + entry.getValue());
		}
		
		String encrypted = "";
		
		try {
			// The encrypted text is URL-encoded again so it travels as one form value. If
			// encryption fails, an empty string is returned, which loadData rejects.
			encrypted = "Data=" + URLEncoder.encode(WpfEncryption.encrypt(apiRequest.toString()), ENC);
		} catch (GeneralSecurityException e) {}
		
		return encrypted;
	}
	
	public URL getURL() {
		URL url = null;
		try {
			// Builds a new URL from the method's name on each call and returns null if the address
			// is malformed.
			url = new URL(WpfApi.getApiAddress() + method.name());
		} catch (MalformedURLException e) {}
		return url;
	}
	
	@SuppressLint("NewApi")
	public AsyncTask<WpfApiRequest, Void, WpfApiResponse> loadResponseAsync(ApiCallTask.OnApiCallComplete callback) {
		// From Honeycomb on, a plain execute() runs tasks one at a time, so the thread pool lets
		// several API calls run at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return new ApiCallTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		else
			return new ApiCallTask(callback).execute(this);
		
	}
	
	/**
	 * Any failure, including the IllegalArgumentException for an empty body, is printed and gives
	 * a null response.
	 */
	public WpfApiResponse loadResponseBlocking() {
		WpfApiResponse response = null;
		try {			
			response = new WpfApiResponse(method, loadData());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	private InputStream loadData() throws NetworkErrorException, IOException {
		String parametersENCString = getEncodedParameterString();
		if (parametersENCString == null || parametersENCString.length() == 0)
			throw new IllegalArgumentException("Parameters are empty!");
		// A null connection raises NetworkErrorException, which loadResponseBlocking turns into a
		// null response.
		HttpURLConnection conn = WpfApi.prepConnection(url, parametersENCString);
		if (conn == null)
			throw new NetworkErrorException("Connection is null!");
		InputStream in;
		
		OutputStream os = null;
		boolean isClosed = true;
		try {
			// os stays open, for the finally block to close, until the writer has closed it.
			os = conn.getOutputStream();
			isClosed = false;
			OutputStreamWriter out = new OutputStreamWriter(os);
			out.write(parametersENCString);
			out.close();
			// Closing the writer flushes the body and also closes os, so the finally block then
			// skips it.
			isClosed = true;
			
			in = conn.getInputStream();
			
		} catch (IOException e) {
			// On an I/O failure the connection is dropped and null is returned, which gives a
			// response with no parser.
			conn.disconnect();
			return null;
		} finally {
			if (!isClosed) {
				try {
					os.close();
				} catch (IOException e) { }
			}
		}
		// The stream is left open so that XmlParser can read it.
		return in;
	}
}
