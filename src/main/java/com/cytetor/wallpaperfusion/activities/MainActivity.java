package com.cytetor.wallpaperfusion.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.cytetor.wallpaperfusion.R;
import com.cytetor.wallpaperfusion.api.ImageAdapter;
import com.cytetor.wallpaperfusion.api.WpfApi;
import com.cytetor.wallpaperfusion.api.cache.DataCache;
import com.cytetor.wallpaperfusion.api.cache.ImageBitmapCache;
import com.cytetor.wallpaperfusion.api.objects.WpfApiRequest;
import com.cytetor.wallpaperfusion.api.objects.WpfApiResponse;
import com.cytetor.wallpaperfusion.api.objects.WpfApiSearch;
import com.cytetor.wallpaperfusion.api.objects.WpfImage;
import com.cytetor.wallpaperfusion.api.objects.WpfTag;
import com.cytetor.wallpaperfusion.api.tasks.ApiCallTask;
import com.cytetor.wallpaperfusion.api.tasks.ParseImagesTask;
import com.cytetor.wallpaperfusion.utils.LoginDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launcher: a grid of the images found for the tag picked in the action bar's list or for the
 * text searched, more of them loaded as the grid's end is reached.
 */
public class MainActivity extends MasterActivity implements ApiCallTask.OnApiCallComplete,
		ParseImagesTask.ImageParseHandler, ActionBar.OnNavigationListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	private ImageAdapter mAdapter;
	private ArrayAdapter<WpfTag> mTagAdapter;
	private AsyncTask<WpfApiRequest, Void, WpfApiResponse> mSearchTask = null;
	private ParseImagesTask mParseTask = null;

	/** What the grid shows: the tag picked, and the text searched (null for none). */
	private WpfTag mTag = null;
	private String mQuery = null;
	private boolean mEndReached = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The app starts here: size the bitmap cache to this device.
		if (savedInstanceState == null && isTaskRoot())
			ImageBitmapCache.CACHE.resetCache(this);

		mAdapter = new ImageAdapter(this);
		GridView grid = (GridView) findViewById(R.id.main_grid);
		grid.setAdapter(mAdapter);
		grid.setOnScrollListener(this);
		grid.setOnItemClickListener(this);

		ActionBar actionBar = getSupportActionBar();
		mTagAdapter = new ArrayAdapter<WpfTag>(actionBar.getThemedContext(),
				android.R.layout.simple_spinner_dropdown_item, DataCache.CACHE.getTags());
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(mTagAdapter, this);

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			WpfTag tag = intent.getParcelableExtra("tag_search");
			if (tag != null) {
				int position = DataCache.CACHE.insertTag(tag, WpfTag.getRootParentTag(tag));
				mTagAdapter.notifyDataSetChanged();
				showTag(position, null);
			} else {
				showTag(DataCache.CACHE.getTags().indexOf(DataCache.CACHE.allResultsTag),
						intent.getStringExtra(SearchManager.QUERY));
			}
		} else {
			showTag(0, null);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		// The list also calls back for selections made here, which are shown already.
		if (DataCache.CACHE.getTags().get(position) != mTag)
			showTag(position, null);
		return true;
	}

	/**
	 * Selects the tag in the list and searches its images; My Favorites asks a logged out user to
	 * log in first.
	 */
	private void showTag(int position, String query) {
		WpfTag tag = DataCache.CACHE.getTags().get(position);
		if (tag == DataCache.CACHE.favouritesTag && !isLoggedIn()) {
			Intent login = new Intent(this, LoginActivity.class);
			login.putExtra(LOGIN_REASON, "Please login to see your favourites.");
			startActivityForResult(login, FAVOURITE_SEARCH);
			return;
		}

		mTag = tag;
		mQuery = query;
		getSupportActionBar().setSelectedNavigationItem(position);
		mAdapter.clear();
		mEndReached = false;
		search(null);
	}

	/**
	 * @param ignoreImageIDs Ids of the images shown already, to get the next results; null for the first
	 */
	private void search(Set<String> ignoreImageIDs) {
		if (mSearchTask != null)
			mSearchTask.cancel(true);
		if (mParseTask != null)
			mParseTask.cancel(true);

		WpfApiSearch search = new WpfApiSearch(APP_ID, WpfApi.SortOrder.Newest);
		if (mQuery != null)
			search.addParameter(WpfApi.Param.Search, mQuery);
		if (mTag != DataCache.CACHE.allResultsTag)
			search.addParameter(WpfApi.Param.Tag, mTag.id);
		if (mTag == DataCache.CACHE.favouritesTag)
			search.addParameters(getLoginCredentials());
		if (ignoreImageIDs != null)
			search.addIgnoreImageIDs(ignoreImageIDs);

		mSearchTask = search.loadResponseAsync(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == FAVOURITE_SEARCH) {
			List<WpfTag> tags = DataCache.CACHE.getTags();
			if (resultCode == LOGIN_SUCCESS)
				showTag(tags.indexOf(DataCache.CACHE.favouritesTag), null);
			else
				getSupportActionBar().setSelectedNavigationItem(tags.indexOf(mTag));
		}
	}

	@Override
	public void onCallComplete(WpfApiResponse response) {
		mSearchTask = null;
		mParseTask = new ParseImagesTask(this);
		mParseTask.execute(response);
	}

	@Override
	public void handleImages(List<WpfImage> result, String identifier) {
		mParseTask = null;
		// No more results, or an error: the grid's end asks for nothing more until the next search.
		mEndReached = result == null || result.isEmpty();
		if (result != null)
			mAdapter.addImages(result);
	}

	/**
	 * Called by ParseImagesTask before handleImages: an invalid login opens the login dialog.
	 */
	@Override
	public void handleErrors(SparseArray<String> errors) {
		if (errors.get(-1) != null)
			new LoginDialog().show(getSupportFragmentManager(), "login");
		else
			super.handleErrors(errors);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean loading = mSearchTask != null || mParseTask != null;
		if (!loading && !mEndReached && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			Set<String> shown = new HashSet<String>();
			for (int i = 0; i < mAdapter.getCount(); i++)
				shown.add(String.valueOf(mAdapter.getItem(i).id));
			search(shown);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ImageViewActivity.class);
		intent.putExtra("image", mAdapter.getItem(position));
		startActivity(intent);
	}
}
