/*
 * Backs a grid of photo cells for one folder from a list of maps holding "img_url" and "icon_url"
 * entries. The selection flags live in an int array indexed like the list and replaced whenever
 * the list is replaced. The activity writes flags into that array, and checkSelectCount reports
 * how many are set. Thumbnails sit in a soft-reference cache keyed by img_url: getView shows a
 * cached bitmap or a loading picture, and loadIcon fills the cache either from an icon file on
 * disk or through CreateBitmapTask, whose listener adds the result.
 */
package com.brarovex.dcasst2.LocalSD;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid adapter for the photos of one local folder. The selection flags (1 = selected) are the
 * live array the activity writes into; each selection box is tagged "selectbox_" + position.
 */
public class LocalSDFileAdapter extends BaseAdapter {

	private String TAG = "LocalSDFileAdapter";

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> fileList;

	private boolean isSelectionEnable = false;
	private int[] selectionList;

	/** Keyed by "img_url"; it is cleared with a new list. */
	private HashMap<String, SoftReference<Bitmap>> imageCache = null;

	private OnSelectCountlistener mOnSelectCountlistener;

	public interface OnSelectCountlistener {
		void onCountUpdate(int count);
	}

	public LocalSDFileAdapter(Context context, ArrayList<HashMap<String, Object>> fileList) {
		this.context = context;
		this.fileList = fileList;
		// The array must stay as long as the list; a list changed in place without setDataList
		// leaves the flags misaligned or out of range.
		selectionList = new int[fileList.size()];
		inflater = LayoutInflater.from(context);
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	public void setDataList(ArrayList<HashMap<String, Object>> fileList) {
		this.fileList = fileList;
		// A new list drops every earlier selection and every cached thumbnail.
		selectionList = new int[fileList.size()];
		imageCache.clear();
		notifyDataSetChanged();
	}

	public void setOnSelectCountlistener(OnSelectCountlistener listener) {
		mOnSelectCountlistener = listener;
	}

	public void addBitmap(String imgurl, Bitmap bitmap) {
		// Soft references let the collector free bitmaps under memory pressure; checkCache then
		// sees null and the image is loaded again.
		imageCache.put(imgurl, new SoftReference<Bitmap>(bitmap));
	}

	/**
	 * Clears every flag and reports a count of 0.
	 */
	public void resetSelectdList() {
		for (int i = 0; i < selectionList.length; i++)
			selectionList[i] = 0;
		checkSelectCount();
		notifyDataSetChanged();
	}

	public void setSelectionEnable(boolean selectionEnable) {
		isSelectionEnable = selectionEnable;
		notifyDataSetChanged();
	}

	public int[] getCheckBoxArray() {
		return selectionList;
	}

	public void checkSelectCount() {
		int count = 0;
		for (int i = 0; i < selectionList.length; i++) {
			// Only the value 1 counts, the same test getView and getSelectedList use.
			if (selectionList[i] == 1)
				count++;
		}
		// Without a listener the count is computed and then dropped.
		if (mOnSelectCountlistener != null)
			mOnSelectCountlistener.onCountUpdate(count);
	}

	/**
	 * The selected entries in list order.
	 */
	public ArrayList<HashMap<String, Object>> getSelectedList() {
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < selectionList.length; i++) {
			if (selectionList[i] == 1)
				result.add(fileList.get(i));
		}
		return result;
	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocalSDViewTag tag = null;

		if (convertView == null) {
			tag = new LocalSDViewTag();
			convertView = inflater.inflate(R.layout.cell_file_list, null);
			tag.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
			tag.ivMask = (ImageView) convertView.findViewById(R.id.iv_mask);
			tag.ivFolder = (ImageView) convertView.findViewById(R.id.iv_folder);
			tag.ivSelectionBox = (ImageView) convertView.findViewById(R.id.iv_selectionbox);
			tag.tvFolderName = (TextView) convertView.findViewById(R.id.tv_folder_name);
			convertView.setTag(tag);
		} else {
			// A recycled cell keeps its holder, so every tag and visibility below is set again for
			// the new position.
			tag = (LocalSDViewTag) convertView.getTag();
		}

		tag.ivSelectionBox.setTag("selectbox_" + position);
		if (isSelectionEnable) {
			tag.ivSelectionBox.setVisibility(View.VISIBLE);
			if (selectionList[position] == 1)
				tag.ivSelectionBox.setImageResource(R.drawable.btn_selectionbox_selected);
			else
				tag.ivSelectionBox.setImageResource(R.drawable.btn_selectionbox_normal);
		} else {
			tag.ivSelectionBox.setVisibility(View.GONE);
		}
		// The cell layout also has folder parts; this grid shows only the image and the mask.
		tag.ivImage.setVisibility(View.VISIBLE);
		tag.ivMask.setVisibility(View.VISIBLE);
		tag.ivFolder.setVisibility(View.GONE);
		tag.tvFolderName.setVisibility(View.GONE);

		// This tag must match the string that loadIcon passes to the task.
		tag.ivImage.setTag("img_" + position);
		if (!checkCache(position, tag.ivImage)) {
			// The placeholder replaces a recycled cell's old picture until the load finishes.
			tag.ivImage.setImageResource(R.drawable.ic_loading_pic);
			loadIcon(position, tag.ivImage);
		}

		return convertView;
	}

	private boolean checkCache(int index, ImageView ivImage) {
		boolean result = false;
		// An entry without "img_url" throws here.
		String imgurl = fileList.get(index).get("img_url").toString();
		if (imageCache.containsKey(imgurl)) {
			Bitmap bitmap = imageCache.get(imgurl).get();
			if (bitmap != null) {
				ivImage.setImageBitmap(bitmap);
				result = true;
			}
		}
		return result;
	}

	/**
	 * An icon file already made is decoded here; otherwise CreateBitmapTask makes it on the
	 * bitmap thread and shows it if the view still holds this position. The task starts once the
	 * cell is attached, because it skips views that are not shown.
	 */
	private void loadIcon(final int index, final ImageView ivImage) {
		final String imgurl = fileList.get(index).get("img_url").toString();
		final String iconurl = fileList.get(index).get("icon_url").toString();
		try {
			if (new File(iconurl).exists()) {
				Bitmap bitmap = CommonData.decodeSampledBitmapFromResource(iconurl, 100, 100);
				if (bitmap != null) {
					// Caching under img_url lets the next getView for this entry skip the disk
					// read.
					addBitmap(imgurl, bitmap);
					ivImage.setImageBitmap(bitmap);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ivImage.post(new Runnable() {
			@Override
			public void run() {
				new CreateBitmapTask(ivImage, context, mOnCreateListener).executeOnExecutor(
						ThreadController.getBitmapService(), imgurl, iconurl, "img_" + index);
			}
		});
	}

	private CreateBitmapTask.OnCreateListener mOnCreateListener = new CreateBitmapTask.OnCreateListener() {
		@Override
		public void onCreate(String filename, Bitmap bitmap) {
			// The name the task reports becomes the cache key, so later cache hits need it to
			// equal the entry's img_url.
			addBitmap(filename, bitmap);
		}
	};

	private class LocalSDViewTag {
		ImageView ivImage;
		ImageView ivMask;
		ImageView ivFolder;
		ImageView ivSelectionBox;
		TextView tvFolderName;
	}
}
