/*
 * Stand-in for the Android host: starts the API stand-in and the launcher activity under Robolectric,
 * lets the featured grid load, and leaves a screenshot of the screen in target/screenshot.png.
 * Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import com.cytetor.wallpaperfusion.R;
import com.cytetor.wallpaperfusion.activities.MainActivity;
import com.cytetor.wallpaperfusion.api.WpfApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void run() throws Exception {
		ApiServer api = ApiServer.start(0);
		System.setProperty(WpfApi.API_ADDRESS_SETTING, api.address());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		GridView grid = (GridView) main.findViewById(R.id.main_grid);

		// Until the featured images are in and every cell on screen shows its picture, 20 s at most.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean shown = grid.getChildCount() > 0;
			for (int i = 0; i < grid.getChildCount(); i++)
				shown &= ((ViewSwitcher) grid.getChildAt(i)).getDisplayedChild() == 1;
			if (shown)
				break;
		}

		View screen = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File file = new File("target/screenshot.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of the main screen: " + file);
		api.stop();
	}
}
