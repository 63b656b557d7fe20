/*
 * Holds one wallpaper image's metadata and URLs, and implements Parcelable so it can be passed
 * between Android components. The public constructor URL-decodes the three URLs once, and the
 * Parcel path stores and restores those decoded values as they are. writeToParcel and the private
 * Parcel constructor must handle fields in the same order, or the values end up in the wrong
 * fields.
 */
package com.cytetor.wallpaperfusion.api.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class WpfImage implements Parcelable {
	public final int id;
	public int ratings;
	public final String title, desc;
	public String urlView, urlThumb, url, hash;
	public List<WpfTag> tags;
	public float ratingAll;
	
	/**
	 * The other fields are empty or zero, and tags is null.
	 */
	public WpfImage(String title, String url) {
		this(title, 0, "", "", "", url, "", 0f, 0, null);
	}
	
	public WpfImage(String title, int id, String hash, String desc, String urlView, String url, String urlThumb, float ratingAll, int ratings, List<WpfTag> tags) {
		this.title = title;
		this.id = id;
		this.hash = hash;
		this.desc = desc;
		this.ratingAll = ratingAll;
		this.ratings = ratings;
		// Turns "%2F" into "/" and "+" into a space, so "a%2Fb+c.jpg" becomes "a/b c.jpg"; the
		// empty-string fallback applies only if the charset is rejected.
		try {
			this.urlView = URLDecoder.decode(urlView, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.urlView = "";
		}
		try {
			this.url = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.url = "";
		}
		try {
			this.urlThumb = URLDecoder.decode(urlThumb, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.urlThumb = "";
		}
		this.tags = tags;
	}
	
	// ------------ Parcelable implementation ----------------
    public int describeContents() {
            return 0;
    }
    
    /**
     * This order must match the reads in the private constructor below.
     */
    public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(title);
            dest.writeString(hash);
            dest.writeString(desc);
            dest.writeString(urlView);
            dest.writeString(url);
            dest.writeString(urlThumb);
            dest.writeFloat(ratingAll);
            dest.writeInt(ratings);
            dest.writeList(tags);
    }
    
    @Override
    public String toString() {
    	// URLs and tags are left out of this text.
    	return "ID: " + id + ", Title: " + title + ", Hash: " + hash + ", Desc: " + desc + ", Rating (All): " + String.valueOf(ratingAll) + ", Votes: " + String.valueOf(ratings);
    }
    
    /**
     * The URLs are read back already decoded and are not decoded again. Tags are read into a new
     * list using WpfTag's class loader.
     */
    private WpfImage(Parcel in) {
            id = in.readInt();
            title = in.readString();
            hash = in.readString();
            desc = in.readString();
            urlView = in.readString();
            url = in.readString();
            urlThumb = in.readString();
            ratingAll = in.readFloat();
            ratings = in.readInt();
            tags = new ArrayList<WpfTag>();
            in.readList(tags, WpfTag.class.getClassLoader());
    }
    
    public static final Parcelable.Creator<WpfImage> CREATOR
            = new Parcelable.Creator<WpfImage>() {
        public WpfImage createFromParcel(Parcel in) {
            return new WpfImage(in);
        }
    
        public WpfImage[] newArray(int size) {
            return new WpfImage[size];
        }
    };
    
    /**
     * For example, the title "Sunset" with ID 42 gives "Sunset-42.jpg"; the title is used
     * unchanged.
     */
    public String getFileName() {
    	return title + "-" + id + ".jpg";
    }
}
