/*
 * Stand-in for the web API, which can't be had here: a small HTTP server on 127.0.0.1 that answers
 * the app's requests from catalogue.txt beside it, keeping ratings and favourites per user in memory,
 * and serves a plain generated picture, one colour each, for every image address it hands out.
 * A Facebook token is taken as a user of its own (the sign-in service is not rebuilt).
 * Run: java stubs/apiserver/ApiServer.java [port]   (from the project's folder; 8080 by default)
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class ApiServer {
	/** The app's request encryption: AES/CBC/PKCS5Padding, IV first, in Base64, under the shared key. */
	private static final byte[] KEY = "WpfApiShared-Key".getBytes(StandardCharsets.US_ASCII);
	private static final int PAGE_SIZE = 12;
	private static final String CATALOGUE = "stubs/apiserver/catalogue.txt";

	private static class Tag {
		String id, slug, name;
	}

	private static class Image {
		int id;
		String title, desc, colour;
		boolean featured;
		List<Tag> tags = new ArrayList<>();
		List<Integer> votes = new ArrayList<>();
		String hash() {
			return Integer.toHexString((id + title).hashCode());
		}
	}

	/** The answer to a request that can't be served: the error's code and message. */
	private static class ApiError extends Exception {
		final int code;
		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final HttpServer server;
	private final String base;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<Integer, Image> images = new HashMap<>();
	private final Map<String, Map<Integer, Integer>> ratings = new ConcurrentHashMap<>();
	private final Map<String, Set<Integer>> favourites = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("API stand-in at " + api.address() + " (-Dwpf.api.address=" + api.address() + ")");
	}

	/** Starts a server with a fresh state; port 0 takes a free one. */
	public static ApiServer start(int port) throws IOException {
		return new ApiServer(port);
	}

	private ApiServer(int port) throws IOException {
		Map<String, Tag> tags = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get(CATALOGUE), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f[0].equals("user")) {
				passwords.put(f[1], f[2]);
			} else if (f[0].equals("tag")) {
				Tag tag = new Tag();
				tag.id = f[1];
				tag.slug = f[2];
				tag.name = f[3];
				tags.put(tag.id, tag);
			} else if (f[0].equals("image")) {
				Image image = new Image();
				image.id = Integer.parseInt(f[1]);
				image.title = f[2];
				image.desc = f[3];
				image.featured = f[4].equals("1");
				image.colour = f[5];
				for (String id : f[6].split(","))
					image.tags.add(tags.get(id));
				for (String vote : f[7].split(","))
					image.votes.add(Integer.parseInt(vote));
				images.put(image.id, image);
			}
		}

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/API/V1/", this::answerApi);
		server.createContext("/images/", this::answerImage);
		server.start();
	}

	/** The address the app's requests go to, for the wpf.api.address setting. */
	public String address() {
		return base + "API/V1/";
	}

	public void stop() {
		server.stop(0);
	}

	private void answerApi(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String method = exchange.getRequestURI().getPath().substring("/API/V1/".length());
		String xml;
		try {
			xml = answer(method, readParameters(body));
		} catch (ApiError e) {
			xml = "<errors><error code=\"" + e.code + "\">" + escape(e.getMessage()) + "</error></errors>";
		} catch (RuntimeException e) {
			xml = "<errors><error code=\"-99\">Server error.</error></errors>";
		}
		send(exchange, "text/xml; charset=utf-8",
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>" + xml + "</response>").getBytes(StandardCharsets.UTF_8));
	}

	/** Decrypts the Data field into its parameters: "&amp;key=value" pairs, URL-encoded. */
	private static Map<String, String> readParameters(String body) throws ApiError {
		String plain;
		try {
			byte[] in = Base64.getDecoder().decode(URLDecoder.decode(body.substring(body.indexOf("Data=") + 5), "UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(in, 0, 16));
			plain = new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new ApiError(-2, "The request could not be read.");
		}
		Map<String, String> parameters = new HashMap<>();
		for (String pair : plain.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				parameters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return parameters;
	}

	private String answer(String method, Map<String, String> p) throws ApiError {
		switch (method) {
			case "Authenticate":
				return "<auth>" + (user(p) != null ? 1 : 0) + "</auth>";
			case "GetSearchResults":
				return search(p);
			case "GetImageRating":
				return rating(loggedIn(p), image(p, false));
			case "SetImageRating": {
				String user = loggedIn(p);
				Image image = image(p, true);
				int rating = number(p.get("Rating"));
				if (rating < 1 || rating > 5)
					throw new ApiError(-2, "A rating is 1 to 5 stars.");
				ratings.computeIfAbsent(user, u -> new ConcurrentHashMap<>()).put(image.id, rating);
				return rating(user, image);
			}
			case "SetImageFavourite": {
				String user = loggedIn(p);
				Image image = image(p, true);
				Set<Integer> mine = favourites.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
				if ("1".equals(p.get("Favourite")))
					mine.add(image.id);
				else if ("0".equals(p.get("Favourite")))
					mine.remove(image.id);
				else
					throw new ApiError(-2, "Favourite is 1 or 0.");
				return "<favourite><isfavourite>" + (mine.contains(image.id) ? 1 : 0) + "</isfavourite></favourite>";
			}
			default:
				throw new ApiError(-2, "Unknown method " + method + ".");
		}
	}

	/** Text, tag (-1 featured, -2 the user's favourites, 0 or none all), newest first, less the ignored ids. */
	private String search(Map<String, String> p) throws ApiError {
		if (number(p.get("Sort")) != 0)
			throw new ApiError(-2, "Unknown sort order.");
		String tag = p.getOrDefault("Tag", "0");
		number(tag);
		Set<Integer> mine = tag.equals("-2") ? favourites.getOrDefault(loggedIn(p), Set.of()) : null;
		String text = p.getOrDefault("Search", "").toLowerCase();
		Set<Integer> ignored = new HashSet<>();
		for (String id : p.getOrDefault("Ignore", "").split(","))
			if (!id.isEmpty())
				ignored.add(number(id));

		StringBuilder xml = new StringBuilder("<images>");
		images.values().stream()
				.filter(i -> tag.equals("0") || tag.equals("-1") && i.featured || mine != null && mine.contains(i.id)
						|| i.tags.stream().anyMatch(t -> t.id.equals(tag)))
				.filter(i -> (i.title + " " + i.desc).toLowerCase().contains(text))
				.filter(i -> !ignored.contains(i.id))
				.sorted(Comparator.comparingInt((Image i) -> i.id).reversed())
				.limit(PAGE_SIZE)
				.forEach(i -> {
					xml.append("<image><id>").append(i.id).append("</id><title>").append(escape(i.title))
							.append("</title><hash>").append(i.hash()).append("</hash><desc>").append(escape(i.desc))
							.append("</desc><urlview>").append(base).append("view/").append(i.id)
							.append("</urlview><url>").append(base).append("images/").append(i.id)
							.append(".png</url><urlthumb>").append(base).append("images/").append(i.id)
							.append("-thumb.png</urlthumb><ratingall>").append(average(i)).append("</ratingall><ratings>")
							.append(votes(i).size()).append("</ratings><tags>");
					for (Tag t : i.tags)
						xml.append("<tag><id>").append(t.id).append("</id><name>").append(escape(t.name))
								.append("</name><slug>").append(escape(t.slug)).append("</slug></tag>");
					xml.append("</tags></image>");
				});
		return xml.append("</images>").toString();
	}

	private String rating(String user, Image image) {
		int mine = ratings.getOrDefault(user, Map.of()).getOrDefault(image.id, 0);
		boolean favourite = favourites.getOrDefault(user, Set.of()).contains(image.id);
		return "<rating><value>" + mine + "</value><ratingall>" + average(image) + "</ratingall><isfavourite>"
				+ (favourite ? 1 : 0) + "</isfavourite></rating>";
	}

	/** The catalogue's votes and every user's rating. */
	private List<Integer> votes(Image image) {
		List<Integer> votes = new ArrayList<>(image.votes);
		for (Map<Integer, Integer> byUser : ratings.values())
			if (byUser.containsKey(image.id))
				votes.add(byUser.get(image.id));
		return votes;
	}

	private String average(Image image) {
		double average = votes(image).stream().mapToInt(Integer::intValue).average().orElse(0);
		return String.valueOf(Math.round(average * 10) / 10.0);
	}

	/** The user the credentials name: an email with its password, or a Facebook token; null for none. */
	private String user(Map<String, String> p) {
		String token = p.get("LoginFacebook");
		if (token != null && !token.isEmpty())
			return "facebook:" + token;
		String email = p.get("LoginEmailAddress");
		String password = passwords.get(email);
		return password != null && password.equals(p.get("LoginPassword")) ? email : null;
	}

	private String loggedIn(Map<String, String> p) throws ApiError {
		String user = user(p);
		if (user == null)
			throw new ApiError(-1, "Invalid login credentials.");
		return user;
	}

	private Image image(Map<String, String> p, boolean checkHash) throws ApiError {
		Image image = images.get(number(p.get("ID")));
		if (image == null || checkHash && !image.hash().equals(p.get("Hash")))
			throw new ApiError(-2, "No such image.");
		return image;
	}

	private static int number(String value) throws ApiError {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ApiError(-2, "Not a number: " + value + ".");
		}
	}

	/** /images/ID.png: the picture, 480 x 800; /images/ID-thumb.png: its thumbnail, 160 x 160. */
	private void answerImage(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/images/".length());
		boolean thumb = name.endsWith("-thumb.png");
		Image image = null;
		try {
			image = images.get(Integer.parseInt(name.substring(0, name.indexOf(thumb ? "-thumb.png" : ".png"))));
		} catch (RuntimeException e) {
			// not an image's address
		}
		if (image == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		BufferedImage picture = new BufferedImage(thumb ? 160 : 480, thumb ? 160 : 800, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(new Color(Integer.parseInt(image.colour, 16)));
		g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		send(exchange, "image/png", png.toByteArray());
	}

	private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
