/*
 * Backs a paged photo view where each row holds a zoomable PhotoView sized to the screen and a
 * thumbnail ImageView. getView fills the thumbnail from a soft-reference cache keyed by each
 * entry's "img_url"; on a miss it decodes the small file at "icon_url" and stretches it to the
 * original image's proportions, or asks UpdateImageListener to fill it when no icon can be read.
 * The context must be the activity whose currentSelectedPoi marks the selected row, since it is
 * cast both to Activity and to singlePhotoActivity. When that row is bound, UpdateOriListener is
 * told.
 */
package com.brarovex.dcasst2.LocalSD;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.PhotoView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SingleLocalPhotoAdapter extends BaseAdapter {

	private static final String TAG = "SingleLocalPhotoAdapter";

	private Context context;

	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> fileList;
	// 取得螢幕寬
	private int screenW;

	// 取得螢幕高
	private int screenH;

	// 取得statusbar height
	private int statusbarHeiht;

	public static final int DEFAULT_CAMERA_IMAGE = R.drawable.ic_loading_pic;

	/** 圖片cache,使用softreference,供系統在記憶體不足時可將already garbage collected回收*/
	private HashMap<String, SoftReference<Bitmap>> imageCache = null;

	public SingleLocalPhotoAdapter(Context context,
			ArrayList<HashMap<String, Object>> fileList, int screenW,
			int screenH, int statusbarHeiht) {

		this.context = context;
		this.fileList = fileList;
		inflater = LayoutInflater.from(context);
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
		this.screenW = screenW;
		this.screenH = screenH;
		this.statusbarHeiht = statusbarHeiht;
	}

	// 設定螢幕寬
	public void setScreenW(int screenW) {
		this.screenW = screenW;
	}

	// 設定螢幕高
	public void setScreenH(int screenH) {
		this.screenH = screenH;
	}

	// 設定statusbar height
	public void setStatusbarHeight(int statusbarHeight) {
		this.statusbarHeiht = statusbarHeight;
	}

	/**
	 * Public so other code can seed the cache. The "" + prefix turns a null URL into the key
	 * "null" instead of failing.
	 */
	public void addBitmap(String imgurl, Bitmap image) {
		imageCache.put("" + imgurl, new SoftReference<Bitmap>(image));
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

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.cell_single_camera_gallery_item, null);

		}

		// The row and its thumbnail are both tagged with the position, so callbacks that get the
		// view can tell which entry it shows.
		convertView.setTag(position);

		PhotoView ivShow = (PhotoView) convertView.findViewById(R.id.iv_show);

		// The context is cast to Activity here and to singlePhotoActivity in isSelectedPoi, so
		// building the adapter with any other context fails on the first row.
		ivShow.setmActivity((Activity) context);

		ivShow.setScreen_W(screenW);

		// The status bar height is taken off, so the PhotoView is sized to the visible area below
		// it.
		ivShow.setScreen_H(screenH - statusbarHeiht);

		ImageView iv_thumb = (ImageView) convertView
				.findViewById(R.id.iv_thumb);

		iv_thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);

		iv_thumb.setVisibility(View.VISIBLE);
		iv_thumb.setTag(position);

		// The listener fires on every bind of the selected row, including rebinds of recycled
		// views, not just once.
		if (isSelectedPoi(position)
				&& mUpdateOriListener != null) {
			mUpdateOriListener.onUpdate();
		}

		boolean isCacheExit = checkCache(position, iv_thumb);

		if (!isCacheExit) {

			// A black background shows behind the thumbnail while it is decoded, or until the
			// listener supplies an image.
			iv_thumb.setBackgroundColor(Color.BLACK);

			decodeFromOriPhoto(position, iv_thumb);
		}

		return convertView;
	}

	private UpdateImageListener mUpdateImageListener;
	private UpdateOriListener mUpdateOriListener;

	public interface UpdateImageListener {
		public void onUpdate(int postion, ImageView item_image);
	}

	public interface UpdateOriListener {
		public void onUpdate();
	}

	public void setUpdateImageListener(UpdateImageListener updateImageListener) {
		this.mUpdateImageListener = updateImageListener;
	}

	public void setUpdateOriListener(UpdateOriListener updateOriListener) {
		this.mUpdateOriListener = updateOriListener;
	}

	/**
	 * Compares against the activity's current field each time, so the result follows the
	 * activity's selection without the adapter being told.
	 */
	private boolean isSelectedPoi(int posotion) {

		boolean isSelectedPoi = false;

		int currentPoi = ((singlePhotoActivity) context).currentSelectedPoi;

		if (currentPoi == posotion) {

			isSelectedPoi = true;

		}

		return isSelectedPoi;
	}

	/**
	 * A miss covers three cases: no cache entry, an entry whose bitmap was already reclaimed, or
	 * any exception such as a missing "img_url" key. Each of these sends getView down the decode
	 * path, which stores the bitmap again.
	 */
	private boolean checkCache(int index, ImageView ivThumb) {

		boolean cacheExists = false;

		try {

			String imgurl = fileList.get(index).get("img_url").toString();

			if (imageCache.containsKey(imgurl)) {

				Bitmap bitmap = imageCache.get(imgurl).get();

				if (bitmap != null) {

					ivThumb.setImageBitmap(bitmap);

					cacheExists = true;

				} 
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return cacheExists;
	}

	/**
	 * The bitmap is decoded from the icon file but cached under img_url, the same key checkCache
	 * looks up.
	 */
	private void decodeFromOriPhoto(int index, ImageView ivThumb) {

		Bitmap bitmap = getFromIconFile(index);

		if (bitmap != null) {
			/** 將gallery中圖片存放在cache中*/

			String imgurl = fileList.get(index).get("img_url").toString();

			addBitmap(imgurl, bitmap);
			ivThumb.setImageBitmap(bitmap);

		} else {

			if (mUpdateImageListener != null) {
				mUpdateImageListener.onUpdate(index, ivThumb);
			}

		}
	}

	/**
	 * Returns null when the icon file is absent or any step throws. The original image at img_url
	 * is only measured, never fully decoded: its bounds pick a sample factor, and the icon is
	 * resized to the original's size divided by that factor.
	 */
	private Bitmap getFromIconFile(int index) {

		Bitmap result = null;

		try {
			// 確認icon_url檔案是否存在
			String iconURL = fileList.get(index).get("icon_url").toString();

			File file = new File(iconURL);

			if (file.exists()) {

				// 取得檔案內容並顯示圖示
				String imgurl = fileList.get(index).get("img_url").toString();

				// First decode with inJustDecodeBounds=true to check
				// dimensions
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imgurl, options);

				final int heightscope = options.outHeight;
				final int weightscope = options.outWidth;

				final int reqHeight = 100;
				final int reqWeight = 100;

				// Worked example for a 4000x3000 original (width x height): height gives round(30)
				// = 30 and width gives round(40) = 40. The larger, 40, wins, so the target is 100
				// wide by 75 high. Whenever one side exceeds 100 its ratio rounds to at least 1,
				// so inSampleSize is never 0.
				int inSampleSizeHeight = Math.round((float) heightscope
						/ (float) reqHeight);
				int inSampleSizeWeight = Math.round((float) weightscope
						/ (float) reqWeight);
				int inSampleSize = inSampleSizeHeight;

				// Images no larger than 100 on both sides keep their full size.
				if (heightscope <= reqHeight && weightscope <= reqWeight) {
					inSampleSize = 1;
				} else {

					if (inSampleSizeHeight < inSampleSizeWeight) {
						inSampleSize = inSampleSizeWeight;
					} else {
						inSampleSize = inSampleSizeHeight;
					}
				}

				int usedHeight = heightscope / inSampleSize;

				int usedWeight = weightscope / inSampleSize;

				Log.e(TAG, "usedHeight = " + usedHeight + " ,usedWeight = "
						+ usedWeight);

				Bitmap bitmap = CommonData.decodeSampledBitmapFromResource(
						iconURL, 100, 100);

				// If either derived size is not positive, for example when the original's bounds
				// could not be read, the icon is returned as decoded.
				result = (usedHeight > 0 && usedWeight > 0) ? getResizedBitmap(
						bitmap, usedHeight, usedWeight) : bitmap;

			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "error " + e.getMessage());
		}

		return result;
	}

	/**
	 * Scales each axis on its own, so the aspect ratio is not kept: a 100x100 bitmap resized to
	 * height 75 and width 100 gets scales 1.0 and 0.75. Filtering is off, so the resampling is
	 * nearest-neighbour.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}

}
