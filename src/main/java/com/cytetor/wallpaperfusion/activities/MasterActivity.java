/*
 * Base screen that the app's other activities extend: it sets up the action bar menu, search, a
 * shared progress dialog, toasts and error handling, and it keeps track of login state. Login
 * state lives in private shared preferences, with a static cached flag on top, and can come from
 * either stored encrypted email/password credentials or an open Facebook session. Login runs
 * through LoginActivity, started for a result. When the Facebook session opens, that screen sets
 * LOGIN_SUCCESS and finishes, and the calling activity's onActivityResult marks the cached session
 * valid. Logging out clears the credentials, the flag and the Facebook token, then redraws the
 * menu so the login and logout items swap.
 */
package com.cytetor.wallpaperfusion.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cytetor.wallpaperfusion.R;
import com.cytetor.wallpaperfusion.api.WpfApi;
import com.cytetor.wallpaperfusion.api.WpfEncryption;
import com.cytetor.wallpaperfusion.api.cache.DataCache;
import com.cytetor.wallpaperfusion.utils.LoginDialog;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.security.GeneralSecurityException;
import java.util.HashMap;

/**
 * Used throughout the application for global code, variables, etc.
 */
public class MasterActivity extends ActionBarActivity implements LoginDialog.LoginDialogListener
{
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	public static final WpfApi.AppID APP_ID = WpfApi.AppID.ANDROID; //Change to w/ e app is using

	/**
	 * Result code that onSessionStateChange sets and onActivityResult checks for; it must differ
	 * from RESULT_CANCELED (0) so a cancelled login is not taken as a success.
	 */
	public static final int LOGIN_SUCCESS = 2;
	/**
	 * Request code for startActivityForResult in authenticateUser; onActivityResult ignores
	 * results for any other request code.
	 */
	public static final int LOGIN_ATTEMPT = 1;
	public static final int RATING_ATTEMPT = 10;
	public static final int FAVOURITE_ATTEMPT = 11;

	public static final int FAVOURITE_SEARCH = 12;
	public static final String CUSTOM_SEARCH = "Abstract";

	public static final String LOGIN_REASON = "reason";
	public static final String SETTINGS = "WPF_Settings";

	private static final String PREF_EMAIL = "WPF_Email";
	private static final String PREF_PASSWORD = "WPF_Password";
	private static final String PREF_LOGIN_FLAG = "isLoggedIn";

	private SharedPreferences settings;
	private ProgressDialog mProgress = null;
	protected Menu mMenu = null;
	protected Session.StatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * Login flag cached across all instances, because it is static; null means "not read yet", so
	 * isLoggedIn reloads it from preferences, and logout resets it to null.
	 */
	private static Boolean sIsLoggedIn = null;

	/**
	 * Passes Facebook session changes to onSessionStateChange; onCreate hands it to
	 * Session.restoreSession.
	 */
	private class SessionStatusCallback implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			onSessionStateChange(state, exception);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Example: result 2 marks the session valid and shows "Logged in."; result 0 (cancel)
		// shows nothing; any other code, such as RESULT_OK (-1), shows "Invalid login."
		if(requestCode == MasterActivity.LOGIN_ATTEMPT)
		{
			if(resultCode == MasterActivity.LOGIN_SUCCESS)
			{
				DataCache.CACHE.isSessionValid = true;
				showToast(getApplicationContext(), "Logged in.");
			}
			else if(resultCode != RESULT_CANCELED)
				showToast(this, "Invalid login.");
		}
	}

	/**
	 * Reuses one cancelable dialog per activity and replaces its cancel listener on each call, so
	 * only the latest caller hears a cancel.
	 */
	public void showProgress(DialogInterface.OnCancelListener listener)
	{
		if(mProgress == null)
		{
			mProgress = new ProgressDialog(this);
			mProgress.setCancelable(true);
		}

		mProgress.setOnCancelListener(listener);
		mProgress.setMessage("Loading...");
		mProgress.show();
	}

	public void showProgress(DialogInterface.OnCancelListener listener, String message)
	{
		if(mProgress == null)
		{
			mProgress = new ProgressDialog(this);
			mProgress.setCancelable(true);
		}

		mProgress.setOnCancelListener(listener);
		mProgress.setMessage(message);
		mProgress.show();
	}

	/**
	 * Hides the dialog without discarding it, so the next showProgress can show the same instance
	 * again.
	 */
	public void hideProgress()
	{
		if(mProgress != null && mProgress.isShowing())
			mProgress.hide();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The login state may have changed while another screen, such as the login, was on top.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Dismisses the dialog so it is not left attached to the window after the activity pauses;
	 * mProgress is kept for reuse.
	 */
	public void onPause()
	{
		if(mProgress != null)
			mProgress.dismiss();

		super.onPause();
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		// Must run before the menu is prepared, because isLoggedIn reads from settings.
		settings = getApplicationContext().getSharedPreferences(SETTINGS, MODE_PRIVATE);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Keeps an existing active session; otherwise it tries, in order, the saved instance
		// state, the token cache and then a new unopened session, so one is always set as active.
		Session session = Session.getActiveSession();
		if(session == null)
		{
			if(bundle != null)
				session = Session.restoreSession(this, null, statusCallback, bundle);

			if(session == null)
				session = Session.openActiveSessionFromCache(this);

			if(session == null)
				session = new Session.Builder(this).build();

			Session.setActiveSession(session);
		}
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onSearchRequested()
	{
		// Opens the search action view if the menu has one and falls back to the system search
		// otherwise; it returns true in both cases, even before the menu exists.
		if(mMenu != null)
		{
			MenuItem searchItem = mMenu.findItem(R.id.menu_search);
			if(searchItem != null)
				MenuItemCompat.expandActionView(searchItem);
			else
				super.onSearchRequested();
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Stores the menu so onSearchRequested can find the search item later.
		mMenu = menu;

		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.standard_activity_menu, menu);

		final MenuItem searchItem = menu.findItem(R.id.menu_search);
		if(searchItem != null)
		{
			SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
			if(searchView != null)
			{
				SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				// Links the action view to this activity's searchable configuration, so a
				// submitted query goes to the system search handling.
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
				searchView.setSubmitButtonEnabled(true);
			}
		}

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		switch(item.getItemId())
		{
			case android.R.id.home:
			{
				onBackPressed();
				result = true;
				break;
			}
			case R.id.menu_login:
			{
				authenticateUser();
				result = true;
				break;
			}
			case R.id.menu_logout:
			{
				logout();
				showToast(getApplicationContext(), "Logged out.");
				result = true;
				break;
			}
			case R.id.menu_about:
			{
				try
				{
					// Get screen related information.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					String message = "Device: " + Build.MANUFACTURER + " - " + Build.MODEL;

					DisplayMetrics displaymetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					message += "\nScreen: " + displaymetrics.widthPixels + " x " + displaymetrics.heightPixels + " @ " + displaymetrics.density + "x";

					try
					{
						// If the package lookup fails, the break below leaves the switch early
						// with result false, and no dialog is shown.
						message += "\nBuild Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					}
					catch (PackageManager.NameNotFoundException e)
					{
                        showToast(this, "Sorry, something went wrong!");
						result = false;
						break;
					}

					// Create and show the dialog
					final String theMessage = message;
					View view = getLayoutInflater().inflate(R.layout.about_layout, null);

					TextView tv = (TextView) view.findViewById(R.id.about_view);
					tv.setText(message);

					TextView link = (TextView) view.findViewById(R.id.about_feedback);
					link.setText("\u25B6 " + getResources().getString(R.string.feedback_link));

					link.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// Send us an email. :)
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, "WPF Android App");
							emailIntent.putExtra(Intent.EXTRA_TEXT, theMessage + "\n\n--------\n\n");

							try
							{
								startActivity(emailIntent);
							}
							catch (Exception e)
							{
								showToast(MasterActivity.this, "No applications found to send email.");
							}
						}
					});

					builder.setView(view);
					builder.setTitle("WallpaperFusion");
					builder.setPositiveButton("Close", null);
					AlertDialog alert = builder.create();
					alert.show();
				}
				catch (Exception e)
				{
					showToast(this, "Error collecting device information.");
				}

				result = true;
				break;
			}
			case R.id.menu_rate:
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.cytetor.wallpaperfusion"));
				try
				{
					// Throws when no app store handles market links.
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					showToast(this, "No applications found to rate the app.");
				}
				result = true;
				break;
			}
			default:
			{
				result = super.onOptionsItemSelected(item);
				break;
			}
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs again after each supportInvalidateOptionsMenu, so exactly one of login and logout
		// is visible for the current isLoggedIn value.
		mMenu = menu;

		MenuItem login = menu.findItem(R.id.menu_login);
		if(login != null)
			login.setVisible(!isLoggedIn());

		MenuItem logout = menu.findItem(R.id.menu_logout);
		if(logout != null)
			logout.setVisible(isLoggedIn());

		return super.onPrepareOptionsMenu(menu);
	}

	public void authenticateUser()
	{
		// Does nothing when already logged in; callers that want a fresh login must call logout
		// first.
		if(!isLoggedIn())
		{
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, LOGIN_ATTEMPT);
		}
	}

	public boolean isLoggedIn()
	{
		// Reads the preference only on the first call, or after logout, and serves the cached
		// value after that.
		if(sIsLoggedIn == null)
			sIsLoggedIn = settings.getBoolean(PREF_LOGIN_FLAG, false);

		return sIsLoggedIn;
	}

	public void showToast(Context context, String message)
	{
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

    public void showAboutInfo()
    {

    }

	/**
	 * Handles one error per call in a fixed order of keys: -2 shows its message, -1 logs out and
	 * shows the login_expired string, -99 shows its message, and any other non-empty set shows a
	 * generic message. A null or empty array does nothing.
	 */
	public void handleErrors(SparseArray<String> errors)
	{
		if(errors != null && errors.size() != 0)
		{
			String message = errors.get(-2);
			if(message != null)
			{
				showToast(this, message);
				return;
			}

			message = errors.get(-1);
			if(message != null)
			{
				logout();
				showToast(this, getResources().getString(R.string.login_expired));
				return;
			}

			message = errors.get(-99);
			if(message != null)
			{
				showToast(this, message);
				return;
			}

			showToast(this, "Sorry, there was an error processing your request. Please try again.");
		}
	}

	/**
	 * Returns a Facebook token when the active session is open; otherwise it returns the decrypted
	 * stored email and password, but only when both are non-empty. If no credentials are found, or
	 * decryption fails, the map comes back empty.
	 */
	public HashMap<String, String> getLoginCredentials()
	{
		HashMap<String, String> map = new HashMap<String, String>(2);

		try
		{
			Session session = Session.getActiveSession();

			if(session != null && session.isOpened())
			{
				//Facebook user
				map.put(WpfApi.Param.LoginFacebook.name(), session.getAccessToken());
			}
			else
			{
				//Standard user
				String email = WpfEncryption.decrypt(settings.getString(PREF_EMAIL, ""));
				String password = WpfEncryption.decrypt(settings.getString(PREF_PASSWORD, ""));

				if(email.length() > 0 && password.length() > 0)
				{
					map.put(WpfApi.Param.LoginEmailAddress.name(), email);
					map.put(WpfApi.Param.LoginPassword.name(), password);
				}
			}
		}
		catch(FacebookAuthorizationException exFa)
		{
			handleLoginError();
		}
		catch(FacebookException exFb)
		{

		}
		catch(Exception e)
		{
			handleLoginError();
		}

		return map;
	}

	/**
	 * Uses key -1 so that handleErrors takes its logout path.
	 */
	public void handleLoginError()
	{
		SparseArray<String> errors = new SparseArray<String>();
		errors.append(-1, "Invalid login credentials.");
		handleErrors(errors);
	}

	/**
	 * Writes the flag with commit and also updates the static cache, so isLoggedIn agrees at once
	 * without reading preferences again.
	 */
	public void setLoggedIn(boolean value)
	{
		DataCache.CACHE.isSessionValid = true;

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_LOGIN_FLAG, value);
		editor.commit();

		sIsLoggedIn = value;
	}

	/**
	 * Both values are encrypted before storing; if encryption throws, nothing is committed and the
	 * earlier credentials stay as they were.
	 */
	public void setLoginCredentials(String email, String password)
	{
		SharedPreferences.Editor editor = settings.edit();
		try
		{
			editor.putString(PREF_EMAIL, WpfEncryption.encrypt(email));
			editor.putString(PREF_PASSWORD, WpfEncryption.encrypt(password));
			editor.commit();
		}
		catch(GeneralSecurityException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears the password field only when the current layout contains login_password.
	 */
	public void loginFailed(String reason)
	{
		setLoggedIn(false);

		EditText passView = (EditText) findViewById(R.id.login_password);
		if (passView != null)
			passView.setText("");

		showToast(getApplicationContext(), reason);
	}

	/**
	 * Removes both credentials and sets the flag to false in one commit, then closes the Facebook
	 * session and clears its token. It then resets the cache and redraws the menu.
	 */
	public void logout()
	{
		DataCache.CACHE.isSessionValid = true;

		SharedPreferences.Editor editor = settings.edit();
		editor.remove(PREF_EMAIL);
		editor.remove(PREF_PASSWORD);
		editor.putBoolean(PREF_LOGIN_FLAG, false);
		editor.commit();

		Session session = Session.getActiveSession();
		if(session != null && !session.isClosed())
			session.closeAndClearTokenInformation();

		Session.setActiveSession(null);
		sIsLoggedIn = null;
		supportInvalidateOptionsMenu();
	}

	/**
	 * The order matters: logout makes isLoggedIn return false, so authenticateUser then starts
	 * LoginActivity.
	 */
	public void onPositiveButtonClick(DialogFragment dialog)
	{
		logout();
		authenticateUser();
	}

	public void onNegativeButtonClick(DialogFragment dialog)
	{
		logout();
	}

	public void onNeutralButtonClick(DialogFragment dialog)
	{
		dialog.dismiss();
	}

	/**
	 * An open session records the login, returns LOGIN_SUCCESS to the caller and finishes this
	 * activity; an error without an open session is reported through loginFailed, and other states
	 * are ignored.
	 */
	private void onSessionStateChange(SessionState state, Exception exception)
	{
		if(state.isOpened())
		{
			setLoggedIn(true);

			setResult(LOGIN_SUCCESS);
			finish();
		}
		else if(exception != null)
			loginFailed("Facebook: " + exception.getMessage());
	}

}
