/*
 * Checks that the manifest resolves the launcher intent to MainActivity, and that MainActivity,
 * LoginActivity and ImageViewActivity each start under Robolectric with their options menus. The
 * image screen is checked against the first featured image it is given.
 */
package com.cytetor.wallpaperfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytetor.wallpaperfusion.activities.ImageViewActivity;
import com.cytetor.wallpaperfusion.activities.LoginActivity;
import com.cytetor.wallpaperfusion.activities.MainActivity;
import com.cytetor.wallpaperfusion.api.objects.WpfImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestCase {

	@Test
	public void theThreeScreensStartFromTheManifestWithTheirMenus() throws Exception {
		// setPackage limits the lookup to this app's own activities.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launcher, 0).activityInfo.name);

		// setup takes the activity through creation, resume and visibility, so its options menu
		// has been built.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).getActionView());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login screen leaves out the search item but keeps About.
		assertNull(shadowOf(login).getOptionsMenu().findItem(R.id.menu_search));
		assertNotNull(shadowOf(login).getOptionsMenu().findItem(R.id.menu_about));

		// images(-1) is the featured tag. The screen gets the image through the "image" extra, as
		// MainActivity.onItemClick sends it.
		WpfImage image = images(-1).get(0);
		ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class,
				new Intent().putExtra("image", image)).setup().get();
		assertEquals(image.title, ((TextView) view.findViewById(R.id.iv_title)).getText().toString());
		assertEquals(image.desc, ((TextView) view.findViewById(R.id.iv_desc)).getText().toString());
		// One view is added for each of the image's tags.
		assertEquals(image.tags.size(), ((ViewGroup) view.findViewById(R.id.image_info_tags)).getChildCount());
		assertNotNull(MenuItemCompat.getActionProvider(shadowOf(view).getOptionsMenu().findItem(R.id.menu_share_wp)));
	}
}
