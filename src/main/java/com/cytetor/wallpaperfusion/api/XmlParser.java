package com.cytetor.wallpaperfusion.api;

import android.util.SparseArray;

import com.cytetor.wallpaperfusion.api.cache.DataCache;
import com.cytetor.wallpaperfusion.api.objects.WpfApiResponse;
import com.cytetor.wallpaperfusion.api.objects.WpfImage;
import com.cytetor.wallpaperfusion.api.objects.WpfTag;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the API's XML answer as soon as it is made, so the response's errors are known before any
 * caller asks for its content:
 * {@code <response><errors><error code="-1">message</error></errors> ... </response>}.
 */
public class XmlParser {
	private final WpfApiResponse response;
	private Document document = null;

	public XmlParser(WpfApiResponse response, InputStream in) {
		this.response = response;
		SparseArray<String> errors = new SparseArray<String>();
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();

			NodeList errorNodes = document.getElementsByTagName("error");
			for (int i = 0; i < errorNodes.getLength(); i++) {
				Element error = (Element) errorNodes.item(i);
				errors.append(Integer.parseInt(error.getAttribute("code")), error.getTextContent());
			}
		} catch (Exception e) {
			errors.append(-99, "The server's answer could not be read.");
		}

		// The invalid-login error ends the session until the next login or logout.
		if (errors.get(-1) != null)
			DataCache.CACHE.isSessionValid = false;
		if (errors.size() > 0)
			response.errors = errors;
	}

	/**
	 * @return Whether the credentials sent were accepted
	 */
	public boolean authenticate() {
		response.isAuth = document != null && "1".equals(getText(document.getDocumentElement(), "auth"));
		return response.isAuth;
	}

	/**
	 * @param name The element whose children are wanted, such as "rating"
	 * @return The children's names and texts, or null if the answer has no such element
	 */
	public HashMap<String, String> parseItems(String name) {
		NodeList found = document == null ? null : document.getElementsByTagName(name);
		if (found == null || found.getLength() == 0)
			return null;

		HashMap<String, String> items = new HashMap<String, String>();
		NodeList children = found.item(0).getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
				items.put(child.getNodeName(), child.getTextContent());
		}
		return items;
	}

	public List<WpfImage> parseImages() {
		List<WpfImage> images = new ArrayList<WpfImage>();
		if (document == null)
			return images;

		NodeList imageNodes = document.getElementsByTagName("image");
		for (int i = 0; i < imageNodes.getLength(); i++) {
			Element image = (Element) imageNodes.item(i);

			List<WpfTag> tags = new ArrayList<WpfTag>();
			NodeList tagNodes = image.getElementsByTagName("tag");
			for (int j = 0; j < tagNodes.getLength(); j++) {
				Element tag = (Element) tagNodes.item(j);
				tags.add(new WpfTag(WpfApi.convertToInt(getText(tag, "id")), getText(tag, "name"), getText(tag, "slug")));
			}

			images.add(new WpfImage(getText(image, "title"), WpfApi.convertToInt(getText(image, "id")),
					getText(image, "hash"), getText(image, "desc"), getText(image, "urlview"), getText(image, "url"),
					getText(image, "urlthumb"), WpfApi.convertToFloat(getText(image, "ratingall")),
					WpfApi.convertToInt(getText(image, "ratings")), tags));
		}
		return images;
	}

	/** The text of the element's first child of that name, or "" when there is none. */
	private static String getText(Element element, String name) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
				return child.getTextContent();
		}
		return "";
	}
}
