/*
 * Sends each kind of API request to the local server that AppTestCase starts before every test and
 * reads the answers through the response's XmlParser, loading them with loadResponseBlocking on
 * the test thread. The tests cover login, a tag search with an ignore list, rating and favouriting
 * an image with the user's credentials, and the -1 invalid-login error. XmlParser turns that error
 * into an ended session in DataCache. The expected ids, ratings and texts are those of that
 * server's data.
 */
package com.cytetor.wallpaperfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytetor.wallpaperfusion.api.WpfApi;
import com.cytetor.wallpaperfusion.api.cache.DataCache;
import com.cytetor.wallpaperfusion.api.objects.WpfApiRequest;
import com.cytetor.wallpaperfusion.api.objects.WpfApiResponse;
import com.cytetor.wallpaperfusion.api.objects.WpfApiSearch;
import com.cytetor.wallpaperfusion.api.objects.WpfImage;
import com.cytetor.wallpaperfusion.api.objects.WpfTag;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ApiTest extends AppTestCase {

	/**
	 * parser.authenticate is true only when the answer's auth element reads "1", so a refused
	 * login gives false rather than an exception.
	 */
	private static boolean authenticate(String email, String password) throws Exception {
		WpfApiRequest login = new WpfApiRequest(WpfApi.AppID.ANDROID, WpfApi.Method.Authenticate);
		login.addCredentials(email, password);
		return login.loadResponseBlocking().parser.authenticate();
	}

	@Test
	public void loginAcceptsTheRightPasswordOnly() throws Exception {
		assertTrue(authenticate(EMAIL, PASSWORD));
		assertFalse(authenticate(EMAIL, "wrong"));
	}

	@Test
	public void searchAnswersParseIntoImagesWithTagsNewestFirstLessTheIgnored() throws Exception {
		// Tag 12 is Blue (see the tag check below), and image 14 goes into the ignore list, as
		// MainActivity does for images already shown.
		WpfApiSearch search = new WpfApiSearch(WpfApi.AppID.ANDROID, WpfApi.SortOrder.Newest);
		search.addParameter(WpfApi.Param.Tag, 12);
		search.addIgnoreImageIDs(Collections.singleton("14"));
		List<WpfImage> blue = search.loadResponseBlocking().parser.parseImages();

		// parseImages keeps the answer's document order, so 10, 6, 2 is newest first, and 14 is
		// missing because it was ignored.
		assertEquals(List.of(10, 6, 2), blue.stream().map(i -> i.id).toList());
		// The tag is rebuilt from the id, name and slug elements inside the image's tag element.
		assertTrue(blue.get(0).tags.contains(new WpfTag(12, "Blue", "color|blue")));
		// A tag from the site map (id 0) equals the listed one, in hashed collections too.
		assertTrue(new HashSet<>(blue.get(0).tags).contains(new WpfTag("Blue", "color|blue")));
		assertEquals("Shapes cut from blue glass.", blue.get(0).desc);
		// The thumbnail address is on the loopback host, where the local server runs.
		assertTrue(blue.get(0).urlThumb.startsWith("http://127.0.0.1:"));
	}

	@Test
	public void aRatingIsStoredAndCountsInTheCommunityAverage() throws Exception {
		// images(0) is the all-results tag; its first image is 16, with a community average of 4
		// from one earlier vote.
		WpfImage image = images(0).get(0); // 16, voted 4
		WpfApiRequest rate = request(WpfApi.Method.SetImageRating, image);
		rate.addParameter(WpfApi.Param.Rating, "1");
		// A vote of 1 joins the earlier 4: (4 + 1) / 2 = 2.5, sent back at once in the rating
		// element.
		assertEquals("2.5", rate.loadResponseBlocking().parser.parseItems("rating").get("ratingall"));

		HashMap<String, String> rating = request(WpfApi.Method.GetImageRating, image)
				.loadResponseBlocking().parser.parseItems("rating");
		// GetImageRating gives the user's own vote, the same average, and "0" because this test's
		// fresh server has no favourite marked.
		assertEquals("1", rating.get("value"));
		assertEquals("2.5", rating.get("ratingall"));
		assertEquals("0", rating.get("isfavourite"));
	}

	@Test
	public void aFavouriteIsFoundUnderFavouritesAndAWrongHashIsBadInput() throws Exception {
		WpfImage image = images(0).get(3);
		WpfApiRequest favourite = request(WpfApi.Method.SetImageFavourite, image);
		favourite.addParameter(WpfApi.Param.Favourite, "1");
		assertEquals("1", favourite.loadResponseBlocking().parser.parseItems("favourite").get("isfavourite"));

		WpfApiSearch favourites = new WpfApiSearch(WpfApi.AppID.ANDROID, WpfApi.SortOrder.Newest);
		// A favourites search needs the credentials, as MainActivity.search adds them for the
		// favourites tag.
		favourites.addParameter(WpfApi.Param.Tag, WpfTag.FAVOURITES_TAG);
		favourites.addCredentials(EMAIL, PASSWORD);
		assertEquals(image.id, favourites.loadResponseBlocking().parser.parseImages().get(0).id);

		// With a hash that doesn't match the id, the server answers error -2. XmlParser fills
		// errors only when the answer has any, so the map is not null here.
		image.hash = "wrong";
		WpfApiResponse bad = request(WpfApi.Method.SetImageFavourite, image).loadResponseBlocking();
		assertNotNull(bad.errors.get(-2));
	}

	@Test
	public void badCredentialsAreAnsweredMinusOneAndEndTheSession() throws Exception {
		WpfApiRequest rating = new WpfApiRequest(WpfApi.AppID.ANDROID, WpfApi.Method.GetImageRating);
		rating.addCredentials(EMAIL, "expired");
		rating.addParameter(WpfApi.Param.ID, "1");
		WpfApiResponse response = rating.loadResponseBlocking();

		// XmlParser keys each message by its code attribute.
		assertEquals("Invalid login credentials.", response.errors.get(-1));
		// With no rating element, parseItems returns null instead of an empty map.
		assertNull(response.parser.parseItems("rating"));
		// AppTestCase sets isSessionValid to true before each test, so this false comes from
		// XmlParser's handling of -1.
		assertFalse(DataCache.CACHE.isSessionValid);
	}
}
