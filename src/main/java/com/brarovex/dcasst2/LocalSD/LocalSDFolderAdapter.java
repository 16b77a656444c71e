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

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid adapter for the local folders. Each row is tagged with its position, so the activity finds
 * it with findViewWithTag. A thumbnail missing from the cache is asked for through the listener.
 */
public class LocalSDFolderAdapter extends BaseAdapter {

	private String TAG = "LocalSDFolderAdapter";

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> fileList;

	/** Keyed by the row position as a string; it is cleared with a new list. */
	private HashMap<String, SoftReference<Bitmap>> imageCache = null;

	private UpdateLocalFolderImageListener mUpdateLocalFolderImageListener;

	public interface UpdateLocalFolderImageListener {
		void onUpdate(int position);
	}

	public LocalSDFolderAdapter(Context context, ArrayList<HashMap<String, Object>> fileList) {
		this.context = context;
		this.fileList = fileList;
		inflater = LayoutInflater.from(context);
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	public void setDataList(ArrayList<HashMap<String, Object>> fileList) {
		this.fileList = fileList;
		imageCache.clear();
		notifyDataSetChanged();
	}

	public void setUpdateLocalFolderImageListener(UpdateLocalFolderImageListener listener) {
		mUpdateLocalFolderImageListener = listener;
	}

	public void addBitmap(int position, Bitmap bitmap) {
		imageCache.put(String.valueOf(position), new SoftReference<Bitmap>(bitmap));
	}

	/** One mask serves every folder cover. */
	public int getMaskImage(String imgType, int fileCount) {
		return R.drawable.ic_folder_mask;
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
			convertView = inflater.inflate(R.layout.cell_local_folder_list, null);
		}
		convertView.setTag(position);

		ImageView ivImageH = (ImageView) convertView.findViewById(R.id.iv_folder_image_h);
		ImageView ivImageV = (ImageView) convertView.findViewById(R.id.iv_folder_image_v);
		ImageView ivMask = (ImageView) convertView.findViewById(R.id.iv_folder_mask);
		TextView tvFolderName = (TextView) convertView.findViewById(R.id.tv_folder_name);

		HashMap<String, Object> item = fileList.get(position);
		String imageType = item.get("img_type").toString();
		int fileCount = Integer.valueOf(item.get("file_count").toString());
		tvFolderName.setText(item.get("file_name").toString());
		ivMask.setImageResource(getMaskImage(imageType, fileCount));

		Bitmap bitmap = null;
		if (imageCache.containsKey(String.valueOf(position))) {
			bitmap = imageCache.get(String.valueOf(position)).get();
		}

		if (bitmap != null) {
			// Same choice as the activity: "type_h" goes in the horizontal view, all else vertical.
			if (imageType.equals("type_h")) {
				ivImageH.setImageBitmap(bitmap);
				ivImageH.setVisibility(View.VISIBLE);
				ivImageV.setVisibility(View.INVISIBLE);
			} else {
				ivImageV.setImageBitmap(bitmap);
				ivImageV.setVisibility(View.VISIBLE);
				ivImageH.setVisibility(View.INVISIBLE);
			}
		} else {
			// A recycled row must not keep another folder's cover while this one loads.
			ivImageH.setVisibility(View.INVISIBLE);
			ivImageV.setVisibility(View.INVISIBLE);
			if (mUpdateLocalFolderImageListener != null) {
				mUpdateLocalFolderImageListener.onUpdate(position);
			}
		}

		return convertView;
	}
}
