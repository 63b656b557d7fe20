/*
 * A search request for GetSearchResults that sends the sort order's ordinal, plus an optional list
 * of image IDs to skip.
 */
package com.cytetor.wallpaperfusion.api.objects;

import android.text.TextUtils;

import com.cytetor.wallpaperfusion.api.WpfApi;

import java.util.Set;

public class WpfApiSearch extends WpfApiRequest {

	public WpfApiSearch(WpfApi.AppID appID, WpfApi.SortOrder sort) {
		super(appID, WpfApi.Method.GetSearchResults);
		
		addParameter(WpfApi.Param.Sort, sort.ordinal());
	}
	
	public void addIgnoreImageIDs(Set<String> ignoreImageIDs) {
		// IDs are comma-joined, and unlike other values they are stored without URL-encoding.
		parametersENC.put(WpfApi.Param.Ignore.name(), TextUtils.join(",", ignoreImageIDs));
	}

}
