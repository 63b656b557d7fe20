package com.cytetor.wallpaperfusion;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.cytetor.wallpaperfusion.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

	@Test
	public void launchShowsTheFeaturedThumbnails() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		GridView grid = (GridView) main.findViewById(R.id.main_grid);
		waitFor(() -> grid.getAdapter().getCount() == 6 && grid.getChildCount() > 0
				&& ((ViewSwitcher) grid.getChildAt(0)).getDisplayedChild() == 1);
		ImageView first = (ImageView) ((ViewSwitcher) grid.getChildAt(0)).getChildAt(1);
		assertEquals(0xFFAD1457, ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(5, 5));
	}
}
