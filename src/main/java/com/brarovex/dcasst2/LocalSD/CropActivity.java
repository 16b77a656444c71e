/*
 * Screen that loads one image file, lets the user pick a region in a CropView and writes that
 * region back over the same file as PNG. The path comes from the intent extra file_path, and the
 * image is decoded at a requested 1000 by 1000 size and held in mbitmap until destroy. Saving runs
 * on a worker thread while uiHandler shows a progress dialog and sets isProcessing to block
 * leaving. The activity then finishes with result 1 for a written file or 0 otherwise.
 */
package com.brarovex.dcasst2.LocalSD;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.CropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CropActivity extends Activity{
	static final String TAG="CropActivity";
	
	Button btn_back;
	LinearLayout ll_btn_done;
	TextView tv_title;
	CropView iv_image;
	
	ProgressDialog mProgressDialog;
	
	/**
	 * True from the progress message until the save-done message; while it is set, the back button
	 * and back key do nothing.
	 */
	boolean isProcessing;
	
	int screenWidth,screenHeight;
	
	Bitmap mbitmap=null;
	ArrayList<Integer>  posxset = new ArrayList<Integer>();
    ArrayList<Integer>  posyset = new ArrayList<Integer>();
	
    String mFileName="";
    String path;
    /**
     * The crop coordinates from the view are applied to the bitmap at this decoded size, not at
     * the file's full size.
     */
    int reqWidth=1000,reqHeight=1000;
	
    final int UI_PROGRESS_SHOW=101;
    final int UI_ROTATE_SAVE_DOWN=102;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
    			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_crop);
				
		init();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        if(mbitmap != null){
        	mbitmap.recycle();
        	mbitmap = null;
        }
    }
    
	/**
	 * Order matters: the path must be read before the name and decode use it, and processView must
	 * assign iv_image before processSetImage uses it. A missing extra leaves path null, so the
	 * title stays empty.
	 */
	private void init(){
		processBundle();
		processFileName();
		processLoadImage();
		processView();
		processSetImage();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			btn_back.performClick();
			handle = true;
			break;			
		default:
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}
			
	private void leaveNoSave(){
		setResult(0);
		finish();
	}
	
	private void leaveHasSaved(){
		setResult(1);
		finish();
	}
	
	private void processBundle(){
		try{
            Bundle bundle_temp=this.getIntent().getExtras();
            path=bundle_temp.getString("file_path");
        }catch (Exception e){
            e.printStackTrace();
        }
	}
	
	private void processFileName(){
		try{
			File file = new File(path);
			mFileName = file.getName();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void processLoadImage(){
        try
        {
            mbitmap= CommonData.decodeSampledBitmapFromResource(path, reqWidth, reqHeight);
        }catch (Exception e){
            e.printStackTrace();
        }
	}
	
	private void processView(){
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(mOnBackListener);
		
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText(mFileName);
		
		iv_image=(CropView)findViewById(R.id.iv_image);
		
		ll_btn_done=(LinearLayout) findViewById(R.id.ll_btn_done);
		ll_btn_done.setOnClickListener(mOnSaveListener);
	}
	
	private void processSetImage(){
		try{
	 		iv_image.setImageBitmap(mbitmap);
        }catch (Exception e){
            e.printStackTrace();
        }
	}
	
	private void processSaveBitmap(){
		Bitmap process_bmp=getScaledBitmap();
		processFileIO(process_bmp);
	}
    /**
     * Cuts the region last stored in the CropView out of mbitmap. For example, x 100, y 50, width
     * 400 and height 300 on a 1000 by 800 bitmap give a 400 by 300 copy. Out-of-range coordinates
     * or any other exception return the whole bitmap, so the save then rewrites the uncropped
     * image.
     */
    private Bitmap getScaledBitmap(){
        Bitmap result=null;
        try{
        	
        	int coorX = iv_image.getSavedX();
			int coorY = iv_image.getSavedY();
			int width = iv_image.getSavedWidth();
			int height = iv_image.getSavedHeight();
			
 			result=Bitmap.createBitmap(mbitmap,coorX,coorY,width, height);
            
        }catch (Exception e){
            e.printStackTrace();
            result=mbitmap;
        }

        return result;
    }
	/**
	 * A null bitmap (nothing decoded) skips writing and leaves through the back button with result
	 * 0.
	 */
	private void processFileIO(Bitmap in_bmp){
		if(in_bmp!=null){
			startThread(in_bmp);
		}else{
			btn_back.performClick();
		}
	}
    private void startThread(final Bitmap in_bmp){
    	// The show message is posted before the thread starts, so it is queued ahead of the done
    	// message and the dialog cannot open after finish.
    	uiHandler.sendEmptyMessage(UI_PROGRESS_SHOW);
    	Thread thd=new Thread(){
    		public void run() {
    			super.run();
    			FileOutputStream out=null;
    			boolean saved=false;
    			try 
                {
    		        // Opening the original path truncates it, so the cropped PNG replaces the
    		        // source file. Quality 100 has no effect on lossless PNG.
    		        out= new FileOutputStream(new File(path));
    		        saved=in_bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try {
                       if(out != null){
                           out.close();
                       }
                    }catch (IOException e){
                    	e.printStackTrace();
                    	// A failed close also counts as a failed save, even when compress returned
                    	// true.
                    	saved=false;
                    }
                	// Sent in finally, so the dialog closes and the activity finishes with result
                	// 1 only if writing succeeded, otherwise 0.
                	uiHandler.sendMessage(uiHandler.obtainMessage(UI_ROTATE_SAVE_DOWN, saved?1:0, 0));
                }      			
    		};
    	};
    	thd.start();
    }
	/**
	 * The dialog is built once, non-cancelable so touches and back cannot dismiss it, and reused
	 * afterwards. Dismissing before any show throws on the null dialog, and the catch swallows
	 * that.
	 */
	private void setProgress(boolean shown) {
		try {
			if (shown) {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(CropActivity.this);
					mProgressDialog.setTitle("");
					mProgressDialog.setMessage(getString(R.string.text_loading));
					mProgressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.ic_loading));
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				} else {
					mProgressDialog.show();
				}
			} else {
					mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Created with the activity on the main thread, so dialog changes and finish happen there
     * although the result comes from the worker thread.
     */
    private Handler uiHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {  			
    			case UI_PROGRESS_SHOW:
    				isProcessing=true;
    				setProgress(true);
    				break;
    			case UI_ROTATE_SAVE_DOWN:
    				isProcessing=false;
    				setProgress(false);
    				if(msg.arg1==1){
    					leaveHasSaved();
    				}else{
    					leaveNoSave();
    				}
    				break;
    		}
    	}
	};    
	
	private View.OnClickListener mOnBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!isProcessing){
				btn_back.setEnabled(false);
				leaveNoSave();
			}
		}
	};
	/**
	 * The done button is disabled before saving so a second tap cannot start another write; both
	 * paths that follow end the activity.
	 */
	private View.OnClickListener mOnSaveListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ll_btn_done.setEnabled(false);
			processSaveBitmap();
		}
	};
}
