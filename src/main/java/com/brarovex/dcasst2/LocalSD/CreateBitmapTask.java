/*
 * Builds an icon bitmap off the UI thread and shows it in one ImageView, but only while that view
 * is visible and still tagged for the same image. The listener receives each bitmap on the
 * background thread, before the view is updated.
 */
package com.brarovex.dcasst2.LocalSD;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

public class CreateBitmapTask extends AsyncTask<String, Void, Bitmap> {
	
	private final ImageView mImageView;
	private String mImgUrl;
	private String mIconUrl;
	private String mTag;
	private OnCreateListener mOnCreateListener;
	private final Context mContext;

	public CreateBitmapTask(ImageView imageview, Context context, OnCreateListener createlistener) {
		this.mImageView = imageview;
		this.mContext = context;
		this.mOnCreateListener = createlistener;
	}
	
	@Override
	protected Bitmap doInBackground(String... params){
		mImgUrl = params[0];
		mIconUrl = params[1];
		mTag = params[2];
		Bitmap bitmap = null;
		if(checkAction()){
			bitmap = BitmapTool.createIconFile(mContext, mImgUrl, mIconUrl);
			if(bitmap != null){
				mOnCreateListener.onCreate(mImgUrl, bitmap);
			}
		}
		else{
			Log.e("testBitmap", "create bitmap cancel");
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result){
		super.onPostExecute(result);
		if(checkAction()){
			if(result != null){
				mImageView.setImageBitmap(result);
			}
		}
	}
	
	/**
	 * Detects a view reused for another item: the tag given to execute must equal the view's
	 * current tag string.
	 */
	private boolean checkAction(){
		boolean isValid = false;
		if(mImageView.isShown() && mImageView.getTag().toString().equals(mTag)){
			isValid = true;
		}	
		return isValid;
	}
	
    public interface OnCreateListener {
        public void onCreate(String filename, Bitmap bitmap);
    }
}
