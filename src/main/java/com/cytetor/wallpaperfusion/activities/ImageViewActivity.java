/*
 * Shows one wallpaper image passed in the launching intent under the key image, with its title,
 * description, tags and community rating, plus the user's own rating and favourite flag when
 * logged in. The bitmap comes from ImageBitmapCache or from a DownloadImageTask that reports back
 * through onImageDownloadComplete. It is then held in mBitmap, which the save and set-wallpaper
 * tasks read, so those actions depend on the image having loaded. Loading, rating and favouriting
 * go out as WpfApiRequest calls, and every answer returns to onCallComplete, which branches on the
 * response method. Actions that need a login start LoginActivity for a result, and
 * onActivityResult resumes the interrupted action once login succeeds. One shared progress dialog
 * is shown at start and by each request, and its cancel listener stops whichever tracked tasks
 * exist.
 */
package com.cytetor.wallpaperfusion.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cytetor.wallpaperfusion.R;
import com.cytetor.wallpaperfusion.api.WpfApi;
import com.cytetor.wallpaperfusion.api.cache.ImageBitmapCache;
import com.cytetor.wallpaperfusion.api.objects.WpfApiRequest;
import com.cytetor.wallpaperfusion.api.objects.WpfApiResponse;
import com.cytetor.wallpaperfusion.api.objects.WpfImage;
import com.cytetor.wallpaperfusion.api.objects.WpfTag;
import com.cytetor.wallpaperfusion.api.tasks.ApiCallTask;
import com.cytetor.wallpaperfusion.api.tasks.DownloadImageTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the callback for the image download and for every API call it starts; each task is
 * handed this activity and reports through one of the two interface methods.
 */
public class ImageViewActivity extends MasterActivity implements DownloadImageTask.OnImageDownloadComplete, ApiCallTask.OnApiCallComplete {

	// ------------------------------------------------------------------------
	//  FIELDS.
	// ------------------------------------------------------------------------
	private WpfImage		 mImage					= null;
	/**
	 * Null until the image arrives from cache or download; onCallComplete hides the progress
	 * dialog only once this is set, and the save and set-wallpaper tasks write this exact bitmap.
	 */
	private Bitmap 			 mBitmap				= null;
	private ShareActionProvider mShareActionProvider= null;
	private AsyncTask<URL, Void, Bitmap> mDownloadTask = null;
	/**
	 * Shared by the load and the set rating requests, so it holds whichever was started last; a
	 * rating answer without errors clears it.
	 */
	private AsyncTask<WpfApiRequest, Void, WpfApiResponse> mRatingTask = null;
	private AsyncTask<WpfApiRequest, Void, WpfApiResponse> mFavouriteTask = null;

	/**
	 * Mirrors the user rating bar as a whole number so it can be written to the saved state under
	 * the key value.
	 */
	private int mUserRating = 0;
	private boolean mIsFavourite = false;
	/**
	 * Whether the title and info panel are on screen; restored from the key ShowInfo and flipped
	 * by showInfo and hideInfo.
	 */
	private boolean mIsInfoShown = false;

	private DialogInterface.OnCancelListener mCancelListener = null;

	/**
	 * Positions in the wallpaper-type choice list: item 1 maps to the home screen flag and item 2
	 * to the lock screen flag, while item 0 falls to the listener's default and becomes 0, which
	 * SetWallpaperTask widens to both screens.
	 */
	private static final int SELECTED_WALLPAPER_FLAG_SYSTEM = 1;
	private static final int SELECTED_WALLPAPER_FLAG_LOCK = 2;

	// ------------------------------------------------------------------------
	//  ACTIONS.
	// ------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_image_view);

			// Passed to every showProgress call in this activity; cancelling the dialog cancels,
			// with interruption, each of the three tracked tasks that is not null.
			mCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (mDownloadTask != null) {
						mDownloadTask.cancel(true);
					}
					if (mRatingTask != null) {
						mRatingTask.cancel(true);
					}
					if (mFavouriteTask != null) {
						mFavouriteTask.cancel(true);
					}
				}
			};

			Log.d("BF", "onCreate: showProgress");
			// The dialog stays up until the bitmap is shown, either from the cache below or when
			// the download completes.
			showProgress(mCancelListener);

			final Intent intent = getIntent();

			if (intent == null) {
				finish();
			}

			mImage = intent.getParcelableExtra("image");

			if (mImage == null || mImage.id == 0) {
				finish();
			}

			// Started before the saved state is restored below, so when the answer reaches
			// onCallComplete it replaces the restored rating and favourite with the server's
			// values.
			if (isLoggedIn()) {
				// Load existing rating and favourite data.
				loadImageRating();
			}

			final RatingBar ratingBarUser = (RatingBar)findViewById(R.id.iv_ratingbar_user);
			// The listener acts only on changes made by the user, so programmatic setRating calls
			// elsewhere never send a rating.
			ratingBarUser.setOnRatingBarChangeListener(mRatingBarChangeListener);

			if (savedInstanceState != null) {
				// Restore UI.
				updateRatingUser(savedInstanceState.getInt("value"));
				updateFavouriteStatus(savedInstanceState.getBoolean("isfavourite"));
				// These keys match those written in onSaveInstanceState.
				mIsInfoShown = savedInstanceState.getBoolean("ShowInfo");
			}

			if (mIsInfoShown) {
				findViewById(R.id.iv_title).setVisibility(View.VISIBLE);
				findViewById(R.id.image_info_container).setVisibility(View.VISIBLE);
				findViewById(R.id.iv_btn_show_info).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.iv_title).setVisibility(View.INVISIBLE);
				findViewById(R.id.image_info_container).setVisibility(View.INVISIBLE);
				findViewById(R.id.iv_btn_show_info).setVisibility(View.VISIBLE);
			}

			// Try to get bitmap from cache.
			ImageView imageView = (ImageView)findViewById(R.id.iv_image);

			// The cache is keyed by the image URL string, the same string the download task is
			// given.
			mBitmap = ImageBitmapCache.CACHE.getBitmap(mImage.url);

			if (mBitmap == null) {
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
					// Clean up to prevent out of memory exceptions.
					System.gc();
				}

				URL url = new URL(mImage.url);
				DownloadImageTask downloadTask = new DownloadImageTask(this, imageView, mImage.url);
				// The task is stored so it can be cancelled; its bitmap comes back through
				// onImageDownloadComplete, which shows it and hides the progress.
				mDownloadTask = downloadTask.execute(url);
			}
			else {
				imageView.setImageBitmap(mBitmap);
				hideProgress();
			}

			TextView title = (TextView)findViewById(R.id.iv_title);

			title.setText(mImage.title);
			setTitle(mImage.title);

			TextView description = (TextView)findViewById(R.id.iv_desc);
			description.setText(mImage.desc);

			updateRatingCommunity(mImage.ratingAll);

			final ViewGroup tagContainer = (ViewGroup)findViewById(R.id.image_info_tags);
			if (tagContainer != null) {
				// Cleared first so the container holds only this image's tags; with no tag list it
				// stays empty and its visibility is left unchanged.
				tagContainer.removeAllViews();

				final List<WpfTag> tags = mImage.tags;

				if (tags != null)
				{
					tagContainer.setVisibility(View.VISIBLE);

					for (final WpfTag tag : tags) {
						final View tagView = getLayoutInflater().inflate(R.layout.tag_view, null);
						final TextView tagLabel = (TextView) tagView.findViewById(R.id.tag_view);
						tagLabel.setText(tag.name);
						tagView.setTag(tag.name);
						tagLabel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Each label opens MainActivity as a search, passing the whole
								// WpfTag under the key tag_search.
								Intent search = new Intent(Intent.ACTION_SEARCH, null, ImageViewActivity.this, MainActivity.class);
								search.putExtra("tag_search", tag);
								startActivity(search);
							}
						});
						tagContainer.addView(tagView);
					}
				}
			}
		}
		catch (Exception ignore) {
			// Any failure during setup lands here with the remaining steps skipped; hiding the
			// progress keeps the dialog from covering the screen.
			hideProgress();
		}
	}

	@Override
	public void onPause() {
		// Dismisses the shared progress dialog and collapses any expanded search view before the
		// activity leaves the foreground.
		hideProgress();

		if (mMenu != null) {
			MenuItem searchItem = mMenu.findItem(R.id.menu_search);
			if (searchItem != null) {
				MenuItemCompat.collapseActionView(searchItem);
			}
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Only tasks in the RUNNING state are cancelled. The download is interrupted, while the
		// two API tasks are only flagged as cancelled without interruption.
		if (mDownloadTask != null && AsyncTask.Status.RUNNING.equals(mDownloadTask.getStatus())) {
			mDownloadTask.cancel(true);
		}
		if (mRatingTask != null && AsyncTask.Status.RUNNING.equals(mRatingTask.getStatus())) {
			mRatingTask.cancel(false);
		}
		if (mFavouriteTask != null && AsyncTask.Status.RUNNING.equals(mFavouriteTask.getStatus())) {
			mFavouriteTask.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// LOGIN_SUCCESS means LoginActivity ended with a login; the request code tells which
		// action sent the user there.
		if (resultCode == LOGIN_SUCCESS) {
			switch (requestCode) {
				case RATING_ATTEMPT:
					try {
						RatingBar ratingBarUser = (RatingBar)findViewById(R.id.iv_ratingbar_user);
						float value = ratingBarUser.getRating();
						// The bar still holds the stars the user picked before being sent to log
						// in, so that value is submitted now; returning skips the reload below.
						rateImage(value);
						return;
					}
					catch (Exception ignore) {
						showToast(getApplicationContext(), "Error rating image.");
						return;
					}
				case FAVOURITE_ATTEMPT:
					// A favourite attempt after login always marks the image as a favourite, then
					// falls through to the reload.
					setFavourite(true);
					break;
			}

			// Reached after a favourite attempt and for any other request code that returned
			// LOGIN_SUCCESS.
			showProgress(mCancelListener, "Logging in...");

			// After logging in, reload the image ratings and favourite.
			loadImageRating();
		}
		else if (requestCode == RATING_ATTEMPT) {
			RatingBar ratingBarUser = (RatingBar)findViewById(R.id.iv_ratingbar_user);
			// Without a login the chosen stars are cleared; this change is not from the user, so
			// the listener sends nothing. A plain cancel on the login screen shows no toast.
			ratingBarUser.setRating(0.0f);

			if (resultCode != RESULT_CANCELED) {
				showToast(this, "Unable to rate image.");
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.image_view_activity_menu, menu);

		MenuItem unfavourite = menu.findItem(R.id.menu_favourite_clear);
		MenuItem favourite = menu.findItem(R.id.menu_favourite_set);
		// When both items exist, exactly one is visible, chosen by mIsFavourite; if only one
		// exists, it is hidden. onPrepareOptionsMenu and updateFavouriteStatus apply the same
		// rule.
		if (unfavourite != null && favourite != null) {
			unfavourite.setVisible(mIsFavourite);
			favourite.setVisible(!mIsFavourite);
		}
		else {
			if (unfavourite != null) {
				unfavourite.setVisible(false);
			}
			if (favourite != null) {
				favourite.setVisible(false);
			}
		}

		MenuItem shareWallpaper = menu.findItem(R.id.menu_share_wp);
		if (shareWallpaper != null) {
			// The share action sends plain text: the title as title and subject, and a sentence
			// with the title and the image's web page URL as the body.
			mShareActionProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareWallpaper);
			if (mShareActionProvider != null) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TITLE, mImage.title);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, mImage.title);
				shareIntent.putExtra(Intent.EXTRA_TEXT, "I found '" + mImage.title + "' on WallpaperFusion! " + mImage.urlView);
				mShareActionProvider.setShareIntent(shareIntent);
			}
		}

		return true;
	}

	@Override
	public void onImageDownloadComplete(final DownloadImageTask task, final Bitmap result) {
		ImageView iv = (ImageView)findViewById(R.id.iv_image);
		iv.setImageBitmap(result);
		// Stored so the save and set-wallpaper actions can use it and so later API answers may
		// hide the progress.
		mBitmap = result;
		hideProgress();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.menu_set_wp:
				try {
					final AlertDialog.Builder confirmDialog = buildConfirmDialog(
							getResources().getString(R.string.confirm_set_wp), setWallpaperClickListener);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
						final String[] items = getResources().getStringArray(R.array.wallpaperTypes);
						// From Android N the dialog also lists which screens to set, with item 0
						// preselected.
						confirmDialog.setSingleChoiceItems(items, 0, setWallpaperClickListener);
						setWallpaperClickListener.onClick(null, 0);
					}

					confirmDialog.create().show();
				}
				catch (Exception ignore) {
					showToast(this, "Error setting image as wallpaper.");
					hideProgress();
				}
				break;
			case R.id.menu_save_wp:
				try {
					final AlertDialog.Builder confirmDialog = buildConfirmDialog(
							getResources().getString(R.string.confirm_save_wp), saveWallpaperClickListener);
					// The dialog body shows the name the image will be saved under.
					confirmDialog.setMessage(mImage.getFileName());
					confirmDialog.create().show();
				}
				catch (Exception ignore) {
					showToast(this, "Error saving image.");
					hideProgress();
				}
				break;
			case R.id.menu_view_wpf:
				Intent viewWpf = new Intent(Intent.ACTION_VIEW, Uri.parse(mImage.urlView));
				startActivity(viewWpf);
				break;
			case R.id.menu_favourite_set:
			case R.id.menu_favourite_clear:
				// Both menu items share this handler. When logged out, the user is sent to log in
				// with FAVOURITE_ATTEMPT, and onActivityResult sets the favourite after success;
				// when logged in, the current state is flipped.
				if (!isLoggedIn()) {
					Intent registerIntent = new Intent(getBaseContext(), LoginActivity.class);
					registerIntent.putExtra(LOGIN_REASON, "Please login to mark images as favourites.");
					startActivityForResult(registerIntent, FAVOURITE_ATTEMPT);
				}
				else {
					setFavourite(!mIsFavourite);
				}
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Run before each display, so the items follow mIsFavourite even if it changed after the
		// menu was built.
		MenuItem unfavourite = menu.findItem(R.id.menu_favourite_clear);
		MenuItem favourite = menu.findItem(R.id.menu_favourite_set);

		if (unfavourite != null && favourite != null) {
			unfavourite.setVisible(mIsFavourite);
			favourite.setVisible(!mIsFavourite);
		}
		else {
			if (unfavourite != null) {
				unfavourite.setVisible(false);
			}
			if (favourite != null) {
				favourite.setVisible(false);
			}
		}

		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("value", mUserRating);
		outState.putBoolean("isfavourite", mIsFavourite);
		outState.putBoolean("ShowInfo", mIsInfoShown);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void logout() {
		// The favourite and rating shown belong to the user leaving, so both are reset before the
		// base logout.
		updateFavouriteStatus(false);
		updateRatingUser(0);
		super.logout();
	}

	/**
	 * Has the View parameter of a layout click handler; any exception while animating falls back
	 * to hiding the panel.
	 */
	public void toggleInfo(final View view) {
		try {
			if (mIsInfoShown) {
				hideInfo(view);
			}
			else {
				showInfo(view);
			}
		}
		catch (Exception e) {
			hideInfo(view);
		}
	}

	public void showInfo(final View view) {
		final View info = findViewById(R.id.image_info_container);
		findViewById(R.id.iv_btn_show_info).setVisibility(View.INVISIBLE);
		final TextView title = (TextView)findViewById(R.id.iv_title);
		// The panel starts shifted down by its own height and slides up into place, while the
		// title slides in from the right by its own width.
		final TranslateAnimation infoSlide = new TranslateAnimation(0, 0, info.getHeight(), 0);
		infoSlide.setDuration(ANIM_DURATION_INFO);
		// Fill-after keeps the views at their end positions once the animations stop.
		infoSlide.setFillAfter(true);
		final TranslateAnimation titleSlide = new TranslateAnimation(title.getWidth(), 0, 0, 0);
		titleSlide.setDuration(ANIM_DURATION_INFO);
		titleSlide.setFillAfter(true);
		info.startAnimation(infoSlide);
		title.startAnimation(titleSlide);
		info.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		mIsInfoShown = true;
	}

	/**
	 * An empty handler with the click-handler signature; a view routed here takes the click with
	 * no effect.
	 */
	public void doNothing(final View view) {
	}

	public void hideInfo(final View view) {
		final View info = findViewById(R.id.image_info_container);
		final TextView title = (TextView)findViewById(R.id.iv_title);
		// The reverse of showInfo: the panel slides down by its height and the title out to the
		// right, without fill-after.
		final TranslateAnimation infoSlide = new TranslateAnimation(0, 0, 0, info.getHeight());
		infoSlide.setDuration(ANIM_DURATION_INFO);
		infoSlide.setFillAfter(false);
		infoSlide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The show-info button returns only when the panel animation ends, whereas
				// showInfo hides it at once.
				findViewById(R.id.iv_btn_show_info).setVisibility(View.VISIBLE);
			}
		});
		final TranslateAnimation titleSlide = new TranslateAnimation(0, title.getWidth(), 0, 0);
		titleSlide.setDuration(ANIM_DURATION_INFO);
		titleSlide.setFillAfter(false);
		info.startAnimation(infoSlide);
		title.startAnimation(titleSlide);
		info.setVisibility(View.INVISIBLE);
		title.setVisibility(View.INVISIBLE);
		mIsInfoShown = false;
	}

	// ------------------------------------------------------------------------
	//  CALLBACKS.
	// ------------------------------------------------------------------------
	@Override
	public void onCallComplete(final WpfApiResponse response) {
		// API answers can arrive before the bitmap; leaving the dialog up in that case keeps it
		// until onImageDownloadComplete hides it.
		if (mBitmap != null) {
			hideProgress();
		}

		if (response != null) {
			if (response.errors != null && response.errors.size() > 0) {
				handleErrors(response.errors);
				// A failed rating clears the user's stars so the bar does not show a rating the
				// server did not accept.
				if (response.method == WpfApi.Method.SetImageRating) {
					updateRatingUser(0);
				}
			}
			// A request that got no answer, say offline, has no parser and nothing to show.
			else if (response.parser != null) {
				switch (response.method) {
					case SetImageRating: {
						final HashMap<String,String> valuesSetRating = response.parser.parseItems("rating");

						if (response.errors != null && response.errors.size() > 0) {
							handleErrors(response.errors);
							updateRatingUser(0);
						}
						else {
							float ratingAll = 0.0f;
							if (valuesSetRating != null) {
								// Only the community average changes here, since the user's bar
								// already shows the value just sent; a missing rating map gives 0.
								ratingAll = WpfApi.convertToFloat(valuesSetRating.get("ratingall"));
							}
							updateRatingCommunity(ratingAll);
							showToast(this, "Rating set.");
							mRatingTask = null;
						}
						break;
					}
					case GetImageRating: {
						final HashMap<String,String> valuesRating = response.parser.parseItems("rating");
						if (response.errors != null && response.errors.size() > 0) {
							handleErrors(response.errors);
						}
						else {
							// Fills in the user's stored rating and favourite flag.
							updateRatingUser(WpfApi.convertToInt(valuesRating.get("value")));
							updateFavouriteStatus(WpfApi.convertToBoolean(valuesRating.get("isfavourite")));
							mRatingTask = null;
						}
						break;
					}
					case SetImageFavourite: {
						final HashMap<String,String> valuesFav = response.parser.parseItems("favourite");
						if (response.errors != null && response.errors.size() > 0) {
							handleErrors(response.errors);
						}
						else {
							// Only the exact string 1 counts as a favourite; 0, any other value or
							// a missing key all mean not a favourite.
							final boolean isFavourite = "1".equals(valuesFav.get("isfavourite"));
							updateFavouriteStatus(isFavourite);
							if (isFavourite) {
								showToast(this, "Added to favourites.");
							}
							else {
								showToast(this, "Removed from favourites.");
							}
							mFavouriteTask = null;
						}
						break;
					}
					default:
						break;
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	//  HELPERS.
	// ------------------------------------------------------------------------
	private void loadImageRating() {
		// Called on create when logged in and again after a login; the answer arrives in
		// onCallComplete as GetImageRating.
		final WpfApiRequest request = new WpfApiRequest(APP_ID, WpfApi.Method.GetImageRating);
		request.addParameters(getLoginCredentials());
		request.addParameter(WpfApi.Param.ID, String.valueOf(mImage.id));
		mRatingTask = request.loadResponseAsync(this);
	}

	private void rateImage(final float value) {
		showProgress(mCancelListener, "Rating image...");

		final WpfApiRequest setRating = new WpfApiRequest(APP_ID, WpfApi.Method.SetImageRating);

		final HashMap<String,String> loginCredentials = getLoginCredentials();

		if (loginCredentials != null) {
			setRating.addParameters(loginCredentials);
			setRating.addParameter(WpfApi.Param.ID, String.valueOf(mImage.id));
			setRating.addParameter(WpfApi.Param.Hash, mImage.hash);
			// The rating is sent as a whole number, so a bar value of 3.5 goes out as 3.
			setRating.addParameter(WpfApi.Param.Rating, String.valueOf((int) value));
			mRatingTask = setRating.loadResponseAsync(this);
		}
	}

	private void setFavourite(final boolean favourite) {
		showProgress(mCancelListener, "Adding to favourites...");

		final WpfApiRequest setFavourite = new WpfApiRequest(APP_ID, WpfApi.Method.SetImageFavourite);

		final HashMap<String,String> loginCredentials = getLoginCredentials();

		if (loginCredentials != null) {
			setFavourite.addParameters(loginCredentials);
			setFavourite.addParameter(WpfApi.Param.ID, String.valueOf(mImage.id));
			setFavourite.addParameter(WpfApi.Param.Hash, mImage.hash);
			// The server takes the favourite state as 1 or 0.
			if (favourite) {
				setFavourite.addParameter(WpfApi.Param.Favourite, "1");
			}
			else {
				setFavourite.addParameter(WpfApi.Param.Favourite, "0");
			}
			mFavouriteTask = setFavourite.loadResponseAsync(this);
		}
	}

	private void updateFavouriteStatus(final boolean isFavourite) {
		// Recorded for onCreateOptionsMenu, onPrepareOptionsMenu and the saved state; the menu
		// items are changed directly only when the menu already exists.
		mIsFavourite = isFavourite;
		if (mMenu != null) {
			final MenuItem unfavourite = mMenu.findItem(R.id.menu_favourite_clear);
			final MenuItem favourite = mMenu.findItem(R.id.menu_favourite_set);
			if (unfavourite != null && favourite != null) {
				unfavourite.setVisible(mIsFavourite);
				favourite.setVisible(!mIsFavourite);
			}
			else {
				if (unfavourite != null) {
					unfavourite.setVisible(false);
				}
				if (favourite != null) {
					favourite.setVisible(false);
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	//  UI.
	// ------------------------------------------------------------------------
	private RatingBar.OnRatingBarChangeListener mRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
		@Override
		public void onRatingChanged(RatingBar ratingBar, float value, boolean fromUser) {
			if (fromUser) {
				showProgress(mCancelListener, "Rating image...");
				if (isLoggedIn()) {
					try {
						rateImage(value);
					}
					catch (Exception ignore) {
						showToast(getApplicationContext(), "Error rating image.");
					}
				}
				else {
					// The user is not logged in, so redirect them to the login screen.
					final Intent registerIntent = new Intent(getBaseContext(), LoginActivity.class);
					registerIntent.putExtra(LOGIN_REASON, "Please login to rate images.");
					// The new stars stay on the bar, where onActivityResult reads them back after
					// a successful login.
					startActivityForResult(registerIntent, RATING_ATTEMPT);
				}
			}
		}
	};

	private DialogInterface.OnClickListener saveWallpaperClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// Both buttons of the save dialog route here; OK starts the save task, which writes
			// mBitmap.
			switch (i) {
				case DialogInterface.BUTTON_POSITIVE:
					SaveWallpaperTask saveWallpaperTask = new SaveWallpaperTask();
					saveWallpaperTask.execute();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialogInterface.dismiss();
					break;
			}
		}
	};

	private DialogInterface.OnClickListener setWallpaperClickListener = new DialogInterface.OnClickListener() {

		// Set to 0 each time a dialog opens, to match item 0, which setSingleChoiceItems
		// preselects. Pressing OK without touching the list therefore sets both screens.
		private int selectedValue = 0;

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// One listener serves both the buttons and the choice list; the button constants are
			// negative, so they never collide with list positions 0, 1 and 2.
			switch (i) {
				case DialogInterface.BUTTON_POSITIVE:
					SetWallpaperTask runner = new SetWallpaperTask();
					// The remembered choice, 0 or a WallpaperManager flag, is passed as the task's
					// only parameter.
					runner.execute(selectedValue);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialogInterface.dismiss();
					break;
				case SELECTED_WALLPAPER_FLAG_SYSTEM:
					selectedValue = WallpaperManager.FLAG_SYSTEM;
					break;
				case SELECTED_WALLPAPER_FLAG_LOCK:
					selectedValue = WallpaperManager.FLAG_LOCK;
					break;
				default:
					selectedValue = 0;
					break;
			}
		}
	};

	/**
	 * Both buttons share one listener, which tells them apart by its second argument.
	 */
	private AlertDialog.Builder buildConfirmDialog(String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder result = new AlertDialog.Builder(this);

		result.setTitle(message);
		result.setNegativeButton(android.R.string.cancel, listener);
		result.setPositiveButton(android.R.string.ok, listener);

		return result;
	}

	private void updateRatingCommunity(final float value) {
		RatingBar rb = (RatingBar)findViewById(R.id.iv_ratingbar_comm);
		rb.setRating(value);
	}

	private void updateRatingUser(final int value) {
		RatingBar rb = (RatingBar)findViewById(R.id.iv_ratingbar_user);
		rb.setRating(value);
		// Stored so the rating survives onSaveInstanceState.
		mUserRating = value;
	}

	// ------------------------------------------------------------------------
	//  TYPES.
	// ------------------------------------------------------------------------
	private class SaveWallpaperTask extends AsyncTask<Void, Void, String> {
		public SaveWallpaperTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			showProgress(mCancelListener, "Saving image...");
		}

		@Override
		protected void onPostExecute(String result) {
			hideProgress();
			showToast(ImageViewActivity.this, result);
		}

		@Override
		protected String doInBackground(Void... param) {
			// On success this prefix is completed with the folder and file name; each failure
			// replaces the whole text, which onPostExecute shows as a toast.
			String result = "Image saved to ";
			FileOutputStream outStream = null;

			try {
				// Check if we can read/write to external storage.
				File path = null;
				boolean mExternalStorageAvailable = false;
				boolean mExternalStorageWriteable = false;
				String state = Environment.getExternalStorageState();

				// Mounted means readable and writable, read-only stops before any write, and every
				// other state counts as unavailable.
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					mExternalStorageAvailable = mExternalStorageWriteable = true;
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					mExternalStorageAvailable = true;
					mExternalStorageWriteable = false;
				} else {
					mExternalStorageAvailable = mExternalStorageWriteable = false;
				}

				if (!mExternalStorageAvailable) {
					result = "Unable to access storage.";
				}
				else if (!mExternalStorageWriteable) {
					result = "Unable to write image to storage.";
				}
				else {
					// Make sure the pictures path exists.
					path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

					// The public Pictures folder is created if missing; if creation fails, the
					// save stops with a message.
					if (!path.exists() && !path.mkdirs()) {
						result = "Unable to find pictures folder.";
					}
					else {
						// Make sure the WallpaperFusion folder exists.
						path = new File(path, "WallpaperFusion");

						if (!path.exists() && !path.mkdir()) {
							result = "Unable to create WPF folder.";
						}
						else {
							// A FileOutputStream on an existing file truncates it, so a file with
							// the same name is overwritten.
							File image = new File(path, mImage.getFileName());

							// Open a stream to the file.
							outStream = new FileOutputStream(image);

							// Written as JPEG at quality 90.
							mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);

							outStream.close();

							// Scan the file so it appears in the gallery.
							MediaScannerConnection.scanFile(ImageViewActivity.this,
									new String[] {image.toString()}, null,
									new MediaScannerConnection.OnScanCompletedListener() {
										public void onScanCompleted(String path, Uri uri) {
										}
									});
							// path now names the app folder, so for a file named a.jpg the toast
							// reads Image saved to WallpaperFusion/a.jpg.
							result += path.getName() + File.separator + image.getName();
						}
					}
				}
			}
			catch (Exception ignore) {
				// Closes the stream when writing failed after it was opened; a failure while
				// closing is ignored.
				result = "Unable to save image.";

				try {
					if (outStream != null) {
						outStream.close();
					}
				}
				catch (IOException ignore2) {
					// Ignore failures while closing the stream.
				}
			}

			return result;
		}
	}

	private class SetWallpaperTask extends AsyncTask<Integer, Void, Void> {

		/**
		 * A dialog of this task's own, apart from the shared progress dialog, so cancelling it
		 * stops only this task.
		 */
		ProgressDialog setWpProgress = null;
		// Set in the background when setting fails; onPostExecute tells it on the UI thread.
		boolean failed = false;

		public SetWallpaperTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			setWpProgress = new ProgressDialog(ImageViewActivity.this);
			setWpProgress.setMessage("Setting wallpaper...");
			// Cancelling interrupts the task, but doInBackground checks isCancelled only once,
			// before the bitmap is set.
			setWpProgress.setCancelable(true);
			setWpProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					SetWallpaperTask.this.cancel(true);
				}
			});
			setWpProgress.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (setWpProgress != null) {
				setWpProgress.dismiss();
			}
			// One toast reports the outcome using the flag set in the background.
			showToast(ImageViewActivity.this, failed ? "Error setting wallpaper, please try again." : "Wallpaper set.");
		}

		@Override
		protected Void doInBackground(Integer... param) {
			try {
				WallpaperManager wpm = WallpaperManager.getInstance(ImageViewActivity.this);
				if (!isCancelled()) {
					// Set the wallpaper on the chosen screens; no choice means both.
					int wallpaperFlag = 0;
					if (param != null && param.length > 0) {
						wallpaperFlag = param[0];
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						if (wallpaperFlag == 0) {
							wallpaperFlag = WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK;
						}
						// The null crop hint uses the whole bitmap, and true allows the wallpaper
						// to be backed up.
						wpm.setBitmap(mBitmap, null, true, wallpaperFlag);
					}
					else {
						// Before N there is no choice of screen, so the flag is not used.
						wpm.setBitmap(mBitmap);
					}
				}
			}
			catch (Exception ignore) {
				failed = true;
			}

			return null;
		}
	}

	// ------------------------------------------------------------------------
	//  CONSTANTS.
	// ------------------------------------------------------------------------
	private static final long ANIM_DURATION_INFO = 200;
}
