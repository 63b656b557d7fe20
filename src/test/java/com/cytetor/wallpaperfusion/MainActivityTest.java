/*
 * Robolectric tests of the main screen's image grid. A search starts on launch, from a search
 * intent, from an action bar navigation item, or from a tag tapped on the image screen, and each
 * test reads back the image ids the grid's adapter holds. In these tests navigation index 0 gives
 * the featured set, 1 the favourites, 2 all tags, and 3 a tag added from the image screen. The
 * tests also cover the login round trip that favourites need, paging at the grid's end, opening an
 * image, and the handling of an invalid login or an unreadable answer.
 */
package com.cytetor.wallpaperfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.cytetor.wallpaperfusion.activities.ImageViewActivity;
import com.cytetor.wallpaperfusion.activities.LoginActivity;
import com.cytetor.wallpaperfusion.activities.MainActivity;
import com.cytetor.wallpaperfusion.activities.MasterActivity;
import com.cytetor.wallpaperfusion.api.WpfApi;
import com.cytetor.wallpaperfusion.api.cache.DataCache;
import com.cytetor.wallpaperfusion.api.objects.WpfApiRequest;
import com.cytetor.wallpaperfusion.api.objects.WpfApiResponse;
import com.cytetor.wallpaperfusion.api.objects.WpfImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MainActivityTest extends AppTestCase {

	private static GridView grid(MainActivity main) {
		return (GridView) main.findViewById(R.id.main_grid);
	}

	/** The ids of the images in the grid, once the search has been answered. */
	private static List<Integer> shown(MainActivity main) throws Exception {
		// Ids are read from the adapter rather than from child views, so items not laid out on
		// screen count too; every item must be a WpfImage.
		settle();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < grid(main).getAdapter().getCount(); i++)
			ids.add(((WpfImage) grid(main).getAdapter().getItem(i)).id);
		return ids;
	}

	private static MainActivity start(Intent intent) {
		// visible() attaches the window so the grid lays out child views, which the tests that
		// call getChildAt need.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
	}

	@Test
	public void launchShowsTheFeaturedThumbnails() throws Exception {
		GridView grid = grid(start(null));
		// A launch with no intent must list the featured ids in descending order: 13, 8, 6, 3, 2,
		// 1.
		assertEquals(List.of(13, 8, 6, 3, 2, 1), shown((MainActivity) grid.getContext()));
		ViewSwitcher cell = (ViewSwitcher) grid.getChildAt(0);
		// Displayed child 1 means the cell's second child, the image view, is on screen; a pixel
		// inside its bitmap must match the fixed colour.
		assertEquals(1, cell.getDisplayedChild());
		BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) cell.getChildAt(1)).getDrawable();
		assertEquals(0xFFAD1457, thumbnail.getBitmap().getPixel(5, 5));
	}

	@Test
	public void aTextSearchShowsTheMatchingImagesAndNoneAnEmptyGrid() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		// newIntent hands the search to the running activity, as its own search box would. The
		// matches keep the descending id order.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "red"));
		assertEquals(List.of(13, 9, 5, 1), shown(controller.get()));
		// A text search selects navigation index 2, the same item that lists all tags.
		assertEquals(2, controller.get().getSupportActionBar().getSelectedNavigationIndex());

		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "no such picture"));
		assertEquals(List.of(), shown(controller.get()));
		// No match must give an empty grid and no toast, so an empty result is not reported as an
		// error.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void pickingAllTagsShowsEveryImageAPageAtATime() throws Exception {
		MainActivity main = start(null);
		main.onNavigationItemSelected(2, 0);
		// All tags gives a first page of twelve ids, 16 down to 5. Switching back to index 0 must
		// replace them with the six featured ids, not append them.
		assertEquals(List.of(16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5), shown(main));
		main.onNavigationItemSelected(0, 0);
		assertEquals(6, shown(main).size());
	}

	@Test
	public void aTagTappedOnTheImageScreenIsListedSelectedAndSearched() throws Exception {
		WpfImage iceBlue = images(0).get(6);
		ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class,
				new Intent().putExtra("image", iceBlue)).setup().get();
		((ViewGroup) view.findViewById(R.id.image_info_tags)).getChildAt(0).performClick();

		// Tapping the tag on the image screen starts an activity, and its intent is then used to
		// launch the main screen, as the system would.
		MainActivity main = start(shadowOf(view).getNextStartedActivity());
		// The tag's search lists 14, 10, 6, 2. The tag must be at index 3 of the cached tag list,
		// and that same index must be selected in the action bar.
		assertEquals(List.of(14, 10, 6, 2), shown(main));
		assertEquals("Color-Blue", DataCache.CACHE.getTags().get(3).name);
		assertEquals(3, main.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void myFavoritesAsksALoggedOutUserToLoginFirst() throws Exception {
		// An image is marked as a favourite through a direct API request before the screen starts;
		// the one-item list expected later depends on this step.
		WpfApiRequest favourite = request(WpfApi.Method.SetImageFavourite, images(-1).get(3));
		favourite.addParameter(WpfApi.Param.Favourite, "1");
		favourite.loadResponseBlocking();
		MainActivity main = start(null);
		// The returned ids are ignored; the call only runs settle before the navigation below.
		shown(main);

		// Choosing favourites while logged out must start an activity for a result with the
		// FAVOURITE_SEARCH request code instead of searching.
		main.onNavigationItemSelected(1, 0);
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MasterActivity.FAVOURITE_SEARCH, asked.requestCode);
		// Clearing the started intents lets the later null check see only what happens after
		// login.
		shadowOf(main).clearNextStartedActivities();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup();
		// openLogin is called directly with the email button as its view, the step that fillIn in
		// LoginActivityTest does with a click.
		login.get().openLogin(login.get().findViewById(R.id.login_wpf_btn));
		((EditText) login.get().findViewById(R.id.login_email)).setText(EMAIL);
		((EditText) login.get().findViewById(R.id.login_password)).setText(PASSWORD);
		login.get().findViewById(R.id.login_btn).performClick();
		// The login's result code is read only after isFinishing turns true.
		waitFor(() -> login.get().isFinishing());

		// Passing the login's result code back with the original request must resume the
		// favourites search, which now lists the one favourite.
		shadowOf(main).receiveResult(asked.intent, shadowOf(login.get()).getResultCode(), null);
		assertEquals(List.of(3), shown(main));

		main.onNavigationItemSelected(0, 0);
		// Leaving favourites and returning to them while logged in must search at once, start no
		// login screen and show the same single id.
		main.onNavigationItemSelected(1, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(List.of(3), shown(main));
	}

	@Test
	public void theGridsEndAppendsTheNextResultsNoneRepeated() throws Exception {
		MainActivity main = start(null);
		main.onNavigationItemSelected(2, 0);
		assertEquals(12, shown(main).size());
		// Selecting the last of the twelve loaded items reaches the grid's end, which must append
		// the remaining four. The set of 16 ids has no repeats, so none of the first twelve came
		// back a second time.
		grid(main).setSelection(11);
		List<Integer> ids = shown(main);
		assertEquals(16, ids.size());
		assertEquals(16, new HashSet<>(ids).size());
	}

	@Test
	public void tappingAThumbnailOpensTheImage() throws Exception {
		MainActivity main = start(null);
		shown(main);
		// The click passes position 1 and id 8, the second featured id in launch order (13, 8,
		// ...). The opened intent must carry that image with id 8.
		grid(main).performItemClick(grid(main).getChildAt(1), 1, 8);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(8, ((WpfImage) opened.getParcelableExtra("image")).id);
	}

	@Test
	public void anInvalidLoginOpensTheLoginDialogAndOtherErrorsTheirMessage() throws Exception {
		MainActivity main = start(null);
		// A changed password is stored while the flag still says logged in, so the favourites
		// request is sent and answered as an invalid login.
		main.setLoginCredentials(EMAIL, "changed since");
		main.setLoggedIn(true);
		main.onNavigationItemSelected(1, 0);
		settle();

		// The invalid login must raise a dialog fragment tagged "login". Its positive button logs
		// the user out and starts LoginActivity.
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("login");
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(main.isLoggedIn());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// An answer that isn't XML, say a proxy's error page, is told as an error.
		main.onCallComplete(new WpfApiResponse(WpfApi.Method.GetSearchResults, new ByteArrayInputStream("Bad gateway".getBytes())));
		// The response is built straight from bytes and handed to onCallComplete, so no network is
		// involved; the toast must carry the unreadable-answer message.
		settle();
		assertEquals("The server's answer could not be read.", ShadowToast.getTextOfLatestToast());
	}
}
