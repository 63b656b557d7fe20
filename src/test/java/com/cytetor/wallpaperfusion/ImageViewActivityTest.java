/*
 * Drives ImageViewActivity under Robolectric against the local API. It covers the full image
 * download and its details, the info toggle, rating and favouriting with and without a login, each
 * wallpaper target, saving to Pictures, sharing and opening the web page. Most tests open the
 * screen through open(), which waits with settle() until the app's AsyncTasks and the main looper
 * are done. An action that needs a login starts LoginActivity for a result, and the tests answer
 * it with receiveResult after logIn has stored the credentials.
 */
package com.cytetor.wallpaperfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cytetor.wallpaperfusion.activities.ImageViewActivity;
import com.cytetor.wallpaperfusion.activities.MasterActivity;
import com.cytetor.wallpaperfusion.api.WpfApi;
import com.cytetor.wallpaperfusion.api.objects.WpfApiRequest;
import com.cytetor.wallpaperfusion.api.objects.WpfImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

public class ImageViewActivityTest extends AppTestCase {
	/** Lemon Drops: id 16, voted 4, tagged Yellow, Portrait, Artwork. */
	private WpfImage image;

	/**
	 * Takes the first image of all results each time, so a test can reopen the screen and see the
	 * server's current state for the same image.
	 */
	private ImageViewActivity open() throws Exception {
		image = images(0).get(0);
		ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class,
				new Intent().putExtra("image", image)).setup().visible().get();
		settle();
		return view;
	}

	private static float rating(ImageViewActivity view, int id) {
		return ((RatingBar) view.findViewById(id)).getRating();
	}

	/**
	 * The screen shows or hides these menu items to match the favourite state it loaded.
	 */
	private static boolean visible(ImageViewActivity view, int id) {
		return shadowOf(view).getOptionsMenu().findItem(id).isVisible();
	}

	@Test
	public void theFullImageDownloadsUnderTheProgressDialogAndItsDetailsShow() throws Exception {
		ImageViewActivity view = open();
		// The progress dialog was shown while the full image downloaded and is dismissed once it
		// is in.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		BitmapDrawable full = (BitmapDrawable) ((ImageView) view.findViewById(R.id.iv_image)).getDrawable();
		// The height and pixel colour are those of the server's full image for this entry.
		assertEquals(800, full.getBitmap().getHeight());
		assertEquals(0xFFFFEB3B, full.getBitmap().getPixel(10, 10));

		assertEquals("Lemon Drops", ((TextView) view.findViewById(R.id.iv_title)).getText().toString());
		assertEquals("Yellow drops on a white ground.", ((TextView) view.findViewById(R.id.iv_desc)).getText().toString());
		assertEquals(4f, rating(view, R.id.iv_ratingbar_comm), 0.01);
		ViewGroup tags = (ViewGroup) view.findViewById(R.id.image_info_tags);
		// One child is added for each tag, in the answer's order, so Artwork is the third.
		assertEquals(3, tags.getChildCount());
		assertEquals("Artwork", ((TextView) tags.getChildAt(2)).getText().toString());
	}

	@Test
	public void theInfoButtonShowsTheInfoAndASecondTapHidesIt() throws Exception {
		ImageViewActivity view = open();
		View info = view.findViewById(R.id.image_info_container);
		view.findViewById(R.id.iv_btn_show_info).performClick();
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.iv_title).getVisibility());

		// Tapping the image hides the info again, and the info container becomes INVISIBLE rather
		// than GONE.
		view.findViewById(R.id.iv_image).performClick();
		assertEquals(View.INVISIBLE, info.getVisibility());
	}

	@Test
	public void aLoggedInUsersRatingAndFavouriteLoad() throws Exception {
		// The rating and favourite are stored on the server before the login, so the screen can
		// only show them by loading them when it opens.
		image = images(0).get(0);
		WpfApiRequest rate = request(WpfApi.Method.SetImageRating, image);
		rate.addParameter(WpfApi.Param.Rating, "2");
		rate.loadResponseBlocking();
		WpfApiRequest favourite = request(WpfApi.Method.SetImageFavourite, image);
		favourite.addParameter(WpfApi.Param.Favourite, "1");
		favourite.loadResponseBlocking();
		logIn();

		ImageViewActivity view = open();
		assertEquals(2f, rating(view, R.id.iv_ratingbar_user), 0.01);
		assertTrue(visible(view, R.id.menu_favourite_clear));
		assertFalse(visible(view, R.id.menu_favourite_set));

		// With the server stopped, the loads fail; the screen must still open and settle without a
		// crash or a timeout.
		api.stop(); // offline, the screen still opens
		Robolectric.buildActivity(ImageViewActivity.class, new Intent().putExtra("image", image)).setup();
		settle();
	}

	@Test
	public void aRatingIsSentAndTheCommunityRatingShows() throws Exception {
		logIn();
		ImageViewActivity view = open();
		RatingBar bar = (RatingBar) view.findViewById(R.id.iv_ratingbar_user);
		// The listener is called with fromUser true, as a real tap would. The vote of 1 joins the
		// earlier 4, giving (4 + 1) / 2 = 2.5.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 1f, true);
		settle();
		assertEquals(2.5f, rating(view, R.id.iv_ratingbar_comm), 0.01);
		assertEquals("Rating set.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLoggedOutRatingWaitsForTheLoginAndACancelledOneClearsTheBar() throws Exception {
		ImageViewActivity view = open();
		RatingBar bar = (RatingBar) view.findViewById(R.id.iv_ratingbar_user);
		// The bar is set first so it shows the 1, as after a touch, before the listener runs.
		bar.setRating(1f);
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 1f, true);
		ShadowActivity.IntentForResult login = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(MasterActivity.RATING_ATTEMPT, login.requestCode);
		assertEquals("Please login to rate images.", login.intent.getStringExtra(MasterActivity.LOGIN_REASON));

		// A cancelled login clears the user's bar back to 0, so it shows no vote that was never
		// sent.
		shadowOf(view).receiveResult(login.intent, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(0f, rating(view, R.id.iv_ratingbar_user), 0.01);

		// After a successful login, the rating still on the bar is sent, and the answer's average
		// of 2.5 shows.
		bar.setRating(1f);
		logIn();
		shadowOf(view).receiveResult(login.intent, MasterActivity.LOGIN_SUCCESS, null);
		settle();
		assertEquals(2.5f, rating(view, R.id.iv_ratingbar_comm), 0.01);
	}

	@Test
	public void favouriteAndUnfavouriteFlipTheStateAfterALoginIfNeeded() throws Exception {
		ImageViewActivity view = open();
		// A logged-out favourite tap starts the login with FAVOURITE_ATTEMPT instead of sending
		// anything.
		shadowOf(view).clickMenuItem(R.id.menu_favourite_set);
		ShadowActivity.IntentForResult login = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(MasterActivity.FAVOURITE_ATTEMPT, login.requestCode);

		logIn();
		shadowOf(view).receiveResult(login.intent, MasterActivity.LOGIN_SUCCESS, null);
		settle();
		// The server itself is asked, since the first screen's menu may show either answer.
		assertEquals("1", request(WpfApi.Method.GetImageRating, image).loadResponseBlocking()
				.parser.parseItems("rating").get("isfavourite"));

		// After the login the screen sends the favourite and reloads the rating at once, and either
		// answer may come last: a screen opened now shows the state the server holds.
		view = open();
		assertTrue(visible(view, R.id.menu_favourite_clear));
		// Clearing the favourite flips the items back and tells the user, and the server then
		// holds "0".
		shadowOf(view).clickMenuItem(R.id.menu_favourite_clear);
		settle();
		assertTrue(visible(view, R.id.menu_favourite_set));
		assertEquals("Removed from favourites.", ShadowToast.getTextOfLatestToast());
		assertEquals("0", request(WpfApi.Method.GetImageRating, image).loadResponseBlocking()
				.parser.parseItems("rating").get("isfavourite"));
	}

	@Test
	public void eachWallpaperChoiceReachesTheWallpaperManagerWithItsFlags() throws Exception {
		ImageViewActivity view = open();
		WallpaperManager wallpapers = WallpaperManager.getInstance(view);
		int[][] changed = {{1, 0}, {0, 1}, {1, 1}}; // home, lock for home, lock, then an untouched list
		// Each pass records the home and lock wallpaper ids, sets the wallpaper, and counts a side
		// as changed when its id moved.
		for (int choice = 1; choice < 4; choice++) {
			int home = wallpapers.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
			int lock = wallpapers.getWallpaperId(WallpaperManager.FLAG_LOCK);
			shadowOf(view).clickMenuItem(R.id.menu_set_wp);
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			// Choices 1 and 2 pick that item in the dialog's list. Choice 3 leaves the list as it
			// is, which per the table sets both sides.
			if (choice < 3)
				shadowOf(confirm).clickOnItem(choice);
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
			assertEquals(changed[choice - 1][0], wallpapers.getWallpaperId(WallpaperManager.FLAG_SYSTEM) == home ? 0 : 1);
			assertEquals(changed[choice - 1][1], wallpapers.getWallpaperId(WallpaperManager.FLAG_LOCK) == lock ? 0 : 1);
		}
		assertEquals("Wallpaper set.", ShadowToast.getTextOfLatestToast());

		// With no wallpaper service setting the wallpaper throws: the failure is told, not success.
		Shadow.<ShadowContextImpl>extract(view.getBaseContext()).removeSystemService(Context.WALLPAPER_SERVICE);
		shadowOf(view).clickMenuItem(R.id.menu_set_wp);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Error setting wallpaper, please try again.", ShadowToast.getTextOfLatestToast());
		// The progress dialog is dismissed on failure as well.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void saveWritesTheJpegInThePicturesFolderAndSaysWhere() throws Exception {
		// External storage is reported mounted before the screen opens, for the save to the shared
		// Pictures folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImageViewActivity view = open();
		shadowOf(view).clickMenuItem(R.id.menu_save_wp);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The file name is the title, a dash, the id 16 and .jpg.
		assertEquals("Lemon Drops-16.jpg", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"WallpaperFusion/Lemon Drops-16.jpg");
		// Decoding the file gives the 800-pixel full image, not the thumbnail.
		assertEquals(800, BitmapFactory.decodeStream(new FileInputStream(saved)).getHeight());
		assertEquals("Image saved to WallpaperFusion/Lemon Drops-16.jpg", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theShareActionSendsTheTitleAndTheWebAddress() throws Exception {
		// A mail activity is registered for plain-text ACTION_SEND, so the share provider has one
		// target to list.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		ImageViewActivity view = open();

		ShareActionProvider share = (ShareActionProvider) MenuItemCompat.getActionProvider(
				shadowOf(view).getOptionsMenu().findItem(R.id.menu_share_wp));
		// The PopupMenu only supplies a menu to hold the sub menu. onPrepareSubMenu fills it with
		// the targets, and performing the first one starts the send.
		Menu menu = new PopupMenu(view, null).getMenu();
		SubMenu targets = menu.addSubMenu("Share");
		share.onPrepareSubMenu(targets);
		targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);

		Intent sent = shadowOf(view).getNextStartedActivity();
		assertEquals("Lemon Drops", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text carries the image's web address at its end.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(image.urlView));
	}

	@Test
	public void viewOnTheWebOpensTheImagesWebAddress() throws Exception {
		ImageViewActivity view = open();
		shadowOf(view).clickMenuItem(R.id.menu_view_wpf);
		Intent web = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The web address opens through an ACTION_VIEW intent with urlView as its data.
		assertEquals(image.urlView, web.getDataString());
	}
}
