package com.cytetor.wallpaperfusion.api.cache;

import com.cytetor.wallpaperfusion.api.objects.WpfImage;
import com.cytetor.wallpaperfusion.api.objects.WpfTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance. The featured, favourites and all-results tags always occupy the first
 * three places of the tag list.
 */
public enum DataCache {
	CACHE;
	
	public WpfTag rootTag = new WpfTag(0, "Root", "");
	public WpfTag featuredTag = new WpfTag(WpfTag.FEATURED_TAG, "Featured", "");
	public WpfTag favouritesTag = new WpfTag(WpfTag.FAVOURITES_TAG, "My Favorites", "");
	public WpfTag allResultsTag = new WpfTag(0, "All Tags", "");
	public boolean isSessionValid = true;
	public int INITIAL_SIZE = 3;
	private List<WpfImage> images = new ArrayList<WpfImage>();
	private List<WpfTag> tags = new ArrayList<WpfTag>();
	
	DataCache() {
		tags.add(featuredTag);
		tags.add(favouritesTag);
		tags.add(allResultsTag);
	}
	
	public List<WpfImage> getImages() {
		return images;
	}
	/**
	 * A null list is ignored. Otherwise the given list itself is stored, so later changes to it
	 * show up here.
	 */
	public synchronized void setImages(List<WpfImage> images) {
		if (images != null)
			this.images = images;
	}
	public List<WpfTag> getTags() {
		return tags;
	}
	/**
	 * The three fixed tags are re-added ahead of the new ones so they stay at positions 0 to 2. A
	 * null list leaves the current tags untouched.
	 */
	public synchronized void setTags(List<WpfTag> tags) {
		if (tags != null) {
			this.tags.clear();
			this.tags.add(featuredTag);
			this.tags.add(favouritesTag);
			this.tags.add(allResultsTag);
			this.tags.addAll(tags);
		}
	}
	/** Inserts a tag into the list at the right position
	 * @param tagToInsert The tag that should be inserted
	 * @param parentTag The tag's parent tag
	 * @return The position of the tag in the list
	 */
	public synchronized int insertTag(WpfTag tagToInsert, WpfTag parentTag) {
		int indexOfNewInsert;
		
		if (!tags.contains(tagToInsert)) {
			// if this tag doesn't exist in the list yet, we insert it
			indexOfNewInsert = tags.indexOf(parentTag);
			
			String prefix = " . . . ";
			boolean impossibleSpot = false;
			if (indexOfNewInsert < 0) {
				// the parent isn't in the list, so this is a top-level tag searched from the first place after the fixed tags
				indexOfNewInsert = INITIAL_SIZE - 1;
				
				if (parentTag.name.equalsIgnoreCase("orientation")) {
					// orientation tags aren't prefixed
					prefix = "";
				} else {
					// automatically prefix any top-level tag
					prefix = parentTag.name + "-";
				}
				impossibleSpot = true;
				parentTag = rootTag;
			}
			
			// This changes the passed tag's own name. For example, parent "Color" and tag "Red"
			// give "Color-Red".
			tagToInsert.name = prefix + tagToInsert.name;
			
			// walk from the parent through its tree until the sorted spot for this tag is found
			while (impossibleSpot || WpfTag.getRootParentTag(tags.get(indexOfNewInsert)).equals(parentTag)) {
				indexOfNewInsert++;
				
				if (indexOfNewInsert >= tags.size())
					// there's nothing left, so we insert at the end
					break;
				
				if (tagToInsert.compareTo(tags.get(indexOfNewInsert)) < 1)
					// we found the spot for our tag
					break;
			}
			tags.add(indexOfNewInsert, tagToInsert);
			return indexOfNewInsert;
		}
		// A tag that is already listed keeps its name and is not moved.
		indexOfNewInsert = tags.indexOf(tagToInsert);
		return indexOfNewInsert;
	}
}
