package com.cytetor.wallpaperfusion.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.cytetor.wallpaperfusion.R;
import com.cytetor.wallpaperfusion.api.cache.ImageBitmapCache;
import com.cytetor.wallpaperfusion.api.objects.WpfImage;
import com.cytetor.wallpaperfusion.api.tasks.DownloadImageTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The grid's adapter: each cell is a ViewSwitcher that shows a progress view until its thumbnail is
 * taken from the cache or downloaded.
 */
public class ImageAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<WpfImage> mImages = new ArrayList<WpfImage>();

	public ImageAdapter(Context context) {
		mContext = context;
	}

	/**
	 * @return The download task bound to the view, or null when none is
	 */
	public static DownloadImageTask getDownloadImageTask(ImageView imageView) {
		return (DownloadImageTask) imageView.getTag();
	}

	public void addImages(List<WpfImage> images) {
		mImages.addAll(images);
		notifyDataSetChanged();
	}

	public void clear() {
		mImages.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public WpfImage getItem(int position) {
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mImages.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewSwitcher cell = (ViewSwitcher) convertView;
		if (cell == null)
			cell = (ViewSwitcher) LayoutInflater.from(mContext).inflate(R.layout.grid_item, parent, false);

		ImageView imageView = (ImageView) cell.getChildAt(1);
		String key = getItem(position).urlThumb;
		Bitmap bitmap = ImageBitmapCache.CACHE.getBitmap(key);
		if (bitmap != null) {
			// Unbinding the view keeps a task it ran for earlier from overwriting this image.
			imageView.setTag(null);
			imageView.setImageBitmap(bitmap);
			cell.setDisplayedChild(1);
		} else if (!key.equals(cell.getTag())) {
			// The grid asks for the same cell more than once: one download a thumbnail is enough.
			DownloadImageTask task = new DownloadImageTask(null, cell, key);
			imageView.setTag(task);
			try {
				task.execute(new URL(key));
			} catch (MalformedURLException e) {
				imageView.setTag(null);
			}
		}
		cell.setTag(key);
		return cell;
	}
}
