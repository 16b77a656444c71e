/*
 * Shows one folder's photos in a swipeable gallery, first as small thumbs and then as a
 * screen-sized decode of the selected photo. SingleLocalPhotoAdapter asks for images through two
 * listeners: one starts CreateBitmapTask for a missing thumb, and the other requests the original.
 * Selecting a gallery item also requests the original. Every request goes through loadOri, which
 * posts a single UI_LOAD_ORI message; when that message is handled, LoadOriTask runs for whatever
 * position is selected at that moment. mOriBitmap and mOriIndex remember the last decode so that
 * showing the same page again skips the file read, and a returned rotate or crop resets them.
 */
package com.brarovex.dcasst2.LocalSD;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.MyGallery;
import com.brarovex.dcasst2.common.PhotoView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages through the photos of one local folder ("fileList", starting at "index"). The shown photo
 * can be rotated or cropped; after a save the result is 1, so the gallery rescans.
 */
public class singlePhotoActivity extends Activity {
	static final String TAG = "singlePhotoActivity";

	MyGallery myGallery;
	SingleLocalPhotoAdapter mAdapter;
	Button btnBack, btnRotate, btnCrop;
	TextView tvTitle;

	/**
	 * This is replaced by the "fileList" extra; setGallery needs it non-empty, with "index" inside
	 * its range.
	 */
	ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();

	/** Position shown in the gallery; read by SingleLocalPhotoAdapter. */
	int currentSelectedPoi;

	final int REQUEST_ROTATE = 1;
	final int REQUEST_CROP = 2;
	final int UI_LOAD_ORI = 101;

	int window_width, window_height;
	/** The last decoded original and its position; -1 forces a new decode. */
	Bitmap mOriBitmap;
	int mOriIndex = -1;

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UI_LOAD_ORI:
				new LoadOriTask().execute(currentSelectedPoi);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_single_photo);
		// The order matters: setGallery reads the list and position set by processBundle and the
		// views found by processView.
		processBundle();
		processView();
		setGallery();
	}

	private void processBundle() {
		try {
			Intent intent = getIntent();
			fileList = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("fileList");
			currentSelectedPoi = intent.getIntExtra("index", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void processView() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnRotate = (Button) findViewById(R.id.btn_rotate);
		btnCrop = (Button) findViewById(R.id.btn_crop);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		myGallery = (MyGallery) findViewById(R.id.gl_mygallery);

		btnBack.setOnClickListener(btnClickListener);
		btnRotate.setOnClickListener(btnClickListener);
		btnCrop.setOnClickListener(btnClickListener);
	}

	private void setGallery() {
		WindowManager manager = getWindowManager();
		window_width = manager.getDefaultDisplay().getWidth();
		window_height = manager.getDefaultDisplay().getHeight();

		mAdapter = new SingleLocalPhotoAdapter(this, fileList, window_width, window_height, getStatusBarHeight());
		mAdapter.setUpdateImageListener(onImageUpdateListener);
		mAdapter.setUpdateOriListener(onOriUpdateListener);
		myGallery.setAdapter(mAdapter);
		myGallery.setSelection(currentSelectedPoi);
		myGallery.setOnItemSelectedListener(onGalleryItemSelectedListener);
		tvTitle.setText(fileList.get(currentSelectedPoi).get("file_name").toString());
	}

	public int getStatusBarHeight() {
		int result = 0;
		// getIdentifier returns 0 when the platform has no such dimen, which leaves the height at
		// 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				finish();
			} else if (id == R.id.btn_rotate) {
				startEdit(RotateActivity.class, REQUEST_ROTATE);
			} else if (id == R.id.btn_crop) {
				startEdit(CropActivity.class, REQUEST_CROP);
			}
		}
	};

	private void startEdit(Class<?> cls, int requestCode) {
		Intent intent = new Intent(this, cls);
		// Only the image path is passed; the editor reports its outcome through the result code.
		intent.putExtra("file_path", fileList.get(currentSelectedPoi).get("img_url").toString());
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult(), requestCode = " + requestCode + " ,resultCode = " + resultCode);
		// 1: the file was rewritten. Its old icon is dropped so the grids rebuild it from the file.
		if (resultCode == 1) {
			setResult(1);
			CommonData.deleteFile(fileList.get(currentSelectedPoi).get("icon_url").toString());
			// The file at this index has changed, so the remembered bitmap must not pass the cache
			// check in LoadOriTask.
			mOriIndex = -1;
			loadOri();
		}
	}

	private void loadOri() {
		// Removing any pending message first collapses bursts, such as several rows asking during
		// one layout or quick swipes, into a single decode.
		uiHandler.removeMessages(UI_LOAD_ORI);
		uiHandler.sendEmptyMessage(UI_LOAD_ORI);
	}

	private SingleLocalPhotoAdapter.UpdateImageListener onImageUpdateListener = new SingleLocalPhotoAdapter.UpdateImageListener() {
		@Override
		public void onUpdate(int postion, ImageView item_image) {
			// The thumb view is tagged with its position, which CreateBitmapTask compares as a string.
			new CreateBitmapTask(item_image, singlePhotoActivity.this, onCreateListener).executeOnExecutor(
					ThreadController.getBitmapService(),
					fileList.get(postion).get("img_url").toString(),
					fileList.get(postion).get("icon_url").toString(),
					String.valueOf(postion));
		}
	};

	private CreateBitmapTask.OnCreateListener onCreateListener = new CreateBitmapTask.OnCreateListener() {
		@Override
		public void onCreate(String filename, Bitmap bitmap) {
			// Thumbs go into the same adapter cache that LoadOriTask fills under img_url.
			mAdapter.addBitmap(filename, bitmap);
		}
	};

	private SingleLocalPhotoAdapter.UpdateOriListener onOriUpdateListener = new SingleLocalPhotoAdapter.UpdateOriListener() {
		@Override
		public void onUpdate() {
			// Runs inside getView, before the row is attached, so the load is posted.
			loadOri();
		}
	};

	private AdapterView.OnItemSelectedListener onGalleryItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// This is updated before loadOri, so the posted message decodes the new page.
			currentSelectedPoi = position;
			tvTitle.setText(fileList.get(position).get("file_name").toString());
			loadOri();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/** Decodes the original at screen size and shows it over the thumb of its row. */
	class LoadOriTask extends AsyncTask<Integer, Integer, Bitmap> {
		int index;

		@Override
		protected Bitmap doInBackground(Integer... params) {
			index = params[0];
			// For the same page, the remembered bitmap is returned without touching the file.
			if (mOriIndex == index && mOriBitmap != null) {
				return mOriBitmap;
			}
			Bitmap bitmap = null;
			try {
				bitmap = CommonData.decodeSampledBitmapFromResource(
						fileList.get(index).get("img_url").toString(), window_width, window_height);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				mOriBitmap = bitmap;
				mOriIndex = index;
				// The decoded bitmap is also handed to the adapter cache under img_url.
				mAdapter.addBitmap(fileList.get(index).get("img_url").toString(), bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// index is boxed to an Integer here, so the row must be tagged with an equal Integer
			// for the lookup to find it.
			View mView = myGallery.findViewWithTag(index);
			// A decode for a page the user has already left is not shown, though it stays
			// remembered and cached.
			if (index == currentSelectedPoi && mView != null && result != null) {
				// rotateReset refits the view to this bitmap's aspect, which a turned or cropped
				// picture changes.
				PhotoView ivShow = (PhotoView) mView.findViewById(R.id.iv_show);
				ivShow.rotateReset(result);
				// The thumb is hidden only after the full picture is in place, so the page never
				// goes blank.
				mView.findViewById(R.id.iv_thumb).setVisibility(View.INVISIBLE);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The Back key acts like the back button and finishes with whatever result an edit has
			// set.
			btnBack.performClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
