/*
 * Shows one photo, named by the "file_path" extra, in a gallery and lets the user turn it in
 * 90-degree steps, then writes the result over the same file. The adapter asks for a bitmap
 * through UpdateImageListener; the position is queued and the UI handler runs a LoadImageTask that
 * decodes a reduced preview, applies any pending rotation and caches it in the adapter. The rotate
 * buttons change rotateCount and redraw at once, and getRotateBitmap folds that count into
 * rotateTotal. Done turns the full-size file by rotateTotal on a worker thread, saves it as PNG
 * and finishes with RESULT_FIRST_USER on success, RESULT_CANCELED otherwise.
 */
package com.brarovex.dcasst2.LocalSD;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.MyGallery;
import com.brarovex.dcasst2.common.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RotateActivity extends Activity {
	static final String TAG = "RotateActivity" ;
	
	/**
	 * Last part of path, shown as the title and stored as "file_name"; stays "" if the path could
	 * not be read.
	 */
	String mFileName = "";

	RelativeLayout rlConfirmButtonGroup, rlShowPhotoGroup;
	LinearLayout llBtnDone, llTitle;
	Button btnBack, btnRotateLeft, btnRotateRight ;
	MyGallery myGallery;
	RotateAdapter mAdapter;
	TextView tvTitle;
	
	boolean isBarShow =true;
	
	/**
	 * Message codes handled by uiHandler; the save thread uses UI_ROTATE_SAVE_DOWN to hand its
	 * result back to the UI thread.
	 */
	final int UI_COUNT_TO_HIDE_BAR =101 ;
	final int UI_SHOW_BAR_HIDE_LATER =102 ;
	final int UI_UPDATE_IMAGE =103 ;
	final int UI_PROGRESS_SHOW =104 ;
	final int UI_ROTATE_SAVE_DOWN = 105 ;
	
	/**
	 * Degrees requested but not yet applied to the preview; getRotateBitmap adds it to rotateTotal
	 * and resets it to 0, so two left taps before a redraw give -180 in one step.
	 */
	int rotateCount;
	/** All the degrees applied so far; the save turns the full-size photo by them. */
	int rotateTotal;

	
	/**
	 * Target size handed to the sampled decode for the preview only; the save decodes the file
	 * without it.
	 */
	final int reqWidth = 600 ;
	final int reqHeight = 600 ;
	
	
	
	String path ;
	/**
	 * isLoadingBitmap lets only one LoadImageTask run at a time; isProcessing is true from the
	 * progress message until the save result arrives, and the back button is ignored meanwhile.
	 */
	boolean isLoadingBitmap, isProcessing;
	/**
	 * Preview that is shown and rotated in place; each rotation replaces it with a new bitmap, and
	 * Done does nothing but go back while it is null.
	 */
	Bitmap mRotateBitmap ;
	
	
	/**
	 * Holds a single entry with "file_name" and "img_url"; the same list object is given to the
	 * adapter, so both read it.
	 */
	ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Queue of gallery positions waiting for a preview; the head is the one being loaded and is
	 * removed in onPostExecute.
	 */
	ArrayList<Integer> downloadThumbList = new ArrayList<Integer>();//for check 1item is uncomplete

	//listener
	
	private RotateAdapter.UpdateImageListener onImageUpdateListener = new RotateAdapter.UpdateImageListener() {
		@Override
		public void onUpdate(int position) {
			// While a load runs, the request is not queued; a position already queued is not added
			// twice.
			if (!isLoadingBitmap) {
				if (!downloadThumbList.contains(position)){
					downloadThumbList.add(position);
					// Starting the load through the handler defers it until the adapter's getView
					// has returned.
					Message msg = uiHandler.obtainMessage(UI_UPDATE_IMAGE);
					uiHandler.sendMessage(msg);//put this position to uicode, NOT MISS!
				}
			}
		}
	};
	

	private AdapterView.OnItemClickListener onGalleryClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Shows the bars and restarts the 3-second hide timer.
			showBarAndHideLater();
		}
	};
    
	//button methods
	private View.OnClickListener mOnBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// 按左上角按鈕
			if (!isProcessing){
				// Disabled so a second tap cannot call finish again.
				btnBack.setEnabled(false);
				leaveNoSave() ;
			}
		}
	};


    private View.OnClickListener confirmButtonClickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id =v.getId() ;
			if (id==R.id.btn_rotate_left){
				// Locks the same monitor as the synchronized getRotateBitmap, so a background load
				// never sees rotateCount half-updated.
				synchronized (RotateActivity.this) {
					rotateCount -= 90;
				}
				notifyChanged() ;
			}else if(id==R.id.btn_rotate_right){	
				synchronized (RotateActivity.this) {
					rotateCount += 90;
				}
				notifyChanged() ;
			}else if(id==R.id.ll_btn_done){	
				// Left disabled, because a save ends by finishing the activity.
				llBtnDone.setEnabled(false);
				processSaveBitmap();
			}
		}
	};
    
   

	/**
	 * Built during activity construction on the main thread, so handleMessage runs on the UI
	 * thread even for messages sent by the save thread.
	 */
	private Handler uiHandler =new Handler(){
        @Override
        public void handleMessage(Message msg){
            int what =msg.what ;
            switch(what){
                case UI_COUNT_TO_HIDE_BAR :
                	setBtnVisibility(false);
                    break;
                case UI_SHOW_BAR_HIDE_LATER :
                	setBtnVisibility(true);
                	// showBarAndHideLater removes any pending hide first, so each call restarts
                	// the 3000 ms countdown.
                	uiHandler.sendEmptyMessageDelayed(UI_COUNT_TO_HIDE_BAR, 3000);
                    break;
                case UI_UPDATE_IMAGE :
                	if (!isLoadingBitmap){
                		if (downloadThumbList.size()>0){
                			isLoadingBitmap =true ;
                			// Loads only the queue head; the entry is removed when the task
                			// finishes.
                			new LoadImageTask().execute(downloadThumbList.get(0));
                		}
					}
                	break ;
                case UI_PROGRESS_SHOW :
					isProcessing =true ;
                	setProgress(isProcessing) ;
                	break ;
                case UI_ROTATE_SAVE_DOWN :
                	isProcessing =false ;
                	setProgress(isProcessing) ;
                	// arg1 is 1 only when compress returned true and the stream closed without
                	// error.
                	if (msg.arg1 == 1) {
                		leaveHasSaved();
                	} else {
                		leaveNoSave();
                	}
                	break ;
            }
        }
    };
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the screen on while this activity is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) ;		
		setContentView(R.layout.activity_rotate);
		init() ;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRotateBitmap != null){
			mRotateBitmap.recycle();
			mRotateBitmap = null;
		}
	}

	//--onKeyDown------------------------------------------//
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean intercept =false ;
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK :
				intercept =true ;
				// The back key goes through the back button's listener, so the same isProcessing
				// check applies; returning true consumes the key.
				btnBack.performClick(); 
		return intercept ;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig) ;
		try{
			//--switch to oneView all change all view
			if (myGallery !=null){
				Log.v("zoom", "轉屏!! 刷新ImageView") ;
				WindowManager manager = getWindowManager();	
				// Re-reads the display size after the turn and passes it to the adapter so each
				// PhotoView is sized for the new orientation.
				int window_width = manager.getDefaultDisplay().getWidth();			
				int window_height = manager.getDefaultDisplay().getHeight();
				
				
				int statusbarHeight =getStatusBarHeight();
				((RotateAdapter) myGallery.getAdapter()).setStatusbarHeight(statusbarHeight);
				((RotateAdapter) myGallery.getAdapter()).setScreenH(window_height);
				((RotateAdapter) myGallery.getAdapter()).setScreenW(window_width);
				((RotateAdapter) myGallery.getAdapter()).notifyDataSetChanged();
				
				showBarAndHideLater() ;
			}
		}catch(Exception e){
			e.printStackTrace() ;
			Log.e(TAG, "error "+e.getMessage());
		}
	}
	
	//--leave-----------------------------------------------
	private void leaveNoSave(){
		// 離開旋轉頁
		setResult(Activity.RESULT_CANCELED);
		// RESULT_CANCELED tells the caller the file was not changed.
		finish();
	}
	
	private void leaveHasSaved(){
		// 有存檔
		// 離開旋轉頁
		setResult(Activity.RESULT_FIRST_USER);
		// RESULT_FIRST_USER tells the caller the file was rewritten.
		finish();
	}
	
	//----------------------------------------------------//
	
	private void init(){
		// Order matters: the file name needs path, the list needs both, and setGallery needs the
		// views found by processView.
		processBundle() ;
		processFileName();
		processFileList() ;	
		processView() ;
		setGallery() ;
	}
	
	private void processBundle(){
		try{
			Bundle bundle = getIntent().getExtras() ;
			// If there are no extras the exception is caught and path stays null; processFileName
			// then fails too and mFileName stays "".
			path = bundle.getString("file_path") ;
		}catch(Exception e){
			e.printStackTrace() ;
		}
	}
	
	private void processFileName() {
		try{
			File file = new File(path);
			mFileName = file.getName();
		}catch(Exception e){
			e.printStackTrace() ;
		}
	}
	
	private void processFileList(){
		fileList.clear();
		HashMap<String, Object> map = new HashMap<String, Object>() ;
		map.put("file_name", mFileName) ;
		map.put("img_url", path) ;
		fileList.add(map);
	}
	
	private void processView(){
		llTitle = (LinearLayout) findViewById(R.id.ll_title) ;
		llBtnDone = (LinearLayout) findViewById(R.id.ll_btn_done) ;
		
		rlConfirmButtonGroup =(RelativeLayout)findViewById(R.id.rl_confirm_button_group);
		rlShowPhotoGroup =(RelativeLayout)findViewById(R.id.rl_show_photo_group);
		
	    btnRotateLeft = (Button) findViewById(R.id.btn_rotate_left) ;
	    btnRotateRight = (Button) findViewById(R.id.btn_rotate_right) ;
		 
		btnBack = (Button) findViewById(R.id.btn_back) ;
		tvTitle = (TextView) findViewById(R.id.tv_title) ;
		myGallery = (MyGallery)findViewById(R.id.gl_mygallery) ;
		
		btnBack.setOnClickListener(mOnBackListener);
		
		btnRotateLeft.setOnClickListener(confirmButtonClickListener);
		btnRotateRight.setOnClickListener(confirmButtonClickListener);
		llBtnDone.setOnClickListener(confirmButtonClickListener);
		
		tvTitle.setText(mFileName);
	}
	
	
	private void setGallery(){
    	int statusbarHeight =getStatusBarHeight();
		WindowManager manager = getWindowManager();	
		int window_width = manager.getDefaultDisplay().getWidth();			
		int window_height = manager.getDefaultDisplay().getHeight();
		
		mAdapter =new RotateAdapter(this, fileList ,window_width, window_height,statusbarHeight);
		mAdapter.setUpdateImageListener(onImageUpdateListener);
		myGallery.setAdapter(mAdapter);
		myGallery.setOnItemClickListener(onGalleryClickListener);
	}
	
	public int getStatusBarHeight() { 
	      int result = 0;
	      // Looks up the platform's status bar dimension; 0 if the resource is not found.
	      int resourceId = getResources().getIdentifier(
	    		  "status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	}
	
private void showBarAndHideLater(){
		
		//--count to hide all
		uiHandler.removeMessages(UI_COUNT_TO_HIDE_BAR);
		uiHandler.sendEmptyMessage(UI_SHOW_BAR_HIDE_LATER);
	}
	

	private void setUIEnable(boolean isEnable) {
		btnRotateLeft.setEnabled(isEnable);
		btnRotateRight.setEnabled(isEnable);
		btnBack.setEnabled(isEnable);
	}
	
	/**
	 * Runs on the UI thread, decoding and rotating synchronously; index 0 because the list has one
	 * entry.
	 */
	private void notifyChanged(){
		setUIEnable(false);
		mRotateBitmap =getRotateBitmap(0);
		((RotateAdapter) myGallery.getAdapter()).notifyDataSetChanged();
		showBarAndHideLater() ;
		setUIEnable(true);
	}
	
	private void processSaveBitmap(){
		processFileIO(mRotateBitmap);
	}
	
	private void processFileIO(Bitmap bitmap) {
		// A null preview means nothing loaded, so Done acts like the back button.
		if (bitmap != null) {
			startThread();
		} else {
			btnBack.performClick();
		}
	}
	
	private void startThread() {
		// The progress dialog is requested before the thread starts, so it is queued ahead of the
		// result message.
		uiHandler.sendEmptyMessage(UI_PROGRESS_SHOW);
		Thread thread = new Thread() {
			public void run() {
				super.run();
				FileOutputStream out = null;
				boolean saved = false;
				try {
					File file = new File(path);
					// The shown bitmap is sampled down toward 600 x 600, so the photo itself is
					// turned at full size.
					Bitmap full = BitmapFactory.decodeFile(path);
					Matrix mtx = new Matrix();
					mtx.postRotate(rotateTotal);
					// A turn by an odd number of quarter turns swaps the sides, so a 4000 x 3000
					// photo with rotateTotal 90 becomes 3000 x 4000.
					full = Bitmap.createBitmap(full, 0, 0, full.getWidth(), full.getHeight(), mtx, true);
					out = new FileOutputStream(file);
					// PNG is lossless, so the quality value 100 has no effect; saved takes
					// compress's return value.
					saved = full.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						// A failed close counts as not saved even if compress succeeded.
						saved = false;
						e.printStackTrace();
					}
					// Sent from finally so the dialog is dismissed and the activity leaves on
					// every path, including a failed decode.
					uiHandler.sendMessage(uiHandler.obtainMessage(UI_ROTATE_SAVE_DOWN, saved ? 1 : 0, 0));
				}
			}
		};
		thread.start();
	}
	
	private void setBtnVisibility(boolean isvisible){
		// GONE rather than INVISIBLE, so the photo area can use the space of the hidden bars.
		int type =isvisible?View.VISIBLE:View.GONE ;
		llTitle.setVisibility(type) ;
		rlConfirmButtonGroup.setVisibility(type);
		isBarShow =isvisible ;
	}
	

	
	
	
	//set Bitmap
	class LoadImageTask extends AsyncTask<Integer, Integer, Bitmap> {		
		/**
		 * Position being loaded, kept so onPostExecute can find the matching cell.
		 */
		int index ;
		@Override
		protected Bitmap doInBackground(Integer... params) {
			index =params[0] ;
			return loadWiFiBitmapForCamera(index);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// The adapter tags each cell with its position; null when that cell is not on screen,
			// and the bitmap is then not set.
			View mView = myGallery.findViewWithTag(index) ;	
			if (mView !=null && result != null){
				PhotoView image=(PhotoView)mView.findViewById(R.id.iv_show);
				image.setImageBitmap(result);
			}
			
			if (downloadThumbList.size()>0){
				downloadThumbList.remove(0);
			}
			// Cleared after the queue head is removed, so the next UI_UPDATE_IMAGE can start a
			// load.
			isLoadingBitmap =false ;
			showBarAndHideLater();
			super.onPostExecute(result);
		}
	}
	
	
	Bitmap loadWiFiBitmapForCamera(int index){
		return getRotateBitmap(index) ;
	}
	
	/**
	 * Decodes the preview once, then applies any pending rotateCount to it. Example: rotateCount
	 * -90 and rotateTotal 0 turn a W x H preview into H x W, leaving rotateTotal -90 and
	 * rotateCount 0.
	 */
	private synchronized Bitmap getRotateBitmap(int index){
		String imgURL =fileList.get(index).get("img_url").toString() ;
        try{
	        if (fileList.size() > index) {
	        	if (mRotateBitmap ==null){
	        		mRotateBitmap = getPhotoBitmap(imgURL);					
	        	}
	        	
		        if (rotateCount !=0){
		        	int w = mRotateBitmap.getWidth();    
		            int h = mRotateBitmap.getHeight();    
		            Matrix mtx = new Matrix();    
		            mtx.postRotate(rotateCount);    
		            // rotateTotal keeps the sum of every applied turn, which the save applies to
		            // the full-size photo.
		            rotateTotal += rotateCount;
		            rotateCount = 0;
		            
		            mRotateBitmap = Bitmap.createBitmap(mRotateBitmap, 0, 0, w, h, mtx, true);
        		}
			}

        	// Caching under the URL lets the next getView show the new bitmap instead of
        	// requesting a load.
        	if (mRotateBitmap !=null){
        		((RotateAdapter)myGallery.getAdapter()).addBitmap(imgURL, mRotateBitmap) ;
        	}
    		
        }catch(Exception e){
            e.printStackTrace();
        }
        return mRotateBitmap ;//reference 
    }
	
	private Bitmap getPhotoBitmap(String path){
		Bitmap bitmap =null ;
		try {
			// Any decode failure is caught and yields null.
			bitmap = CommonData.decodeSampledBitmapFromResource(path, reqWidth, reqHeight); 
		} catch (Exception e) {
			e.printStackTrace() ;
		}
		return bitmap ;
	}
	
	/**
	 * Created on first show and reused for later shows.
	 */
	ProgressDialog mProgressDialog ;
	private void setProgress(boolean show){
		try{
			if (show){
				if(mProgressDialog==null){
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setTitle("") ;
					mProgressDialog.setMessage(getString(R.string.text_loading)) ;
					mProgressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.ic_loading));
					mProgressDialog.setCanceledOnTouchOutside(false) ;
					mProgressDialog.setCancelable(false) ;
					mProgressDialog.show() ;
				}else{
					mProgressDialog.show() ;
				}
			}else{
				mProgressDialog.dismiss();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
