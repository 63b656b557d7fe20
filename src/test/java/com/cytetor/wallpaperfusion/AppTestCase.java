package com.cytetor.wallpaperfusion;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cytetor.wallpaperfusion.activities.LoginActivity;
import com.cytetor.wallpaperfusion.activities.MasterActivity;
import com.cytetor.wallpaperfusion.api.WpfApi;
import com.cytetor.wallpaperfusion.api.cache.DataCache;
import com.cytetor.wallpaperfusion.api.objects.WpfApiRequest;
import com.cytetor.wallpaperfusion.api.objects.WpfApiResponse;
import com.cytetor.wallpaperfusion.api.objects.WpfApiSearch;
import com.cytetor.wallpaperfusion.api.objects.WpfImage;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import apiserver.ApiServer;

/** Each test gets a fresh API stand-in, the app's address setting pointing at it, and a logged out app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {
	public static final String EMAIL = "alice@mail.example", PASSWORD = "alice-secret";
	protected ApiServer api;
	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	/** The app's AsyncTasks not yet done, counted so a test can tell when they are. */
	private static final AtomicInteger running = new AtomicInteger();

	@Before
	public void startApi() throws Exception {
		api = ApiServer.start(0);
		System.setProperty(WpfApi.API_ADDRESS_SETTING, api.address());
		Field loggedIn = MasterActivity.class.getDeclaredField("sIsLoggedIn");
		loggedIn.setAccessible(true);
		loggedIn.set(null, null);
		DataCache.CACHE.setTags(new ArrayList<>());
		DataCache.CACHE.isSessionValid = true;
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			POOL.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
	}

	@After
	public void stopApi() {
		// The Facebook SDK keeps its token cache in the first test's context: clear it with the session.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		Session.setActiveSession(null);
		api.stop();
		System.clearProperty(WpfApi.API_ADDRESS_SETTING);
	}

	/** Runs the main looper until the condition holds, while the app's tasks work on their threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
		}
	}

	/** Waits until the app's tasks are done and the main looper has nothing left to run. */
	public static void settle() throws Exception {
		waitFor(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Logs the user in as LoginActivity does once the API has accepted the credentials. */
	public static void logIn() {
		MasterActivity app = Robolectric.buildActivity(LoginActivity.class).create().get();
		app.setLoginCredentials(EMAIL, PASSWORD);
		app.setLoggedIn(true);
	}

	/** A request as the app makes it, with the user's credentials. */
	public static WpfApiRequest request(WpfApi.Method method, WpfImage image) throws Exception {
		WpfApiRequest request = new WpfApiRequest(WpfApi.AppID.ANDROID, method);
		request.addCredentials(EMAIL, PASSWORD);
		request.addParameter(WpfApi.Param.ID, String.valueOf(image.id));
		request.addParameter(WpfApi.Param.Hash, image.hash);
		return request;
	}

	/** The images of a tag (-1 featured, 0 all), as the API gives them. */
	public static List<WpfImage> images(int tag) {
		WpfApiSearch search = new WpfApiSearch(WpfApi.AppID.ANDROID, WpfApi.SortOrder.Newest);
		search.addParameter(WpfApi.Param.Tag, tag);
		WpfApiResponse response = search.loadResponseBlocking();
		return response.parser.parseImages();
	}
}
