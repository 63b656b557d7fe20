/*
 * Robolectric tests of the options menu checked on MainActivity and of handleErrors, which is
 * called on LoginActivity through a MasterActivity reference. The first test walks one screen
 * through login, logout, the about dialog and its feedback mail, rating the app with and without
 * an app store, and search. prepared runs settle before reading the options menu. The second test
 * feeds one error set to handleErrors and removes the winning code each round to fix which code
 * takes precedence.
 */
package com.cytetor.wallpaperfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.util.SparseArray;
import android.view.Menu;
import android.widget.TextView;

import com.cytetor.wallpaperfusion.activities.LoginActivity;
import com.cytetor.wallpaperfusion.activities.MainActivity;
import com.cytetor.wallpaperfusion.activities.MasterActivity;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

public class MasterActivityTest extends AppTestCase {

	private static Menu prepared(MainActivity main) throws Exception {
		settle();
		return shadowOf(main).getOptionsMenu();
	}

	@Test
	public void theMenuLogsInAndOutAndOffersAboutRateAndSearch() throws Exception {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
		MainActivity main = screen.get();
		assertTrue(prepared(main).findItem(R.id.menu_login).isVisible());
		assertFalse(prepared(main).findItem(R.id.menu_logout).isVisible());
		shadowOf(main).clickMenuItem(R.id.menu_login);
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		logIn();
		// The screen is paused and stopped before the login result arrives and restarted after it,
		// the order Android uses when an activity returns from another. The toast is checked only
		// after resume.
		screen.pause().stop();
		shadowOf(main).receiveResult(login, MasterActivity.LOGIN_SUCCESS, null);
		screen.restart().start().resume();
		assertEquals("Logged in.", ShadowToast.getTextOfLatestToast());
		assertFalse(prepared(main).findItem(R.id.menu_login).isVisible());

		shadowOf(main).clickMenuItem(R.id.menu_logout);
		assertFalse(main.isLoggedIn());
		assertTrue(main.getLoginCredentials().isEmpty());
		// After logout only the isLoggedIn key may remain in the settings, so any credential key
		// left behind fails this check; the Facebook session must be gone too.
		assertEquals(Set.of("isLoggedIn"), main.getSharedPreferences(MasterActivity.SETTINGS, Context.MODE_PRIVATE).getAll().keySet());
		assertNull(Session.getActiveSession());
		assertTrue(prepared(main).findItem(R.id.menu_login).isVisible());

		shadowOf(main).clickMenuItem(R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		String info = ((TextView) about.findViewById(R.id.about_view)).getText().toString();
		// The about text must begin with the device line, contain a screen line and end with the
		// build version line.
		assertTrue(info.startsWith("Device: ") && info.contains("\nScreen: ") && info.endsWith("\nBuild Version: 1"));
		about.findViewById(R.id.about_feedback).performClick();
		Intent email = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		// The feedback mail's text must start with the whole about text.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith(info));

		shadowOf(main).clickMenuItem(R.id.menu_rate);
		assertEquals("market://details?id=com.cytetor.wallpaperfusion", shadowOf(main).getNextStartedActivity().getDataString());
		// Once Robolectric checks that an activity resolves for each started intent, the market
		// link matches none and startActivity throws ActivityNotFoundException. The app must show
		// a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app store
		shadowOf(main).clickMenuItem(R.id.menu_rate);
		assertEquals("No applications found to rate the app.", ShadowToast.getTextOfLatestToast());

		main.onSearchRequested();
		// onSearchRequested must expand the search item's action view.
		assertTrue(MenuItemCompat.isActionViewExpanded(shadowOf(main).getOptionsMenu().findItem(R.id.menu_search)));
	}

	@Test
	public void handleErrorsShowsMinusTwoThenMinusOneThenMinusNinetyNineElseTheGeneralMessage() throws Exception {
		MasterActivity app = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// SparseArray keeps its keys sorted, so it iterates -99, -2, -1. The expected precedence
		// of -2, then -1, then -99 therefore can't come from taking the first entry in iteration
		// order.
		SparseArray<String> errors = new SparseArray<>();
		errors.append(-99, "Server error.");
		errors.append(-1, "Invalid login credentials.");
		errors.append(-2, "No such image.");
		logIn();

		app.handleErrors(errors);
		assertEquals("No such image.", ShadowToast.getTextOfLatestToast());
		// Code -2 shows its own message and leaves the login as it was.
		assertTrue(app.isLoggedIn());
		errors.remove(-2);
		app.handleErrors(errors);
		// Code -1 shows the login_expired string instead of the server's text and logs the user
		// out.
		assertEquals(app.getString(R.string.login_expired), ShadowToast.getTextOfLatestToast());
		assertFalse(app.isLoggedIn());
		errors.remove(-1);
		app.handleErrors(errors);
		assertEquals("Server error.", ShadowToast.getTextOfLatestToast());
		errors.remove(-99);
		errors.append(7, "Something else.");
		// Code 7 has no case of its own, so it must fall back to the general message.
		app.handleErrors(errors);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, there was an error"));
	}
}
