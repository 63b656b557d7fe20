/*
 * Robolectric tests of the login screen. Each test builds LoginActivity through start, drives its
 * views the way a user would, then checks the activity's result code, its stored settings, its
 * toasts or its texts. fillIn opens the email form before typing into it. ratingAsTheApp sends an
 * API rating request with whatever credentials the activity saved, so the checks read the API's
 * answer to those credentials, not just what was stored. Tests that depend on answers call settle
 * before asserting.
 */
package com.cytetor.wallpaperfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cytetor.wallpaperfusion.activities.LoginActivity;
import com.cytetor.wallpaperfusion.activities.MasterActivity;
import com.cytetor.wallpaperfusion.api.WpfApi;
import com.cytetor.wallpaperfusion.api.objects.WpfApiRequest;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

public class LoginActivityTest extends AppTestCase {

	private static LoginActivity start(Intent intent) {
		// setup() runs the activity through its creation and resume steps, so the returned
		// activity is ready for clicks.
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static EditText field(LoginActivity login, int id) {
		// The cast is unchecked, so an id that names a view other than an EditText throws
		// ClassCastException here.
		return (EditText) login.findViewById(id);
	}

	/** Opens the email form and types the credentials, as a user does. */
	private static LoginActivity fillIn(String email, String password) {
		LoginActivity login = start(null);
		// The email form is hidden until this button is clicked; the next line checks that the
		// click showed it.
		login.findViewById(R.id.login_wpf_btn).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.lin_login_wpf).getVisibility());
		field(login, R.id.login_email).setText(email);
		field(login, R.id.login_password).setText(password);
		return login;
	}

	/** A rating request with the stored credentials, answered by the API. */
	private static String ratingAsTheApp(MasterActivity app) throws Exception {
		// The stored credentials go in first, then image ID 1. The answer's rating value is
		// returned as text, which the tests compare with "0".
		WpfApiRequest rating = new WpfApiRequest(WpfApi.AppID.ANDROID, WpfApi.Method.GetImageRating);
		rating.addParameters(app.getLoginCredentials());
		rating.addParameter(WpfApi.Param.ID, "1");
		return rating.loadResponseBlocking().parser.parseItems("rating").get("value");
	}

	@Test
	public void emailLoginStoresTheCredentialsEncryptedAndReturnsSuccess() throws Exception {
		LoginActivity login = fillIn(EMAIL, PASSWORD);
		// Pressing Enter in the password field, instead of clicking the login button, is the
		// submission path this test covers.
		field(login, R.id.login_password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle();

		assertTrue(login.isFinishing());
		assertEquals(MasterActivity.LOGIN_SUCCESS, shadowOf(login).getResultCode());
		assertTrue(login.isLoggedIn());
		// All stored preferences are flattened into one string, so the email and the password must
		// not appear in any key or value.
		String stored = login.getSharedPreferences(MasterActivity.SETTINGS, Context.MODE_PRIVATE).getAll().toString();
		assertFalse(stored.contains(EMAIL) || stored.contains(PASSWORD));
		// The saved credentials, whatever form they are stored in, must still work for a request
		// sent afterwards.
		assertEquals("0", ratingAsTheApp(login));
	}

	@Test
	public void wrongCredentialsOrNoServerFailWithTheirMessage() throws Exception {
		LoginActivity login = fillIn(EMAIL, "wrong");
		login.findViewById(R.id.login_btn).performClick();
		settle();
		// A rejected login shows the server's message, empties only the password field and keeps
		// the screen open for another try.
		assertEquals("Invalid login.", ShadowToast.getTextOfLatestToast());
		assertEquals("", field(login, R.id.login_password).getText().toString());
		assertFalse(login.isFinishing());

		System.setProperty(WpfApi.API_ADDRESS_SETTING, "http://127.0.0.1:1/API/V1/"); // nothing listens there
		// The failed try above cleared the password, so the correct one is typed again. Only the
		// unreachable address can cause this failure, and the test relies on the address being
		// read when the request is sent.
		field(login, R.id.login_password).setText(PASSWORD);
		login.findViewById(R.id.login_btn).performClick();
		settle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to connect"));
	}

	@Test
	public void anOpenedFacebookSessionLogsInAndLaterCallsCarryItsToken() throws Exception {
		LoginActivity login = start(null);
		// The token is built directly with the email permission and opened on the active session,
		// so no Facebook screen takes part. getActiveSession is used without a null check, so the
		// test relies on the activity having set an active session during start.
		AccessToken token = AccessToken.createFromExistingAccessToken("facebook-token", null, null,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB, List.of("email"));
		Session.getActiveSession().open(token, null);
		settle();

		assertTrue(login.isFinishing());
		assertEquals(MasterActivity.LOGIN_SUCCESS, shadowOf(login).getResultCode());
		HashMap<String, String> credentials = login.getLoginCredentials();
		// The token is stored under the LoginFacebook parameter's name.
		assertEquals("facebook-token", credentials.get(WpfApi.Param.LoginFacebook.name()));
		assertEquals("0", ratingAsTheApp(login));
	}

	@Test
	public void theReasonShowsAndTheAccountTextsAreLinks() {
		// The login reason arrives as an intent extra and must be shown word for word in a visible
		// view.
		LoginActivity login = start(new Intent().putExtra(MasterActivity.LOGIN_REASON, "Please login to rate images."));
		TextView reason = (TextView) login.findViewById(R.id.login_reason);
		assertEquals(View.VISIBLE, reason.getVisibility());
		assertEquals("Please login to rate images.", reason.getText().toString());

		// Each of the three account texts must be Spanned and hold a URLSpan whose link starts
		// with https. If a text has no span, the [0] index throws instead of failing an assertion.
		for (int id : new int[] {R.id.login_new_account, R.id.login_new_account_alt, R.id.login_forgot_password}) {
			Spanned text = (Spanned) ((TextView) login.findViewById(id)).getText();
			assertTrue(text.getSpans(0, text.length(), URLSpan.class)[0].getURL().startsWith("https://"));
		}
	}
}
