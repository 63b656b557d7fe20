/*
 * Holds the result of one API call: the method that was called and, when a reply stream exists, an
 * XmlParser built with this response object, which it can update. errors and isAuth start empty
 * and false.
 */
package com.cytetor.wallpaperfusion.api.objects;

import android.util.SparseArray;

import com.cytetor.wallpaperfusion.api.WpfApi;
import com.cytetor.wallpaperfusion.api.XmlParser;

import java.io.InputStream;

public class WpfApiResponse {
	public static String TAG = "WPF API Response";
	public WpfApi.Method method;
	public SparseArray<String> errors = null; // array of errors
	public XmlParser parser = null;
	public boolean isAuth = false; // did this authenticate?
	
	public WpfApiResponse(WpfApi.Method method) {
		this.method = method;
	}

	public WpfApiResponse(WpfApi.Method method, InputStream in) {
		this.method = method;
		
		if (in != null)
			parser = new XmlParser(this, in);
	}
}
