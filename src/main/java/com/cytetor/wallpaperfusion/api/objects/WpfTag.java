package com.cytetor.wallpaperfusion.api.objects;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class WpfTag implements Parcelable, Comparable<WpfTag> {
	public static final int FEATURED_TAG = -1, FAVOURITES_TAG = -2;
	public int id;
	public String name, slug;
	
	public WpfTag(int id, String name, String slug) {
		this.id = id;
		this.name = name;
		this.slug = slug;
	}
	
	public WpfTag(String name, String slug) {
		this.id = 0;
		this.name = name;
		this.slug = slug;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the slug, since equals lets a tag with id 0 match a listed tag by its slug.
		result = prime * result + ((slug == null) ? 0 : slug.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean eq = false;
		if (o != null && o instanceof WpfTag) {
			WpfTag compTag = (WpfTag) o;
			// If either id is 0 and neither is featured or favourites, the slugs decide. For
			// example, (0, "Red", "color|red") equals (17, "Red", "color|red"). Featured and
			// favourites only ever match by id.
			if ((compTag.id == 0 || id == 0) && (id != FEATURED_TAG && compTag.id != FEATURED_TAG) && (id != FAVOURITES_TAG && compTag.id != FAVOURITES_TAG)) {
				// if one return was 0 due to passing through the site map, we need to look at the slug so both are covered
				eq = slug.equals(compTag.slug);
			} else {
				// both have real IDs so we compare those
				eq = (id == compTag.id);
			}
		}
		return eq;
	}
	
	/**
	 * @param another The other tag to compare with
	 * @return a negative value if this tag's name sorts before the other, 0 if equal or not comparable, a positive value if after
	 */
	public int compareTo(WpfTag another) {
		int val = 0;
		try {
			val = name.compareTo(another.name);
		} catch (Exception e) { }
		return val;	
	}

	// ------------ Parcelable implementation ----------------
    public int describeContents() {
            return 0;
    }
    
    public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeString(slug);
    }
    
    private WpfTag(Parcel in) {
            id = in.readInt();
            name = in.readString();
            slug = in.readString();
    }
    
    public static final Parcelable.Creator<WpfTag> CREATOR
            = new Parcelable.Creator<WpfTag>() {
        public WpfTag createFromParcel(Parcel in) {
            return new WpfTag(in);
        }
    
        public WpfTag[] newArray(int size) {
            return new WpfTag[size];
        }
    };
    
    /**
     * Gets the parent tag for this tag at the first level
     * @param tag WpfTag to get the parent from
     * @return The found parent, or the tag itself if it is a top-level tag
     */
    public static WpfTag getRootParentTag(WpfTag tag) {
    	// Splits on a literal pipe. "color|red" gives ["color", "red"]. A slug with no pipe, or
    	// only a trailing one like "color|", gives one item and is treated as top-level.
    	String[] slugItems = tag.slug.split("\\|");
    	
    	// if the array is 1, this is a top-level tag
    	if (slugItems.length != 1) {
    		String slugName = "";
    		if (slugItems.length > 0) {
    			slugName = slugItems[0];
    		}
    		
    		String slug = slugName + "|";
    		
    		// Some tags don't have properly formed names
    		if (slugName.equals("imagetype")) {
    			slugName = "Image Type";
    		} else {
    			// default to Proper Case by uppercasing the first letter
    			char[] nameArray = slugName.toCharArray();
    			nameArray[0] = Character.toUpperCase(nameArray[0]);
    			slugName = new String(nameArray);
    		}
    		// The built parent has id 0 and slug "color|", so equals against it compares slugs.
    		// "imagetype|x" gives the name "Image Type".
    		tag = new WpfTag(slugName, slug);
    	}
    	return tag;
    }
}
