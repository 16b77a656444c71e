/*
 * Shows a grid of files passed in by the launching intent, fetches a thumbnail for each cell the
 * adapter asks for, then downloads the original of each queued entry one at a time. Originals come
 * over HTTP in PAGE_MODE_WIFISD, through WiFi_Function in PAGE_MODE_CAMERA, or through
 * PTPIPFunction in PAGE_MODE_CAMERA_G2F. Three main-thread Handlers drive the work: uiHandler
 * chains loads through UI_UPDATE_IMAGE, downloadHandler starts DownLoadTask for the head of
 * oriDownloadingList and paints per-cell progress, and vqHandler reacts to camera events that
 * cancel or switch to a push mode run by GetObjectByHandleSasmple. Flags shared between worker
 * threads and handlers, chiefly isLoadingImage and isBrowseDownloadCancel, keep one load running
 * at a time and stop the polling loops. Leaving goes through startBack and BaskTask, which clear
 * every queue and finish with RESULT_OK.
 */
package com.brarovex.dcasst2.WiFiSD;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarovex.dcasst2.Camera.SingleCameraActivity;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.SNSShare;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.ImageMediaScanner;
import com.brarovex.dcasst2.common.MessageDialog;
import com.brarovex.dcasst2.common.MessageDialog.MessageDialogListner;
import com.brarovex.dcasst2.common.ScreenObserver;
import com.brarovex.dcasst2.g2f.Event;
import com.brarovex.dcasst2.g2f.PTPIPFunction;
import com.brarovex.dcasst2.g2f.PTPIPObjectInfo;
import com.brarovex.dcasst2.thread.ThreadPoolManager;
import com.main.Wifi.PTPIP_Structure.sPTPIP_ObjectInfo;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Registered as a ScreenObserver in onCreate, so the application helper can report a screen-off
 * through updateScreenState, which then cancels all loading and leaves.
 */
public class DownloadActivity extends Activity implements ScreenObserver {
	static final String TAG = "DownloadActivity";
	
	/**
	 * Message codes for uiHandler. They live in the 2xx range, apart from the downloadHandler
	 * codes below, although each Handler only sees its own codes anyway.
	 */
	final int UI_PROGRESS_SHOW = 201;
	final int UI_PROGRESS_HIDE = 202;
	final int UI_SET_GRIDVIEW = 203;
	final int UI_UPDATE_GRIDVIEW = 204;
	final int UI_UPDATE_IMAGE = 205;
	final int UI_JUMP_TO_SHARE = 206;
	final int UI_COUNT_TO_HIDE_BAR = 207;
	final int UI_SHOW_BAR = 208;
	final int UI_NOTIFY_DATA_SET_CHANGE = 210;
	
	
	/**
	 * Codes for downloadHandler. For DL_UPDATE_PROGRESS_STATUS, arg1 is the grid position and arg2
	 * the status. For DL_UPDATE_PROGRESS, arg1 is the position and either arg2 is a percentage
	 * (HTTP) or a Bundle carries size and currentSize (camera modes).
	 */
	final int DL_DOWNLOAD_ORI_FILE = 301;
	final int DL_UPDATE_PROGRESS = 302;
	final int DL_UPDATE_PROGRESS_STATUS = 303;
	
	int OrientationMode;
	/**
	 * Push-mode codes for uiHandler: UI_UPDATE_PROGRESS with arg1 0 resets the receive bar to
	 * fileTotalNums, arg1 1 moves it to currentNum; EXCEPTION closes the push overlay.
	 */
	final int UI_UPDATE_PROGRESS = 109;
	final int EXCEPTION = 110;
	
	/**
	 * Target size passed to decodeSampledBitmapFromResource for camera thumbnails in
	 * PAGE_MODE_CAMERA.
	 */
	int reqWidth = 100;
	int reqHeight = 100;
	
	/**
	 * OrientationMode holds one of these. PORTRAIT is the grid with the screen locked upright;
	 * DEFAULT is the full-screen photo viewer with orientation left to the system.
	 */
	final int ORIENTATION_PORTRAIT = 1;
	final int ORIENTATION_DEFAULT = 2;
	
	String SNSType;
	/**
	 * SingleOrMulti comes from the SNS bundle; when absent it defaults to 0 for a one-item list
	 * and 1 otherwise. fileTotalNums and currentNum count the photos in push mode.
	 */
	int SingleOrMulti;
	String currentPageMode;
	int fileTotalNums,currentNum;
	
	Button btnBack, btnBackToMainPage, btnShare;
	RelativeLayout rl_page_main, rlPageView;
	GridView gvDownloadList;
	ImageView ivPageViewPic;
	TextView tvPageViewTitle;
	LinearLayout llPageViewGroup;
	Bitmap bpViewPhoto;
	ProgressDialog mProgressDialog;
	
	/**
	 * Narrows the return type so callers get ApplicationHelper methods directly; the cast throws
	 * ClassCastException if the application object is of another class.
	 */
	@Override
	public ApplicationHelper getApplicationContext() {
		return (ApplicationHelper) super.getApplicationContext();
	}
	
	Intent intent;

	/**
	 * Created on the first UI_SET_GRIDVIEW message, so it is null until the message posted at the
	 * end of onCreate has run.
	 */
	DownloadListAdapter downloadAdapter = null;
	/**
	 * One map per grid cell, holding keys such as file_name, file_type, folder_id, file_id and the
	 * progress and status set in onCreate; the index in this list is the cell position used
	 * everywhere else.
	 */
	ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Thumbnail queue of grid positions. Filled without duplicates by mUpdateThumbnailListener,
	 * served from index 0 by UI_UPDATE_IMAGE, and emptied whenever the grid starts scrolling.
	 */
	ArrayList<Integer> downloadList = new ArrayList<Integer>();

	/**
	 * Queue of positions whose originals still need downloading. It is replaced with whatever
	 * downloadAdapter.getDownloadIndexList returns, and the running item stays at index 0 until
	 * DownLoadTask removes it.
	 */
	ArrayList<Integer> oriDownloadingList = new ArrayList<Integer>();
	/**
	 * Positions the user cancelled. They are removed from the adapter in UI_UPDATE_GRIDVIEW only
	 * when no load is running, so indices do not shift under an active task.
	 */
	ArrayList<Integer> oriDownlloadCancelList = new ArrayList<Integer>();

	/**
	 * Maps a position string to the view tag "pic_<position>", which LoadImageTask uses to find
	 * the cell's ImageView. mDLSum is the item count handed to WiFiPTPIPStartDownload.
	 */
	HashMap<String, Object> mDownloadListTagHash = new HashMap<String, Object>();
	int mDLSum = 0;
	
	ArrayList<Integer> mThumbCheckFileList = new ArrayList<Integer>();
	HashMap<String, Object> mThumbCheckFileTagHash = new HashMap<String, Object>();
	
	/**
	 * Decode options for thumbnails read from files; the flags are set once in onCreate.
	 */
	BitmapFactory.Options options = new BitmapFactory.Options();

	WiFi_Function mWifiFunc;
	PTPIPFunction mPTPIPFunc;

	/**
	 * Path prefixes from CommonData. Originals are written under downloadPath + localSavePath +
	 * "/" and thumbnails under thumbnialPath.
	 */
	String origionalPath = CommonData.IMAGE_ORIGIONAL_PATH;
	String downloadPath = CommonData.IMAGE_DOWNLOAD_PATH;
	String thumbnialPath = CommonData.IMAGE_THUMBNAIL_PATH;
	
	/**
	 * The "Setting_Record" preferences hold the save folder under the key Local_Save_Path.
	 */
	private SharedPreferences SettingData;
	private SharedPreferences.Editor SettingDataEditor;
	String localSavePath = "";
	
	private ImageMediaScanner mImageMediaScanner;
	
    /**
     * spShareMode carries the isFromShareIntent flag that onCreate and onStart check before
     * anything else.
     */
    SharedPreferences spShareMode;
    SharedPreferences.Editor spetShareModeEditor;
    
	/**
	 * Single busy flag shared by thumbnails and originals, so at most one LoadImageTask or
	 * DownLoadTask runs. The handlers set it before starting a task and the task's onPostExecute
	 * clears it.
	 */
	boolean isLoadingImage = false;
	/**
	 * isBack asks UI_UPDATE_IMAGE to leave once the running load has finished; isPush asks it to
	 * enter push mode. isBarShow tracks the viewer's title bar and isFling the grid scroll state.
	 */
	boolean isBack,isPush;
	boolean isBarShow,isFling;
	boolean isFromSNS = false;
	/**
	 * isBrowseDownloadCancel is the global stop flag polled by every download loop and checked by
	 * the handlers before they touch cells. The ByPhone flag is only raised by the push-mode
	 * cancel dialog.
	 */
	boolean isBrowseDownloadCancel;
	boolean isBrowseDownloadCancelByPhone;
	/**
	 * Set to true while a camera partial transfer is being polled and cleared when it ends, fails
	 * or is cancelled.
	 */
	boolean isPartialDownloading;
	boolean isLoadingImageFromFile = false;
	boolean isJumpToShare;
	/**
	 * currentDownloadIndex is written only by the HTTP download. currentSize keeps the last
	 * partial size seen in PAGE_MODE_CAMERA, so a progress message is sent only when that size
	 * changes.
	 */
	int currentDownloadIndex = -1;
	long currentSize;
	
	/**
	 * Views of the push-mode overlay, which replaces rl_page_main while the camera sends photos.
	 */
	RelativeLayout rl_browsemode;
	ProgressBar pb_browsemode_progress;
	TextView tv_browsemode_text;
	Button btn_browsemode_cancel;
	
	/**
	 * mMessageDialog is the back-confirmation dialog that the download scheduler dismisses once
	 * the queue empties; mMessageDialog2 shows the push result, and the back key dismisses it.
	 */
	MessageDialog mMessageDialog,mMessageDialog2;
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "onConfigurationChanged() !!");
        try {
        	// Re-running pageSwitch with the current mode re-applies the orientation request and
        	// the viewer's visibility; in viewer mode it also restarts the three-second bar hide
        	// timer.
        	pageSwitch(OrientationMode);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "error " + e.getMessage());
		}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while this window is in front, since long transfers would otherwise
		// be cut off by the screen turning off, which checkScreenState treats as a cancel.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_download);

	    spShareMode = getSharedPreferences("spShareMode", MODE_PRIVATE);
	    spetShareModeEditor = spShareMode.edit();
	    // With the share flag set, onCreate stops before any view is bound; onStart then reads the
	    // same flag and finishes the activity.
	    boolean isFromShareIntent = spShareMode.getBoolean("isFromShareIntent", false);
	    if (isFromShareIntent) return;
		findView();
		// pageSwitch needs the views bound by findView, so the order of these two calls matters.
		pageSwitch(ORIENTATION_PORTRAIT);
		currentPageMode = getIntent().getStringExtra("currentPageMode");
		// currentPageMode is read just above because a screen-off here leads through
		// cancelToPrevious to processG2FBack, which compares that string.
		if (checkScreenState()) {
			return;
		}
		getApplicationContext().registerScreenObserver(this);

		Log.v(TAG, "onCreate()");
		
		mWifiFunc = getApplicationContext().getGlobalWiFi_Function();
		mPTPIPFunc = getApplicationContext().getGlobalPTPIPFunction();

		if (mWifiFunc != null) {
			// The values 302 and 301 passed here equal Msg_setbrowsemode and MsgForCancelTransfer,
			// the codes vqHandler switches on.
			mWifiFunc.WiFi_SetHandler(vqHandler, 1, 2, 302, 4, 5, 6, 7, 301);
		}
		
		if (mPTPIPFunc != null) {
			mPTPIPFunc.WiFiPTPIPSetEventHandler(vqHandler);
		}
		
		// These decode options apply to the decodeFileDescriptor calls in both thumbnail loaders;
		// inJustDecodeBounds false means full pixel data is returned.
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inJustDecodeBounds = false;
		
		SettingData = getSharedPreferences("Setting_Record", 0);
		SettingDataEditor = SettingData.edit();
		String tempPath = SettingData.getString(
				"Local_Save_Path",
				"");
		localSavePath = tempPath;
		// A missing or empty folder setting is stored as "DCIM" and read back. For example, on a
		// first run localSavePath becomes "DCIM", and originals go to downloadPath + "DCIM/".
		if (tempPath == null || tempPath.equals("")) {
			SettingDataEditor.putString(
				"Local_Save_Path",
					"DCIM");
			SettingDataEditor.commit();
		}
		localSavePath = SettingData.getString(
				"Local_Save_Path",
				"DCIM");
		
		mImageMediaScanner = new ImageMediaScanner(DownloadActivity.this);

		intent = getIntent();
		isFromSNS = intent.getBooleanExtra("fromSNSList", false);
		currentPageMode = intent.getStringExtra("currentPageMode");

		// Both branches read the same Download_List extra; only the SNS branch also reads the
		// SNS_INFO bundle, and it throws if that bundle is absent.
		if(isFromSNS == false) {
			dataList = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("Download_List");
			Log.d(TAG, "dataList= " + dataList);
		} else {
			dataList = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("Download_List");
			Bundle bundle = intent.getBundleExtra("SNS_INFO");
			SNSType = bundle.getString("SNSType", "");
			// Example: a one-item list with no SingleOrMulti in the bundle gets 0, a three-item
			// list gets 1.
			SingleOrMulti = bundle.getInt("SingleOrMulti", dataList.size() == 1 ? 0
							: 1);
			Log.e(TAG, "SNSType = " + SNSType);
			Log.e(TAG, "SingleOrMulti = " + SingleOrMulti);
		}
		
		// Each entry is reset to progress 0 and status 0 (waiting) in place, so the adapter starts
		// every cell in the waiting state.
		for(int i = 0; i < dataList.size(); i++) {
			HashMap<String, Object> hash = new HashMap<String, Object>();
			hash = dataList.get(i);
			hash.put("progress", 0);
			hash.put("status", 0);
			dataList.set(i, hash);
			
			Log.d(TAG, "dataList.size() = "+ dataList.size());
		}
		
		// The total is captured before any cancel can delete items from the adapter, and is later
		// passed once to WiFiPTPIPStartDownload.
		mDLSum = dataList.size();
		
		Log.e("DLTrace", "oncreate() dataList = " + dataList);
		
		// Building the adapter is deferred to the next main-loop turn through uiHandler, after
		// onCreate has finished.
		uiHandler.sendEmptyMessage(UI_SET_GRIDVIEW);

	}
	/**
	 * Binds every view used later and attaches the back and share listeners; pageSwitch and the
	 * handlers dereference these fields without null checks.
	 */
	private void findView() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button acts only in grid mode. With originals still queued, it asks for
				// confirmation first; otherwise it cancels and leaves at once.
				if (OrientationMode != ORIENTATION_DEFAULT) {
					if(oriDownloadingList.size()>0)
					{
						mMessageDialog= new MessageDialog(DownloadActivity.this);
						mMessageDialog.setTwoButton();
						mMessageDialog.setTwoButtonText(getString(R.string.btn_text_yes), getString(R.string.btn_text_no));
						mMessageDialog.setMessageText(getString(R.string.msg_cancel_just_download));
						// Yes sets isBack and the cancel flag and empties the queue before
						// startBack, so the running download loop stops and DL_DOWNLOAD_ORI_FILE
						// finds nothing more to start.
						mMessageDialog.setOnLeftButtonClickListener(new MessageDialogListner(){
							@Override
							public void onButtonClick(boolean click) {
								if(click){
									isBack = true;
									isBrowseDownloadCancel = true;
									oriDownloadingList.clear();
									startBack();
								}
							}
						});
						mMessageDialog.setOnRightButtonClickListener(new MessageDialogListner(){
									@Override
									public void onButtonClick(boolean click) {

									}
								});
						mMessageDialog.show();
					}else{
						isBack = true;
						isBrowseDownloadCancel = true;
						startBack();
					}

				}
			}
		});

		gvDownloadList = (GridView) findViewById(R.id.gv_downlaod_list);
		gvDownloadList.setOnScrollListener(onGridViewScroll);

		rlPageView = (RelativeLayout) findViewById(R.id.rl_page_view);		
		ivPageViewPic = (ImageView) findViewById(R.id.iv_page_view_pic);
		btnBackToMainPage = (Button) findViewById(R.id.btn_back_to_main);		
		llPageViewGroup = (LinearLayout) findViewById(R.id.ll_page_view_group);
		tvPageViewTitle = (TextView) findViewById(R.id.tv_page_view_title);
		btnShare = (Button) findViewById(R.id.btn_share);
		btnShare.setOnClickListener(onShareClickListener);
		
		rl_browsemode = (RelativeLayout) findViewById(R.id.rl_browsemode);
		pb_browsemode_progress = (ProgressBar)findViewById(R.id.pb_browsemode_progress);
		tv_browsemode_text = (TextView)findViewById(R.id.tv_browsemode_text);
		btn_browsemode_cancel = (Button)findViewById(R.id.btn_browsemode_cancel);
		
		rl_page_main = (RelativeLayout) findViewById(R.id.rl_page_main);
	}
	/**
	 * Switches between grid and viewer. Grid mode releases the viewer's bitmap and listeners and
	 * drops the bar and spinner messages, so a late message cannot bring the viewer back. Viewer
	 * mode shows the photo layer and schedules the bar to hide after three seconds.
	 */
	private void pageSwitch(int pageMode) {
		switch (pageMode) {
		case ORIENTATION_PORTRAIT:
			OrientationMode = ORIENTATION_PORTRAIT;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			rlPageView.setVisibility(View.GONE);
			
			// Nulling the field after recycle stops a later switch back to the grid from recycling
			// the same bitmap twice.
			if (bpViewPhoto != null) {
				bpViewPhoto.recycle();
				bpViewPhoto = null;
			}
			ivPageViewPic.setImageBitmap(null);
			ivPageViewPic.setOnClickListener(null);
			btnBackToMainPage.setOnClickListener(null);
			tvPageViewTitle.setText("");
			uiHandler.removeMessages(UI_COUNT_TO_HIDE_BAR);
			uiHandler.removeMessages(UI_SHOW_BAR);
			uiHandler.removeMessages(UI_PROGRESS_SHOW);
			uiHandler.removeMessages(UI_PROGRESS_HIDE);
			
			llPageViewGroup.setVisibility(View.INVISIBLE);
			isBarShow = false;
			// OrientationMode is already PORTRAIT here, so setProgress takes its dismiss-only
			// branch.
			setProgress(false);
			
			break;
		case ORIENTATION_DEFAULT:
			OrientationMode = ORIENTATION_DEFAULT;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
			rlPageView.setVisibility(View.VISIBLE);	
			llPageViewGroup.setVisibility(View.VISIBLE);
			
			ivPageViewPic.setOnClickListener(onPageViewPicClickListener);	
			btnBackToMainPage.setOnClickListener(onButtonBackToMainClickListener);
			uiHandler.removeMessages(UI_COUNT_TO_HIDE_BAR);
			uiHandler.removeMessages(UI_SHOW_BAR);
			// The bar first hides three seconds after entering the viewer; a tap shows it again
			// through UI_SHOW_BAR.
			uiHandler.sendEmptyMessageDelayed(UI_COUNT_TO_HIDE_BAR, 3 * 1000);
			break;
		}
	}	
	
	/**
	 * In grid mode it can only dismiss the spinner, so the loading dialog appears only over the
	 * photo viewer. The dialog is created once and reused afterwards.
	 */
	private void setProgress(boolean enable) {
		if (OrientationMode == ORIENTATION_PORTRAIT) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} else {
			if (enable) {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setTitle("");
					mProgressDialog.setMessage(getString(R.string.text_loading));
					mProgressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.ic_loading));
					mProgressDialog.show();
				} else {
					mProgressDialog.show();
				}
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}
	}
	
	boolean isAlreadyGetObjectHandles = false;
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean isConsumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK
                ) {
            // isPush stays true until browseModeChangeUI(false), so the back key is routed to push
            // mode until the overlay closes.
            if(isPush) {
            	if (mMessageDialog2!=null&&mMessageDialog2.isShowing()) {
					mMessageDialog2.dismiss();
				}else {
        			btn_browsemode_cancel.performClick();
				}
                return isConsumed;
            }				
			if (OrientationMode == ORIENTATION_PORTRAIT) {
				btnBack.performClick();
			}else if (OrientationMode == ORIENTATION_DEFAULT) {
				pageSwitch(ORIENTATION_PORTRAIT);
			}
            return isConsumed;
        }

        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart()");
		// Re-read on every start because another screen may have set the share flag while this
		// activity was stopped.
		spShareMode = getSharedPreferences("spShareMode", MODE_PRIVATE);
		spetShareModeEditor = spShareMode.edit();
	    boolean isFromShareIntent = spShareMode.getBoolean("isFromShareIntent", false);
	    // Share-intent mode tears everything down: all three handlers are emptied, every queue is
	    // cleared, the PTPIP session is left, spCurrentMode is cleared even if leaving throws, and
	    // the global WiFi function is dropped before finishing.
	    if (isFromShareIntent) {
			uiHandler.removeCallbacksAndMessages(null);
			downloadHandler.removeCallbacksAndMessages(null);
			timeoutHandler.removeCallbacksAndMessages(null);
			downloadList.clear();
			mDownloadListTagHash.clear();
			oriDownloadingList.clear();
			oriDownlloadCancelList.clear();
			mThumbCheckFileList.clear();
			mThumbCheckFileTagHash.clear();
			try {
				if (mWifiFunc!=null) {
					mWifiFunc.WiFi_PTPIP_Leave();
				}
			} catch (Exception e) {
			}finally {
				clearSPCurrentMode();
			}
			getApplicationContext().setWiFi_Function(null);
			DownloadActivity.this.finish();
		}
	    else {
			// Any stored no_3g_goto value other than -1 finishes this activity after the same
			// handler and queue cleanup, without leaving the camera session.
			SharedPreferences spMainGoto = getSharedPreferences("no_3g", MODE_PRIVATE); 
			spMainGoto.edit();      	
			int iGoto = spMainGoto.getInt("no_3g_goto", -1);
			if (iGoto!=-1) {
				uiHandler.removeCallbacksAndMessages(null);
				downloadHandler.removeCallbacksAndMessages(null);
				timeoutHandler.removeCallbacksAndMessages(null);
				downloadList.clear();
				mDownloadListTagHash.clear();
				oriDownloadingList.clear();
				oriDownlloadCancelList.clear();
				mThumbCheckFileList.clear();
				mThumbCheckFileTagHash.clear();
				DownloadActivity.this.finish();
			}else {
				// Re-enables the share button that UI_JUMP_TO_SHARE made unclickable when it
				// opened the share screen.
				if(btnShare != null && btnShare.getVisibility() == View.VISIBLE) btnShare.setClickable(true);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume()");
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause()");
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop()");
		
		// File paths collected through addScanFileName during the session are handed to the media
		// scanner each time the activity stops.
		scanImageMedia();
	}
	
	private void scanImageMedia() {
		try {
			if (mImageMediaScanner != null) {
				mImageMediaScanner.scan();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DLTrace", "Error scanImageMedia " + e.getMessage());
		}
	}
	
	/**
	 * Called after each successful original download, so that onStop can pass the new file to the
	 * media scanner; errors are logged, never thrown.
	 */
	private void addScanFileName(String fileName) {
		try {
			if (mImageMediaScanner != null) {
				mImageMediaScanner.addDownloadFileName(fileName);	
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DLTrace", "Error addScanFileName " + e.getMessage());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the back confirmation so its window does not outlive the destroyed activity.
		if(mMessageDialog!=null&&mMessageDialog.isShowing()) {
			mMessageDialog.dismiss();
		}
	}
	
	/**
	 * Runs on the thread pool. It raises the cancel flag first so any polling loop still running
	 * stops, then drops pending handler messages so no queued step restarts work, empties the
	 * queues, and finishes with RESULT_OK.
	 */
	private class BaskTask implements Runnable {

		public void run() {
			isBrowseDownloadCancel = true;
			uiHandler.removeCallbacksAndMessages(null);
			downloadHandler.removeCallbacksAndMessages(null);
			timeoutHandler.removeCallbacksAndMessages(null);
			downloadList.clear();
			mDownloadListTagHash.clear();
			oriDownloadingList.clear();
			oriDownlloadCancelList.clear();
			mThumbCheckFileList.clear();
			mThumbCheckFileTagHash.clear();
			DownloadActivity.this.setResult(RESULT_OK);
			DownloadActivity.this.finish();
		}
	}
	
	/**
	 * In G2F mode the camera session must be completed before leaving. The first call runs
	 * completeDLRunnable, which marks completion and posts UI_UPDATE_IMAGE; with isBack set that
	 * calls back here and takes the second branch to startBack. An unknown mode does nothing.
	 */
	private void processG2FBack() {
		if (currentPageMode.equals("PAGE_MODE_CAMERA_G2F") && !isG2FAlreadyDLcomplete) {
			ThreadPoolManager.getThreadPool().execute(new completeDLRunnable());
		}  else if (currentPageMode.equals("PAGE_MODE_CAMERA_G2F") && isG2FAlreadyDLcomplete){
				Log.e("DLTrace", "processG2FBack()");
			startBack();	
		} else
		if (currentPageMode.equals("PAGE_MODE_CAMERA")) {
			startBack();
		} else if (currentPageMode.equals("PAGE_MODE_WIFISD")) {
			startBack();
		}
	}
	
	boolean isG2FdownloadThreadInit = false;
	
	/**
	 * Marks completion before calling the camera, so it takes effect at most once.
	 * WiFiPTPIPComplete is sent only if WiFiPTPIPStartDownload was called; UI_UPDATE_IMAGE is
	 * posted even when the call throws, so the back or idle chain continues.
	 */
	private class completeDLRunnable implements Runnable {
		public void run() {
			try {
				isG2FAlreadyDLcomplete = true;
				if (isG2FdownloadThreadInit) {
					Log.e("DLTrace", "mPTPIPFunc.WiFiPTPIPComplete()");	
					mPTPIPFunc.WiFiPTPIPComplete();		
				} 
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				uiHandler.sendEmptyMessage(UI_UPDATE_IMAGE);
			}
		}
	}
	
	/**
	 * Returns the cell's file_name for the viewer title. A null entry, an index outside the list
	 * or a missing key gives "thumb_<index>"; for example index 3 gives "thumb_3".
	 */
	private String getFileNameInViewPhoto(int index) {
		String result;
		try {
			Log.e("DLTrace", "dataList = " + dataList);
			
			if (dataList.get(index) != null) {
				result = 
						dataList.get(index).get("file_name")
								.toString();
			} else {
				result = "thumb_" + index;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: getFileNameInViewPhoto(" + index + ") "
					+ String.valueOf(e.getClass()) + " ," + e.getMessage());
			result = "thumb_" + index;
		}
		return result;
	}
	
    private void processViewPhoto(int index) {    
    	new ViewPhotoTask().execute(index);
    }  
    
    /**
     * Decodes the downloaded original on a background thread. The result is shown only if the user
     * is still in the viewer, and it is kept in bpViewPhoto so the next switch to the grid
     * recycles it.
     */
    class ViewPhotoTask extends AsyncTask<Integer, Integer, Bitmap> {
    	int index;
    	   @Override
    	   protected Bitmap doInBackground(Integer... params) {
    	      index = params[0];   	      
    	      return getBitmapForViewPhoto(params[0]);
    	   }
    	   
    	   @Override
    	    protected void onPostExecute(Bitmap result) {   	        
   
    	    	super.onPostExecute(result);
    	    	setProgress(false);
		    	if (OrientationMode != ORIENTATION_PORTRAIT) {
			    	if (result != null) {
				        ivPageViewPic.setImageBitmap(result);
				        bpViewPhoto = result;
			    	}
		    	} 	       
    	    }
    }
    
    /**
     * Camera modes read ori_file_name, the timestamped name written during the download; WiFiSD
     * mode reads file_name. In grid mode it returns null without decoding; otherwise it decodes
     * the file sampled against an 800 by 800 request.
     */
    Bitmap getBitmapForViewPhoto(int index) {
    	Bitmap mBitmap = null;
    	String filePath;    	
    	if (currentPageMode.equals("PAGE_MODE_CAMERA_G2F")) {
    	filePath = 
    			downloadPath + localSavePath + "/" + dataList.get(index).get("ori_file_name");
    	} else if (currentPageMode.equals("PAGE_MODE_CAMERA")) {
        	filePath = 
        			downloadPath + localSavePath + "/" + dataList.get(index).get("ori_file_name");
    	} else {
        	filePath = 
        			downloadPath + localSavePath + "/" + dataList.get(index).get("file_name");
    	}
    	if (OrientationMode == ORIENTATION_PORTRAIT) {
    		return null;
    	} else {
			mBitmap =
			SingleCameraActivity.decodeSampledBitmapFromResource(
			filePath, 800, 800);   			
    	}
    	return mBitmap;
    }
	
	/**
	 * Clears isBack first so a later UI_UPDATE_IMAGE does not start a second exit, then runs
	 * BaskTask off the main thread.
	 */
	private void startBack() {
		isBack = false;
		ThreadPoolManager.getThreadPool().execute(new BaskTask());
	}
	
	/**
	 * The status is stored in the adapter even when the cell is off screen, so a cell rebound
	 * later shows it; visible cells are also repainted here. Cells are found by an Integer tag
	 * equal to their position, and the method must run on the main thread because it touches
	 * views.
	 */
	public void setProgressStatus(int index, int status) {
		
		Log.e("startG2Fdown", "setProgressStatus() : index = " + index);
		View mView = gvDownloadList.findViewWithTag(index);
		downloadAdapter.setProgressStatus(index, status);
		if (mView != null) {
			Log.d(TAG, "setProgressStatus : index = " + index + ", status = "
					+ status + "dataList.getstatus = " + dataList.get(index).get("status"));
			Button btnCancel = (Button) mView.findViewById(R.id.btn_cancel);
			Button btnRetry = (Button) mView.findViewById(R.id.btn_retry);
			Button btnViewPhoto = (Button) mView
					.findViewById(R.id.btn_view_photo);
			ProgressBar pbProgress = (ProgressBar) mView
					.findViewById(R.id.pb_download);
			TextView tvLoadingStatus = (TextView) mView
					.findViewById(R.id.tv_loading_status);
			TextView tvDownloading = (TextView) mView
					.findViewById(R.id.tv_loading);
			
			// status: 0 waiting, 1 downloading, 2 done, 3 error, 4 canceled
			if (status == 0) {
				btnCancel.setVisibility(View.VISIBLE);
				btnRetry.setVisibility(View.INVISIBLE);
				btnViewPhoto.setVisibility(View.INVISIBLE);
				pbProgress.setVisibility(View.VISIBLE);
				tvLoadingStatus.setVisibility(View.VISIBLE);
				tvDownloading.setVisibility(View.VISIBLE);
				pbProgress.setProgress(0);
				pbProgress.setSecondaryProgress(0);
				tvLoadingStatus.setText(R.string.msg_wait_for_download);

			} else if (status == 1) {
				btnCancel.setVisibility(View.INVISIBLE);
				btnRetry.setVisibility(View.INVISIBLE);
				btnViewPhoto.setVisibility(View.INVISIBLE);
				pbProgress.setVisibility(View.VISIBLE);
				tvLoadingStatus.setVisibility(View.VISIBLE);
				tvDownloading.setVisibility(View.VISIBLE);
				pbProgress.setSecondaryProgress(0);
				tvLoadingStatus.setText(R.string.msg_downloading);
			} else if (status == 3) {
				btnCancel.setVisibility(View.VISIBLE);
				btnRetry.setVisibility(View.VISIBLE);
				btnViewPhoto.setVisibility(View.INVISIBLE);
				pbProgress.setVisibility(View.VISIBLE);
				tvLoadingStatus.setVisibility(View.VISIBLE);
				tvDownloading.setVisibility(View.VISIBLE);
				pbProgress.setProgress(0);
				pbProgress.setSecondaryProgress(100);
				tvLoadingStatus.setText(R.string.msg_download_error);			

			} else if (status == 2) {
				// Done cells in SNS mode show a full bar and a success text instead of the view
				// button, because the SNS flow moves on to the share screen.
				if (isFromSNS) {
					btnCancel.setVisibility(View.INVISIBLE);
					btnRetry.setVisibility(View.INVISIBLE);
					pbProgress.setVisibility(View.VISIBLE);
					tvLoadingStatus.setVisibility(View.VISIBLE);
					tvDownloading.setVisibility(View.VISIBLE);
					pbProgress.setProgress(100);
					pbProgress.setSecondaryProgress(0);
					tvLoadingStatus.setText(R.string.msg_download_successfully);
					btnViewPhoto.setVisibility(View.INVISIBLE);
				} else {
					btnCancel.setVisibility(View.INVISIBLE);
					btnRetry.setVisibility(View.INVISIBLE);
					pbProgress.setVisibility(View.INVISIBLE);
					tvLoadingStatus.setVisibility(View.INVISIBLE);
					tvDownloading.setVisibility(View.INVISIBLE);
					btnViewPhoto.setVisibility(View.VISIBLE);
				}

			} else if (status == 4) {
				btnCancel.setVisibility(View.INVISIBLE);
				btnRetry.setVisibility(View.INVISIBLE);
				btnViewPhoto.setVisibility(View.INVISIBLE);
				pbProgress.setVisibility(View.VISIBLE);
				tvLoadingStatus.setVisibility(View.VISIBLE);
				tvDownloading.setVisibility(View.VISIBLE);
				pbProgress.setProgress(0);
				pbProgress.setSecondaryProgress(100);
				tvLoadingStatus.setText(R.string.msg_download_canceled);
				
			}
		}
	}
	/**
	 * Tries the cached file under thumbnialPath + folder_path first. Otherwise folders get the
	 * bundled folder icon and files are fetched from icon_url. The decoded bitmap goes to the
	 * adapter and is returned; it is null when reading or decoding fails.
	 */
	Bitmap loadThumbnailFromWifiSDCard(int index) {
		Bitmap mBitmap = null;
		InputStream is = null;
    	int read;

		Log.d(TAG, "loadWiFiBitmap : " + index);

		String type = dataList.get(index).get("file_type").toString();
		String folderPath = dataList.get(index).get("folder_path")
				.toString();
		String fileName = dataList.get(index).get("file_name").toString();
		String iconURL = dataList.get(index).get("icon_url").toString();

		// Example: folder_path "/DCIM/100" and file_name "a.jpg" give thumbnialPath +
		// "/DCIM/100/a.jpg".
		File file = new File(thumbnialPath + folderPath + "/" + fileName);
		if (file.exists()) {
			Log.d(TAG, fileName + "is exist!!!");
			try {
				FileInputStream mFileInputStream = new FileInputStream(thumbnialPath + folderPath + "/" + fileName);
				if (mFileInputStream != null) {
					mBitmap = BitmapFactory.decodeFileDescriptor(mFileInputStream.getFD(), null, options);
					downloadAdapter.addBitmap(index, mBitmap);
					mFileInputStream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, fileName + "is not exist!!!");
			try {
				// Only the file_type text is checked: any type containing "folder" uses the
				// drawable, every other type goes to the network.
				if (type.indexOf("folder") >= 0) {				
					is = getResources().openRawResource(R.drawable.ic_folder);
				} else {
					URL mURL = new URL(iconURL);
					URLConnection urlConnection = mURL.openConnection();
					// Both timeouts are 2000 ms, so an unreachable card fails this thumbnail
					// quickly instead of holding the single loading slot.
					urlConnection.setConnectTimeout(2000);
					urlConnection.setReadTimeout(2000);
					urlConnection.connect();
					is = new BufferedInputStream(urlConnection.getInputStream());
				}
				
				// The whole response is collected in memory and decoded from bytes; it is not
				// written to thumbnialPath here.
				BufferedInputStream bis = new BufferedInputStream(is, 8192);
				ByteArrayOutputStream out = new ByteArrayOutputStream();  
				byte[] buffer = new byte[1024];  
			
				try {
					while ((read = bis.read(buffer)) != -1) {
						out.write(buffer, 0, read);  
					}  
				} finally {
					out.close();  
					bis.close();
					is.close();
				}
				
				if (out != null) {
					byte[] data = out.toByteArray();				
					mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);					
					downloadAdapter.addBitmap(index, mBitmap);
					Log.e(TAG, "loading completed = " + iconURL);
				} else {
					Log.e(TAG, "empty = " + iconURL);
				}
			} catch (MalformedURLException e) {
				Log.e(TAG, "empty = " + iconURL);
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mBitmap;
	}

	/**
	 * PAGE_MODE_CAMERA asks the camera for a thumbnail and polls for the result;
	 * PAGE_MODE_CAMERA_G2F requests it through PTPIPFunction and reads the written file. Cached
	 * thumbnails are decoded straight from thumbnialPath. Any other mode returns null.
	 */
	Bitmap loadThumbnailFromCamera(int index) {
		Bitmap mBitmap = null;		
		if (currentPageMode.equals("PAGE_MODE_CAMERA")) {
			HashMap<String, Object> hMap = dataList.get(index);
			int folderNum = Integer
					.parseInt(hMap.get("folder_id").toString());
			int objectNumInFolder = Integer.parseInt(hMap.get("file_id").toString());
			
			// The thumbnail name comes from the folder and file numbers and is stored as
			// file_name, so the viewer title and later lookups use the same name.
			String fileName = CommonData.getThumbnailName(
					folderNum,
					objectNumInFolder);
			hMap.put("file_name",
					fileName);
			
			mWifiFunc.SetStorePath(
					downloadPath + localSavePath + "/",
					thumbnialPath);
			File file = new File(thumbnialPath
					+ fileName);
			// The polling loop runs on the worker thread. It ends on status 1 (decode the file),
			// status 2 (failure) or isTimeout, which timeoutHandler sets on the main thread after
			// timeout ms; each exit removes the pending timeout message.
			if (file.exists() == false) {
				mWifiFunc.WiFi_Playback_GetNormalThumb(
						folderNum,
						objectNumInFolder,
						fileName);
				timeoutHandler.sendEmptyMessageDelayed(0, timeout);
				while (true) {
					int status = mWifiFunc
							.WiFi_Playback_GetNormalThumb_CheckStatus();
					if (status == 1) {
						Log.e(TAG,
								"WiFi_Playback_GetObject ok");
						timeoutHandler
								.removeCallbacksAndMessages(null);
						mBitmap =
								SingleCameraActivity.decodeSampledBitmapFromResource(
								thumbnialPath
										+ fileName,
										reqWidth, reqHeight);
						Log.e("DLDebug", "GetNormalThumb ok ! mBitmap = " + mBitmap);
						if (mBitmap != null) {
							downloadAdapter.addBitmap(
									index, mBitmap);
						}
						break;
					} else if (status == 2) {
						Log.e(TAG,
								"WiFi_Playback_GetObject exception!!");
						Log.e("DLDebug", "GetNormalThumb fail ! ");
						timeoutHandler
								.removeCallbacksAndMessages(null);
						break;
					}
					if (isTimeout) {
						isTimeout = false;
						timeoutHandler
								.removeCallbacksAndMessages(null);
						Log.e(TAG,
								"WiFi_Playback_GetObject too long!!");
						break;
					}
				}
			} else {
				Log.d(TAG, fileName + "is exist!!!");
				mBitmap =
						SingleCameraActivity.decodeSampledBitmapFromResource(
								thumbnialPath
										+ fileName,
										reqWidth, reqHeight);
				Log.e("DLDebug", "file exist ! mBitmap = " + mBitmap);
				if (mBitmap != null) {
					downloadAdapter.addBitmap(
							index, mBitmap);
					}
				}
		} else if (currentPageMode.equals("PAGE_MODE_CAMERA_G2F")) {
			// G2F thumbnails always use folder number 0; any exception in this branch is logged
			// and leaves the result null.
			try {			
				// file_id must be stored as an Integer in this mode; any other type throws
				// ClassCastException, caught below.
				int g2fFileId = (Integer) dataList.get(index).get("file_id");
				
				String fileName = CommonData.getThumbnailName(
				0,
				g2fFileId);

				File file = new File(thumbnialPath
				+ fileName);
				if (file.exists()) {
					Log.d(TAG, fileName + "is exist!!!");
					try {
					FileInputStream mFileInputStream = new FileInputStream(thumbnialPath + fileName);
					if (mFileInputStream != null) {
						mBitmap = BitmapFactory.decodeFileDescriptor(mFileInputStream.getFD(), null, options);
						if (mBitmap != null) {
							downloadAdapter.addBitmap(index, mBitmap);
						}
						mFileInputStream.close();
					}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					if (!isAlreadyGetObjectHandles) {
						isAlreadyGetObjectHandles = true;
						Log.i(TAG, "WiFiPTPIPBrowseGetObjectHandles() thumb");
					} else {
						Log.e(TAG, "thumb ..already GetObjectHandles");
					}
					// The store path is the full thumbnail file name, and the file is read right
					// after WiFiPTPIPGetCurrentThumbnail returns; if it is not there,
					// FileNotFoundException leaves the bitmap null.
					mPTPIPFunc.WiFiPTPIPSetStorePath(thumbnialPath + fileName);
					mPTPIPFunc.WiFiPTPIPGetCurrentThumbnail(0, g2fFileId);
					Log.e(TAG, "WiFi_Playback_GetNormalThumb ok");
					try {
					FileInputStream mFileInputStream = new FileInputStream(thumbnialPath + fileName);
					if (mFileInputStream != null) {
						mBitmap = BitmapFactory.decodeFileDescriptor(mFileInputStream.getFD(), null, options);
						Log.i(TAG, "get thumb from API, bitmap = " + mBitmap);
						
						// file_name is updated only when decoding succeeds, so a failed fetch
						// keeps the entry's earlier name.
						if (mBitmap != null) {
							dataList.get(index).put("file_name", fileName);
							downloadAdapter.addBitmap(index, mBitmap);
						}
						mFileInputStream.close();
					}					
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "WiFi_Playback_GetNormalThumb exception!!");
			}
		}
		return mBitmap;
	}

	/**
	 * Downloads an original over HTTP into the save folder, posting status 1 first and progress at
	 * 20 percent steps. It returns true only when the stream ended without a cancel; on every
	 * failure the target file is deleted.
	 */
	boolean loadOriginalBitmapFromWifiSDCard(int index) {
		Message msg = new Message();
		msg.what = DL_UPDATE_PROGRESS_STATUS;
		msg.arg1 = index;
		msg.arg2 = 1;
		downloadHandler.sendMessage(msg);

		Log.d(TAG, "loadOriBitmap : " + index);

		String type = dataList.get(index).get("file_type").toString();
		String folderPath = dataList.get(index).get("folder_path").toString();
		String fileName = dataList.get(index).get("file_name").toString();
		String imgURL = dataList.get(index).get("img_url").toString();
		
		// mkdirs creates the whole save path if it is missing; its result is not checked, so a
		// failure shows up as an IOException when the file is opened.
		File dir = new File(downloadPath + localSavePath + "/");
		if (!dir.exists()) {
			dir.mkdirs();
			Log.d(TAG, dir.getAbsolutePath() + " is not exist!!!");
		} else {
			Log.d(TAG, dir.getAbsolutePath() + " is exist!!!");
		}

		File file = new File(downloadPath + localSavePath + "/", fileName);
		Log.d(TAG, "download path = " + downloadPath + localSavePath + "/"
				+ fileName);
		// Rejects file_name values that resolve outside the save folder, such as "../x.jpg",
		// before any connection is opened; the caller then marks the cell with status 3.
		if (!isInsideFolder(dir, file)) {
			Log.e(TAG, "invalid file name = " + fileName);
			isPartialDownloading = false;
			return false;
		}

		byte[] buffer = new byte[1024];
		
		boolean isLoadingSucceed;
		int downloadRate = 0;
		int downloadRateStep = 0;
		
		currentDownloadIndex = index;
		InputStream reader = null;
		OutputStream writer = null;
		try {
			URL mURL = new URL(imgURL);
			URLConnection urlConnection = mURL.openConnection();
			urlConnection.setConnectTimeout(2000);
			urlConnection.setReadTimeout(2000);
			urlConnection.connect();
			int totalLength = urlConnection.getContentLength();

			reader = new BufferedInputStream(
					urlConnection.getInputStream());
			// FileOutputStream truncates an existing file of the same name, so a retry starts from
			// an empty file.
			writer = new FileOutputStream(file);

			int readRate = 0;
			int read;
			// A cancel is checked after each read, before writing, so the last chunk read is
			// dropped and the result becomes false.
			while ((read = reader.read(buffer, 0, buffer.length)) >= 0) {
				if (isBrowseDownloadCancel) {
					Log.v(TAG, "wifisd download cancel !!");
					break;
				}
				writer.write(buffer, 0, read);
				readRate += read;
				// The long multiplication avoids int overflow. Example: totalLength 500000 and
				// 100000 bytes read give 20.
				downloadRate = (int) (readRate * 100L / totalLength);

				// downloadRateStep starts at 0, so the first chunk always reports. Each report
				// raises the step by 20, so a jump from 0 to 45 percent reports on two consecutive
				// chunks, at 20 and 40.
				if (downloadRate >= downloadRateStep) {
					downloadRateStep +=20;
					Message msg1 = new Message();
					msg1.what = DL_UPDATE_PROGRESS;
					msg1.arg1 = index;
					msg1.arg2 = downloadRate;
					downloadHandler.sendMessage(msg1);
				}
			}

			writer.close();
			reader.close();
			// The cancel flag is read again because the loop also ends normally on end of stream;
			// only a stream that finished without a cancel counts as success and is queued for the
			// media scan.
			if (isBrowseDownloadCancel) {
				isLoadingSucceed = false;
			} else {
				isLoadingSucceed = true;
				addScanFileName(downloadPath + localSavePath + "/"
						+ fileName);
			}
			isPartialDownloading = false;
		} catch (MalformedURLException e) {
			Log.e(TAG, "empty = " + imgURL);
			e.printStackTrace();
			isPartialDownloading = false;
			isLoadingSucceed = false;
		} catch (IOException e) {
			e.printStackTrace();
			isPartialDownloading = false;
			isLoadingSucceed = false;
		} finally {
			try {
				if (writer != null) writer.close();
			} catch (IOException e) {
			}
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
			}
		}
		// Any failure, cancelled, malformed URL or IO error, deletes the partly written file so no
		// broken image stays in the folder.
		if (isLoadingSucceed == false) {
			isPartialDownloading = false;
			file.delete();
		}
		return isLoadingSucceed;
	}
	

	
	/**
	 * Compares canonical paths, which resolve "..", with a trailing separator added to the base.
	 * Example: base "/s/DCIM" does not accept "/s/DCIM2/x.jpg", because "/s/DCIM/" is not its
	 * prefix. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Downloads an original from the camera, posting status 1 first. PAGE_MODE_CAMERA polls
	 * WiFi_Function; PAGE_MODE_CAMERA_G2F polls PTPIPFunction in 512-byte blocks. Both name the
	 * file after the camera's name plus a timestamp and record ori_file_name and file_size in the
	 * entry. It returns true only on a finished, uncancelled transfer.
	 */
	boolean loadOriginalBitmapFromCameraByPartial(int index) {
		Message msg0 = new Message();
		msg0.what = DL_UPDATE_PROGRESS_STATUS;
		msg0.arg1 = index;
		msg0.arg2 = 1;
		downloadHandler.sendMessage(msg0);

		boolean isSuccess = false;
		HashMap<String, Object> hMap = dataList.get(index);
		int folderNum = Integer.parseInt(hMap.get("folder_id").toString());
		int objectNumInFolder = Integer.parseInt(hMap.get("file_id").toString());

		if (currentPageMode.equals("PAGE_MODE_CAMERA")) {
			// Object info is polled with the same timeout scheme as thumbnails; a failure or
			// timeout only ends the wait, and the code below runs unless a cancel was raised.
			if (isBrowseDownloadCancel == false) {
				mWifiFunc.WiFi_Playback_GetObjectInfo(folderNum, objectNumInFolder);
				timeoutHandler.sendEmptyMessageDelayed(0, timeout);
				while (true) {
					int status = mWifiFunc
							.WiFi_Playback_GetObjectInfo_CheckStatus();
					if (status == 1) {
						Log.e(TAG, "WiFi_Playback_GetObjectInfo ok");
						timeoutHandler.removeCallbacksAndMessages(null);
						break;
					} else if (status == 2) {
						Log.e(TAG, "WiFi_Playback_GetObjectInfo exception!!");
						timeoutHandler.removeCallbacksAndMessages(null);
						break;
					}
					if (isTimeout) {
						Log.e(TAG, "WiFi_Playback_GetObjectInfo too long!!");
						timeoutHandler.removeCallbacksAndMessages(null);
						isTimeout = false;
						break;
					}
				}
				if (isBrowseDownloadCancel == false) {
					
					sPTPIP_ObjectInfo fileInfo = mWifiFunc.WiFi_Playback_GetFileInfo(
							folderNum, objectNumInFolder);
					String fileName;
					long fileSize;
					
					// Example: a camera name "IMG_0001.JPG" becomes "IMG_0001" + timestamp +
					// ".jpg", so repeated downloads of one photo do not overwrite each other.
					String tempFileName = fileInfo.filename;
					String tempFileName2 = tempFileName.substring(0, tempFileName.lastIndexOf("."));
					fileName = tempFileName2 + CommonData.getCurrentTimeStamp() + ".jpg";
					fileSize = fileInfo.ObjectCompressSize;
					hMap.put("file_size", fileSize);
					hMap.put("ori_file_name", fileName);
					Log.e(TAG,
											"fileInfo.ObjectCompressSize = "
													+ fileSize);
					
					// size is in KB; progress messages carry it with currentSize, and
					// downloadHandler divides the two to get a percentage.
					float size = fileSize / 1024f;
					
					mWifiFunc.SetStorePath(downloadPath + localSavePath + "/",
							thumbnialPath);
					File dir = new File(downloadPath + localSavePath + "/");
					if (!dir.exists()) {
						dir.mkdirs();
					}

					Log.e(TAG, "partial download ");
					
					int status;
					boolean isAlreadyCanceled = false;
					// The transfer timeout is set before the partial request and reset to 0x00
					// after the polling loop, on every exit of this branch.
					mWifiFunc.WiFi_SetTimeout(0x7530);
					mWifiFunc.WiFi_Playback_GetObjectPartial(folderNum,
					objectNumInFolder, fileName, 128);
					// The loop runs until status 1 or 2. A cancel seen earlier triggers
					// WiFi_Playback_CancelPartialDownload once, and the loop keeps polling so the
					// camera can report the end of the transfer.
					while (true) {
						status = mWifiFunc
								.WiFi_Playback_GetObject_CheckStatus();
						isPartialDownloading = true;
						// Status 1 still counts as failure if a cancel arrived during the
						// transfer: the file is deleted and the item gets status 3.
						if (status == 1) {
							Log.e(TAG,
											"WiFi_Playback_GetObject_CheckStatus status == 1, isBrowseDownloadCancel = "
													+ isBrowseDownloadCancel);
							if (isBrowseDownloadCancel) {
								Log.e(TAG,
										"mWifiFunc.WiFi_Playback_GetObject_CheckStatus() = "
												+ status + " ,but actually is cancel by camera");
								isPartialDownloading = false;
								isSuccess = false;
											File file = new File(downloadPath
													+ localSavePath + "/"
													+ fileName);
											if (file.exists()) {
												file.delete();
											}
									} else {
										Log.e(TAG,
											"mWifiFunc.WiFi_Playback_GetObject_CheckStatus() = "
										+ status);
										isPartialDownloading = false;
										isSuccess = true;
										addScanFileName(downloadPath + localSavePath + "/"
												+ fileName);
									}
							break;
						} else if (status == 2) {
							Log.e(TAG,
								"mWifiFunc.WiFi_Playback_GetObject_CheckStatus() = "
										+ status);
							isPartialDownloading = false;
							isSuccess = false;
							File file = new File(downloadPath
									+ localSavePath + "/"
											+ fileName);
									if (file.exists()) {
										file.delete();
									}										
									break;
								}
								// isAlreadyCanceled stops the cancel request from being sent on
								// every poll.
								if (isAlreadyCanceled == false) {
									if(isBrowseDownloadCancel == true) {
										isAlreadyCanceled = true;
										Log.e(TAG, "WiFi_Playback_CancelPartialDownload");
										mWifiFunc.WiFi_Playback_CancelPartialDownload();
									}
								}

							long tempSize = mWifiFunc
									.WiFi_Playback_GetPartialProcessDataSize();
							// Progress is posted only when the processed size changes, which keeps
							// the poll loop from flooding downloadHandler.
							if (currentSize != tempSize) {
								
								currentSize = tempSize;
								Bundle bundle = new Bundle();										                    								
								bundle.putFloat("size", size);
								bundle.putFloat("currentSize", currentSize);
								Log.e(TAG,
											"currentSize = " + currentSize
													+ " , size = " + size);
								Message msg = new Message();
								msg.what = DL_UPDATE_PROGRESS;	
								msg.arg1 = index;
								msg.setData(bundle);
								downloadHandler.sendMessage(msg);								
							}								
						}
						// After a cancelled transfer the whole camera transfer is cancelled as
						// well and the partial file removed.
						if (isBrowseDownloadCancel) {
							Log.e(TAG, "新API WiFi_CancelTransfer cancel once for all from camera");
							mWifiFunc.WiFi_CancelTransfer();
							isSuccess = false;
							File file = new File(downloadPath
									+ localSavePath + "/"
									+ fileName);
							if (file.exists()) {
								file.delete();
							}
						}										
						mWifiFunc.WiFi_SetTimeout(0x00);							
				}
			}
		} else if (currentPageMode.equals("PAGE_MODE_CAMERA_G2F")) {
			// Any exception in the G2F branch leaves isSuccess false, so the cell ends in status
			// 3.
			try {
				if (!isAlreadyGetObjectHandles) {
					isAlreadyGetObjectHandles = true;
					Log.i(TAG, "WiFiPTPIPBrowseGetObjectHandles() ori");
				}
				// The download session is opened once per activity with the full item count;
				// completeDLRunnable calls WiFiPTPIPComplete only after this flag is set.
				if (isG2FdownloadThreadInit == false) {
					isG2FdownloadThreadInit = true;
					mPTPIPFunc.WiFiPTPIPStartDownload(mDLSum);
				}
				
				// file_id indexes the object; the folder number parsed above is not used in this
				// branch.
				PTPIPObjectInfo objInfo = mPTPIPFunc.WiFiPTPIPBrowseGetObjectInfo(objectNumInFolder);
				
				String tempFileName = objInfo.fileName;			
				String tempFileName2 = tempFileName.substring(0, tempFileName.lastIndexOf("."));
				String fileName = tempFileName2 + CommonData.getCurrentTimeStamp() + ".jpg";
				hMap.put("ori_file_name", fileName);
				long file_size = objInfo.objectCompressedSize;
				hMap.put("file_size", file_size);
				
				float size = file_size / 1024f;
				
				mPTPIPFunc.WiFiPTPIPSetStorePath(downloadPath + localSavePath + "/" + fileName);
				File dir = new File(downloadPath + localSavePath + "/");
				if (!dir.exists()) {
					dir.mkdirs();
					Log.d(TAG, dir.getAbsolutePath() + " is not exist!!!");
				} else {
					Log.d(TAG, dir.getAbsolutePath() + " is exist!!!");
				}
				
				boolean isLoadFinish = true;
                // Progress is counted in 512-byte blocks. Example: 1048576 bytes give fileSize
                // 2048 and size 1024 KB. If the size is under 512 bytes, fileSize is 0, the loop
                // does not run and the file counts as finished.
                int fileSize = objInfo.objectCompressedSize / 512;
                int currentSize = 0;
                int tempSize = 0;
                
                while (currentSize < fileSize) {
                	if(isBrowseDownloadCancel == false) {
                		currentSize = mPTPIPFunc.WiFiPTPIPBrowseGetPartial()/512;
                		if (tempSize != currentSize) {
                			tempSize = currentSize;
            				Log.e("DLTrace",
            						"loadOriginalBitmapFromCameraByPartial(),downloading:"
            								+ tempSize + "/" + fileSize);
                			Log.d("PTP", "downloading:"+tempSize+"/"+fileSize);
                			
                			// Two 512-byte blocks are 1 KB, so halving the block count gives KB in
                			// the same unit as size. Example: 1024 of 2048 blocks gives 512 KB,
                			// which downloadHandler shows as 50 percent.
                			float tempSize2 = tempSize/2f;
        					Bundle bundle = new Bundle();
        					bundle.putFloat("size", size);
        					bundle.putFloat("currentSize", tempSize2);
        					Log.d(TAG,
        							"currentSize = " + currentSize
        									+ " , size = " + size);
        					Message msg = new Message();
        					msg.what = DL_UPDATE_PROGRESS;	
        					msg.arg1 = index;
        					msg.setData(bundle);
        					downloadHandler.sendMessage(msg);
                		}					
                        // A cancel from either side stops the queue: the global flag is raised,
                        // the camera is told to cancel and then polled once more, and the partial
                        // file is deleted.
                        boolean isCameraCancel = mPTPIPFunc.WiFiPTPIPCheckForCancel();
                        if (isCameraCancel || isBrowseDownloadCancel) {
                			Log.e("DLTrace",
                					"loadOriginalBitmapFromCameraByPartial(), mPTPIPFunc.WiFiPTPIPCheckForCancel() = "
                							+ isCameraCancel
                							+ " ,isDownloadCancel = "
                							+ isBrowseDownloadCancel);
                			isLoadFinish = false;
                			isBrowseDownloadCancel = true;
                			mPTPIPFunc.WiFiPTPIPCancel();					                    		
                			mPTPIPFunc.WiFiPTPIPCheckForCancel();
                			isPartialDownloading = false;
                			File file = new File(downloadPath
            						+ localSavePath + "/"
            						+ fileName);
							if (file.exists()) {
								file.delete();
							}
                    		break;
                    	}
          
                	} else {
            			// The global cancel was already set before this poll, so the same cancel
            			// and cleanup run without reading further data.
            			isLoadFinish = false;
            			Log.e("DLTrace", "loadOriginalBitmapFromCameraByPartial(), isDownloadCancel = ture");
            			mPTPIPFunc.WiFiPTPIPCancel();
            			mPTPIPFunc.WiFiPTPIPCheckForCancel();
            			File file = new File(downloadPath
        						+ localSavePath + "/"
        						+ fileName);
						if (file.exists()) {
							file.delete();
						}
            			break;
                	}                	
                }
                
                // isLoadFinish drops to false only on a cancel path, so a completed loop marks
                // success and queues the file for the media scan.
                if (isLoadFinish) {					
					isSuccess = true;
					addScanFileName(downloadPath + localSavePath + "/" + fileName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}
	
	/**
	 * Receives camera events on the main thread. The cancel event leaves at once. The
	 * transaction-cancel event leaves now if idle, or after the running load finishes. A push
	 * request switches to push mode now if idle, or cancels the running load first.
	 */
	private final Handler vqHandler = new Handler() {
		public void handleMessage(Message msg) {	
			super.handleMessage(msg);	
			switch (msg.what) {
			
			// Leaves without waiting for the running load; BaskTask's cancel flag stops any
			// polling loop.
			case MsgForCancelTransfer:
			{
				isBrowseDownloadCancel = true;
				Log.e(TAG, "event: MsgForCancelTransfer");
				startBack();
			}
				break;		
			// If a load is running, isBack makes UI_UPDATE_IMAGE call processG2FBack once that
			// task's onPostExecute posts it.
			case Event.CANCEL_TRANSACTION:
				Log.e(TAG, "receive Event.CANCEL_TRANSACOTIN");
				isBack = true;
				isBrowseDownloadCancel = true;
				if (!isLoadingImage) {
					startBack();
				}
				break;
	        // With a load running, cancelling it leads its onPostExecute to post UI_UPDATE_IMAGE,
	        // which sees isPush and resends this message, now idle, so cameraPushPhotos runs.
	        case Msg_setbrowsemode:
			case Event.REQUEST_OBJECT_TRANSFER:
				Log.e(TAG, "Msg_setbrowsemode");
				isPush = true;
				if (isLoadingImage == true) {
					Log.d(TAG, "MsgForCancelTransfer : DSC cancel transfer");
					isBrowseDownloadCancel = true;
				} else {
					cameraPushPhotos();
				}
				break;		
			}
		}

	};
	
	/**
	 * The same values are passed to WiFi_SetHandler in onCreate; vqHandler is a separate Handler,
	 * so matching DL_ codes cause no clash.
	 */
	final int MsgForCancelTransfer = 301;
	final int Msg_setbrowsemode = 302;
	
	/**
	 * Main-thread dispatcher for the grid, the viewer and push mode. UI_UPDATE_IMAGE is the
	 * scheduler that picks the next piece of work after each load finishes.
	 */
	private final Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UI_PROGRESS_SHOW:
				setProgress(true);
				break;
			case UI_PROGRESS_HIDE:
				setProgress(false);
				break;
			// A mode other than the two camera modes builds a WiFiSD adapter. The download queue
			// is taken from the adapter, so which cells start queued is decided there.
			case UI_SET_GRIDVIEW:
				
				Log.i(TAG,"dataList= " + dataList);
				
				if (currentPageMode.equals("PAGE_MODE_CAMERA_G2F")) {
					downloadAdapter = new DownloadListAdapter(DownloadActivity.this, dataList, "PAGE_MODE_CAMERA_G2F", isFromSNS);
				} else if (currentPageMode.equals("PAGE_MODE_CAMERA")) {
					downloadAdapter = new DownloadListAdapter(DownloadActivity.this, dataList, "PAGE_MODE_CAMERA", isFromSNS);	
				} else {
					downloadAdapter = new DownloadListAdapter(DownloadActivity.this, dataList, "PAGE_MODE_WIFISD", isFromSNS);
				}
				

				downloadAdapter.setLocalSavePath(localSavePath);
				downloadAdapter.setUpdateThumbnailListener(mUpdateThumbnailListener);
				downloadAdapter.setDLButtonClickListener(mDLButtonClickListener);
				oriDownloadingList = downloadAdapter.getDownloadIndexList();
				gvDownloadList.setAdapter(downloadAdapter);
				break;
			// Runs only when nothing is loading. It removes cancelled cells, takes a fresh queue
			// from the adapter and schedules the next original after 500 ms.
			case UI_UPDATE_GRIDVIEW:
				if(!isBrowseDownloadCancel){
				Log.e(TAG, "UI_UPDATE_GRIDVIEW!!!!!!!!!!!!!!!!!!!!!!!!!!");
				// Deleting from the highest index down keeps earlier indices valid. Example:
				// cancelled {2, 5} deletes 5 first, then 2, so the second delete still hits the
				// intended item.
				Collections.sort(oriDownlloadCancelList);
				for (int i = oriDownlloadCancelList.size() - 1; i >= 0; i--) {
					int tempIndex = oriDownlloadCancelList.get(i);
					downloadAdapter.deleteItem(tempIndex);
				}
				oriDownloadingList = downloadAdapter.getDownloadIndexList();
				oriDownlloadCancelList.clear();
				downloadAdapter.notifyDataSetChanged();
				downloadHandler.sendEmptyMessageDelayed(DL_DOWNLOAD_ORI_FILE, 500);
				}
				break;
			// Priority order: a pending exit, then a pending push request, then the next
			// thumbnail, then pending cancels, then the next original once the thumbnail queue is
			// empty. Each branch checks isLoadingImage, so this can be posted freely without
			// starting a second load.
			case UI_UPDATE_IMAGE:
				if (isBack!=false && !isLoadingImage) {
					processG2FBack();
				} else if (isPush!=false && !isLoadingImage) {
					vqHandler.sendEmptyMessage(Msg_setbrowsemode);
				} else {
					if (isBrowseDownloadCancel == false && !isLoadingImage
							&& downloadList.size() > 0) {
						isLoadingImage = true;	
						Log.e(TAG, "LoadImageTask().execute !");
						new LoadImageTask().executeOnExecutor(
								ThreadPoolManager.getThreadPool(),
								downloadList.get(0));		
					} else {
						// Cancels are applied only when the thumbnail queue is empty and nothing
						// is loading, so deleteItem never shifts positions a running task is
						// using.
						if (isBrowseDownloadCancel == false && !isLoadingImage
								&& oriDownlloadCancelList.size() > 0) {
							uiHandler.sendEmptyMessageDelayed(
									UI_UPDATE_GRIDVIEW, 100);
						} else if (!isLoadingImage && downloadList.size() == 0) {
							downloadHandler.sendEmptyMessageDelayed(
									DL_DOWNLOAD_ORI_FILE, 100);
						}
					}
				}
				break;	
			// Push result posted by GetObjectByHandleSasmple: arg1 is the final status or count
			// and obj the cancel flag. A cancel just closes the overlay; 1 shows the received
			// count; 2 shows a network error and closes the overlay when the dialog goes away.
			case 32:
				int successState = msg.arg1;
				// obj is a boxed Boolean, so toString gives "true" or "false".
				boolean isCancel = Boolean.parseBoolean(msg.obj.toString());
				Log.i(TAG, "successState= "+successState+" ,isCancel= "+isCancel);
				if (isCancel) {
					browseModeChangeUI(false);
				}else {
					if (successState==1) {
						browseModeChangeUI(false);
						mMessageDialog2= new MessageDialog(DownloadActivity.this);
						mMessageDialog2.setMessageText(currentNum+getString(R.string.msg_photo_download_success));
						mMessageDialog2.setButtonText(getString(R.string.btn_text_confirm));
						mMessageDialog2.setOnButtonClickListener(new MessageDialogListner(){
							@Override
							public void onButtonClick(boolean click) {
							}
						});
						mMessageDialog2.show();
					}else if (successState==2) {
						mMessageDialog2 = new MessageDialog(DownloadActivity.this);
						mMessageDialog2
								.setMessageText(getString(R.string.msg_network_error_download_stop));
						mMessageDialog2.setButtonText(getString(R.string.btn_text_confirm));
						mMessageDialog2.setOnButtonClickListener(new MessageDialogListner() {
							@Override
							public void onButtonClick(boolean click) {
								if (click) {
									browseModeChangeUI(false);
								}
							}
						});
						// The dismiss listener also closes the overlay when the dialog is closed
						// by the back key rather than its button.
						mMessageDialog2.setOnDismissListener(new OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								browseModeChangeUI(false);
							}
						});
						mMessageDialog2.show();
					}
				}		
				break;	
			case EXCEPTION:
				browseModeChangeUI(false);
				break;				
			// arg1 0 resets the bar to fileTotalNums and rebinds the cancel button; arg1 1 moves
			// the bar to currentNum. Example: 2 of 5 shows "(2/5)".
			case UI_UPDATE_PROGRESS:
				int state = msg.arg1;
				Log.i(TAG, "UI_UPDATE_PROGRESS: state= "+state);
				if (state==0) {
					pb_browsemode_progress.setProgress(0);
					pb_browsemode_progress.setMax(fileTotalNums);	
					tv_browsemode_text.setText(getResources().getString(R.string.msg_receiving_photos)+"("+currentNum+"/"+fileTotalNums+")");
					btn_browsemode_cancel.setOnClickListener(onBrowseCancelListener);
				}else if (state==1) {
					pb_browsemode_progress.setProgress(currentNum);
					tv_browsemode_text.setText(getResources().getString(R.string.msg_receiving_photos)+"("+currentNum+"/"+fileTotalNums+")");
				}
				break;
			// Hiding does not depend on the mode; pageSwitch removes pending hide messages when
			// leaving the viewer.
			case UI_COUNT_TO_HIDE_BAR:
				Log.v(TAG, "UI_COUNT_TO_HIDE_BAR");
				llPageViewGroup.setVisibility(View.INVISIBLE);
				isBarShow = false;
				break;
			// Showing is limited to the viewer, and each show schedules its own hide after 3000
			// ms.
			case UI_SHOW_BAR:
				Log.v(TAG, "UI_SHOW_BAR");
				if (isBarShow == false && OrientationMode == ORIENTATION_DEFAULT) {
					llPageViewGroup.setVisibility(View.VISIBLE);
					isBarShow = true;
					uiHandler.sendEmptyMessageDelayed(UI_COUNT_TO_HIDE_BAR, 3000);
				}
				break;
			// Ignored after a cancel. It opens the share screen only if the adapter reports at
			// least one downloaded file, after returning to the grid so the viewer's bitmap is
			// released.
			case UI_JUMP_TO_SHARE:
				if (!isBrowseDownloadCancel) {
					isJumpToShare = true;
					Log.v(TAG, "UI_JUMP_TO_SHARE !!");
					ArrayList<Uri> patharray = new ArrayList<Uri>();													
	                patharray = downloadAdapter.getDownloadSuccessList();
					if (patharray !=null && patharray.size() > 0) {
						pageSwitch(ORIENTATION_PORTRAIT);
						Intent intent = new Intent();
						intent.setClass(DownloadActivity.this,SNSShare.class);
						Bundle bundle = new Bundle();
						bundle.putString("SNSType", SNSType);
						bundle.putParcelableArrayList("patharray", patharray);
						bundle.putInt("SingleOrMulti", SingleOrMulti);
						intent.putExtras(bundle);
						startActivity(intent);
	        			// The share button stays visible but unclickable until onStart re-enables
	        			// it when this activity comes back.
	        			btnShare.setVisibility(View.VISIBLE);
	        			btnShare.setClickable(false);
					}
				}
				break;	
			case UI_NOTIFY_DATA_SET_CHANGE:
				downloadAdapter.notifyDataSetChanged();
				Log.e("startG2Fdown", "downloadAdapter.notifyDataSetChanged()");
				break;
			}
		}

	};
	
	/**
	 * Loads one thumbnail in the background by mode and puts it into its cell if the cell is still
	 * tagged in mDownloadListTagHash; then it frees the loading slot and schedules the next step.
	 */
	class LoadImageTask extends AsyncTask<Integer, Integer, Bitmap> {
		int index;

		@Override
		protected void onPreExecute() {
			if(!isLoadingImage){
				isLoadingImage = true;
			}
			super.onPreExecute();
		}

		/**
		 * Both camera modes use loadThumbnailFromCamera; every other mode goes through the HTTP
		 * loader.
		 */
		@Override
		protected Bitmap doInBackground(Integer... params) {
			index = params[0];
			if (currentPageMode.equals("PAGE_MODE_CAMERA")
					|| currentPageMode.equals("PAGE_MODE_CAMERA_G2F")) {
				return (loadThumbnailFromCamera(index));
			} else {
				return (loadThumbnailFromWifiSDCard(index));
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			ImageView mView = (ImageView) gvDownloadList
					.findViewWithTag(mDownloadListTagHash.get(String.valueOf(index)));
			if (mView != null && result != null) {
				mView.setImageBitmap(result);
			}
			if (downloadList.size() > 0) {
				// Integer.valueOf makes this remove(Object), removing the position value;
				// remove(int) would remove by list index instead.
				downloadList.remove(Integer.valueOf(index));
				mDownloadListTagHash.remove(String.valueOf(index));
			}		
			isLoadingImage = false;
			// The 100 ms delay lets the main loop handle pending input before UI_UPDATE_IMAGE
			// picks the next item.
			uiHandler.sendEmptyMessageDelayed(UI_UPDATE_IMAGE, 100);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Second-resolution stamp with a leading underscore; push-mode names also include the loop
	 * index, so two files received in the same second still get different names.
	 */
	private String getCurrentTimeStamp() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String result = "_" + sdf.format(date);
		return result;
	}
	
	/**
	 * Group separators and at most two decimals. Example: 1234.567 is shown as "1,234.57".
	 */
	private final DecimalFormat mDecimalFormat = new DecimalFormat("###,###,###.##");
	
	/**
	 * Main-thread side of the original downloads: it paints per-cell status and progress from
	 * worker messages and starts the next DownLoadTask. Every cell update is skipped once
	 * isBrowseDownloadCancel is set.
	 */
	private final Handler downloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg2 is the status code described in setProgressStatus; workers post 1 when they
			// start, and DownLoadTask posts 2 or 3 when it ends.
			case DL_UPDATE_PROGRESS_STATUS:
				if (!isBrowseDownloadCancel) {
					setProgressStatus(msg.arg1, msg.arg2);
				}
				break;
			// The cancel button is hidden once bytes flow, because a running transfer is stopped
			// only through the global cancel flag.
			case DL_UPDATE_PROGRESS:
				if (!isBrowseDownloadCancel) {
					if (currentPageMode.equals("PAGE_MODE_CAMERA")
							|| currentPageMode.equals("PAGE_MODE_CAMERA_G2F")) {
						Bundle bundle = msg.getData();
						float size = bundle.getFloat("size");
						float currentSize = bundle.getFloat("currentSize");						
					
						// Both values are in KB. Example: size 2048 and currentSize 1024 give 50
						// percent and the label "1MB/2MB". The clamp keeps values over 100 from
						// overfilling the bar.
						int percentage = (int) (currentSize/size*100f);
						if (percentage > 100) {
							percentage = 100;
						}
						
						View mView = gvDownloadList.findViewWithTag(msg.arg1);
						if (mView != null) {	
							Button btnCancel = (Button) mView.findViewById(R.id.btn_cancel);
							btnCancel.setVisibility(View.INVISIBLE);
							
							TextView tvDownloading = (TextView) mView.findViewById(R.id.tv_loading);
							tvDownloading.setText(mDecimalFormat
									.format(currentSize / 1024f)
									+ "MB/"
									+ mDecimalFormat.format(size / 1024f)
									+ "MB");
							ProgressBar pbProgress = (ProgressBar) mView
									.findViewById(R.id.pb_download);					
							pbProgress.setProgress(percentage);
						}
						Log.d("lplplpff", "upgrade progerss: currentSize= "+currentSize+" ,percentage= "+percentage);
						downloadAdapter.setProgress(msg.arg1, percentage);
					} else {
						// file_size is taken as bytes and shown in MB, with the current amount
						// derived from the percentage. Example: 3145728 bytes at 40 percent gives
						// "1.2MB/3MB".
						float size = Float.parseFloat(
								dataList.get(msg.arg1).get("file_size")
										.toString()) / (1024f * 1024f);
						float currentSize = size * msg.arg2 / 100f;
						View mView = gvDownloadList.findViewWithTag(msg.arg1);
						if (mView != null) {
							Button btnCancel = (Button) mView.findViewById(R.id.btn_cancel);
							btnCancel.setVisibility(View.INVISIBLE);
								
							TextView tvDownloading = (TextView) mView
									.findViewById(R.id.tv_loading);
							tvDownloading.setText(mDecimalFormat
									.format(currentSize)
									+ "MB/"
									+ mDecimalFormat.format(size) + "MB");
							ProgressBar pbProgress = (ProgressBar) mView
									.findViewById(R.id.pb_download);
							pbProgress.setProgress(msg.arg2);
						}
						downloadAdapter.setProgress(msg.arg1, msg.arg2);
					}
				}
				break;
			// Starts the next original if the loading slot is free. With nothing to start, G2F
			// mode completes the camera session once the queue is empty or cancelled; SNS mode
			// moves on to sharing once; otherwise an open back confirmation is dismissed.
			case DL_DOWNLOAD_ORI_FILE:
				if (!isBrowseDownloadCancel && !isLoadingImage
						&& oriDownloadingList.size() > 0) {
					isLoadingImage = true;
					new DownLoadTask().executeOnExecutor(
							ThreadPoolManager.getThreadPool(),
							oriDownloadingList.get(0));
				} else {
					// isG2FAlreadyDLcomplete, set first inside completeDLRunnable, keeps the
					// completion from being sent again on later idle passes.
					if (currentPageMode.equals("PAGE_MODE_CAMERA_G2F")
							&& !isG2FAlreadyDLcomplete && !isLoadingImage && !isBrowseDownloadCancel && oriDownloadingList.size() == 0) {
						ThreadPoolManager.getThreadPool().execute(new completeDLRunnable());
					} else if (currentPageMode.equals("PAGE_MODE_CAMERA_G2F")
							&& !isG2FAlreadyDLcomplete && !isLoadingImage && isBrowseDownloadCancel){
						oriDownloadingList.clear();
						ThreadPoolManager.getThreadPool().execute(new completeDLRunnable());
					} else {
						// isJumpToShare stops repeated idle passes from opening the share screen
						// more than once.
						if (oriDownloadingList.size() == 0 && isFromSNS) {
							if (mMessageDialog != null
									&& mMessageDialog.isShowing()) {
								mMessageDialog.dismiss();
							}
							if (!isJumpToShare) {
								isJumpToShare = true;
								uiHandler.sendEmptyMessage(UI_JUMP_TO_SHARE);
							}
						} else if (oriDownloadingList.size() == 0
								&& mMessageDialog != null
								&& mMessageDialog.isShowing()) {
							mMessageDialog.dismiss();
						}
					}
				}
				break;
			}
		}

	};

	/**
	 * Downloads one original in the background by mode. onPostExecute posts status 2 or 3, removes
	 * the queue head, which is the item that was running, and hands control back to
	 * UI_UPDATE_IMAGE.
	 */
	class DownLoadTask extends AsyncTask<Integer, Integer, Boolean> {
		int index = -1;
		
		@Override
		protected void onPreExecute() {
			if(!isLoadingImage){
				isLoadingImage = true;
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			index = params[0];		
			if (currentPageMode.equals("PAGE_MODE_CAMERA")
					|| currentPageMode.equals("PAGE_MODE_CAMERA_G2F")) {
				return loadOriginalBitmapFromCameraByPartial(params[0]);
			} else {
				return (loadOriginalBitmapFromWifiSDCard(params[0]));
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The slot is freed before UI_UPDATE_IMAGE runs, so the scheduler can start the next
			// thumbnail or original.
			isLoadingImage = false;
			Message msg = new Message();
			if (result) {
				msg.what = DL_UPDATE_PROGRESS_STATUS;
				msg.arg1 = index;
				msg.arg2 = 2;
				downloadHandler.sendMessageDelayed(msg, 100);
			} else {
				msg.what = DL_UPDATE_PROGRESS_STATUS;
				msg.arg1 = index;
				msg.arg2 = 3;
				downloadHandler.sendMessageDelayed(msg, 100);
			}
			
			// The head is removed, not the index, because DL_DOWNLOAD_ORI_FILE started the task
			// with the item at position 0.
			if (oriDownloadingList.size() > 0) {
				oriDownloadingList.remove(0);					
			}
			// Thumbnails requested in the meantime are served before the next original, since
			// UI_UPDATE_IMAGE checks downloadList first.
			uiHandler.sendEmptyMessage(UI_UPDATE_IMAGE);
			super.onPostExecute(result);
		}
	}

	/**
	 * Drops pending thumbnail requests once the user starts scrolling, since those cells may have
	 * left the screen. When scrolling stops, the adapter is refreshed so the visible cells are
	 * rebound.
	 */
	private final OnScrollListener onGridViewScroll = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// isFling only tracks the state here; the clear calls are what stop loading for cells
			// that scrolled away.
			if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
					|| scrollState == OnScrollListener.SCROLL_STATE_FLING) {
				isFling = true;
				downloadList.clear();
				mDownloadListTagHash.clear();
				mThumbCheckFileList.clear();
				mThumbCheckFileTagHash.clear();
			} else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				// The adapter may be null if a scroll event arrives before UI_SET_GRIDVIEW has
				// run.
				isFling = false;
				downloadAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	/**
	 * Sharing is offered only in SNS mode after the download queue is empty; the confirmation
	 * dialog is closed first so it does not stay over the share screen.
	 */
	private final OnClickListener onShareClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (oriDownloadingList.size() == 0 && isFromSNS) {
				if (mMessageDialog != null && mMessageDialog.isShowing()) {
					mMessageDialog.dismiss();
				}
				uiHandler.sendEmptyMessage(UI_JUMP_TO_SHARE);
			}
		}
	};
	
	/**
	 * Returns from the viewer to the grid through pageSwitch, which also releases the shown
	 * bitmap.
	 */
	private final OnClickListener onButtonBackToMainClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (OrientationMode != ORIENTATION_PORTRAIT) {
				pageSwitch(ORIENTATION_PORTRAIT);
			}
		}
	};
	
	/**
	 * A tap while the bar is hidden shows it. A tap while it is shown removes the pending hide,
	 * and UI_SHOW_BAR then finds isBarShow true and changes nothing.
	 */
	private final OnClickListener onPageViewPicClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (OrientationMode != ORIENTATION_PORTRAIT) {
				if (isBarShow == false) {
					uiHandler.sendEmptyMessage(UI_SHOW_BAR);						    			
				} else {
					// Removing UI_SHOW_BAR as well keeps a queued show from running after the hide
					// timer was cancelled.
					uiHandler.removeMessages(UI_COUNT_TO_HIDE_BAR);
					uiHandler.removeMessages(UI_SHOW_BAR);
					uiHandler.sendEmptyMessage(UI_SHOW_BAR);							    			
				}
			}
		}
	};
	
	/**
	 * Called by the adapter for a cell that needs a thumbnail. Each position is queued once, with
	 * the tag that LoadImageTask uses to find its ImageView, and the scheduler is woken.
	 */
	private final DownloadListAdapter.UpdateThumbnailListener mUpdateThumbnailListener = new DownloadListAdapter.UpdateThumbnailListener() {
		
		@Override
		public void onUpdate(int position, ImageView view) {
			Log.d(TAG, "position = "+position);
			if (downloadList.contains(position) == false) {
				downloadList.add(position);
				mDownloadListTagHash.put(String.valueOf(position), "pic_"
						+ position);
				uiHandler.sendEmptyMessage(UI_UPDATE_IMAGE);
			}
		}
	};
	
	/**
	 * Cell button handler, active only in the grid. Retry requeues the cell once; cancel records
	 * it for removal on the next idle UI_UPDATE_GRIDVIEW; view photo opens the viewer and decodes
	 * the saved original.
	 */
	private final DownloadListAdapter.DLButtonClickListener mDLButtonClickListener = new DownloadListAdapter.DLButtonClickListener() {

		@Override
		public void onClick(int index, int type) {
			Log.d(TAG, "!!!!!index = " + index + ", type = " + type);
			if (OrientationMode != ORIENTATION_DEFAULT) {
				// type: 12 retry, 11 cancel, 13 view photo
				if (type == 12) {
					// Status 0 shows the cell as waiting before the queue is touched, and the
					// contains check keeps a double tap from queueing the same position twice.
					setProgressStatus(index, 0);
					if (oriDownloadingList.contains(index) == false) {
						oriDownloadingList.add(index);
						downloadHandler.sendEmptyMessage(DL_DOWNLOAD_ORI_FILE);
					}
				} else if (type == 11) {
					// The cell is only marked canceled here; it leaves the adapter later, in
					// UI_UPDATE_GRIDVIEW, when no load is running.
					if (oriDownlloadCancelList.contains(index) == false) {
						oriDownlloadCancelList.add(index);
						Log.d(TAG, "oriDownlloadCancelList add " + index);
						}
						setProgressStatus(index, 4);
				} else if (type == 13) {
					// The title and spinner are set right after switching, and decoding runs in
					// ViewPhotoTask so the main thread is not blocked.
					pageSwitch(ORIENTATION_DEFAULT);		
					tvPageViewTitle.setText(getFileNameInViewPhoto(index));
					setProgress(true);
					processViewPhoto(index);
				}
			}
		}
	};

	/**
	 * A screen-off report cancels all loading and leaves, the same way as the back confirmation.
	 */
	@Override
	public void updateScreenState(int aScreenState) {
		if (aScreenState == ApplicationHelper.SCREENSTATE_OFF) {
			Log.d(TAG, "updateScreenState(), SCREENSTATE_OFF !");
			Log.e("DLTrace", "updateScreenState(), SCREENSTATE_OFF !");
			cancelToPrevious();
		}
	}

	/**
	 * Returns true and starts leaving when the screen is already off, so onCreate can stop early.
	 */
	@Override
	public boolean checkScreenState() {
		boolean result = false;
		if (getApplicationContext().getScreenState() == ApplicationHelper.SCREENSTATE_OFF) {
			result = true;
			cancelToPrevious();
		}
		Log.d(TAG, "checkScreenState(), result = " + result);
		return result;
	}
	
	/**
	 * Raises the same flags as the back confirmation but exits through processG2FBack, so a G2F
	 * session is completed before the activity finishes.
	 */
	private void cancelToPrevious() {
		Log.e("DLTrace", "cancelToPrevious()");
		isBack = true;
		isBrowseDownloadCancel = true;
		oriDownloadingList.clear();
		processG2FBack();
	}

	/**
	 * Delay in ms for the timeout message used by every polling loop.
	 */
	int timeout = 30000;
	boolean isTimeout = false;
	/**
	 * Any message sets isTimeout. A loop posts a delayed message before polling and removes it
	 * when done; the loop that sees the flag resets it.
	 */
	private final Handler timeoutHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isTimeout = true;
		}
	};
	
	/**
	 * Entering push mode clears both cancel flags, including the one that stopped the grid's
	 * running load, and swaps layouts. Leaving clears isPush and posts UI_UPDATE_IMAGE so the
	 * grid's queue resumes.
	 */
	private void browseModeChangeUI(boolean isBrowseMode) {
		if(isBrowseMode) {
			isBrowseDownloadCancel = false;
			isBrowseDownloadCancelByPhone = false;
			rl_page_main.setVisibility(View.INVISIBLE);
			rl_browsemode.setVisibility(View.VISIBLE);
		}else {
			// isPush must be false before UI_UPDATE_IMAGE runs, or the scheduler would re-enter
			// push mode.
			isPush = false;
			rl_browsemode.setVisibility(View.GONE);
			rl_page_main.setVisibility(View.VISIBLE);	
			uiHandler.sendEmptyMessage(UI_UPDATE_IMAGE);
		}
	}
	
	/**
	 * Enters push mode: the spinner is hidden and all pending uiHandler and timeout messages are
	 * dropped, which stops the grid's thumbnail and download chain. Then the overlay is shown and
	 * GetObjectByHandleSasmple runs on the thread pool.
	 */
	private void cameraPushPhotos() {
		Log.i(TAG, "SET_BROWSE_MODE");
		Log.i("DLDebug","cameraPushPhotos()");
		
		setProgress(false);
		// Clearing uiHandler here also removes queued bar and grid messages; the grid chain
		// restarts when browseModeChangeUI(false) posts UI_UPDATE_IMAGE.
		uiHandler.removeCallbacksAndMessages(null);
		timeoutHandler.removeCallbacksAndMessages(null);

		
		browseModeChangeUI(true);
		pb_browsemode_progress.setMax(fileTotalNums);
		tv_browsemode_text.setText(getResources().getString(R.string.msg_receiving_photos)+"("+currentNum+"/"+fileTotalNums+")");
		btn_browsemode_cancel.setOnClickListener(onBrowseCancelListener);

		ThreadPoolManager.getThreadPool().execute(new GetObjectByHandleRunnable());
	}
	
	/**
	 * Moves the blocking push transfer off the main thread.
	 */
	private class GetObjectByHandleRunnable	implements Runnable 
	{
		public void run() {
			GetObjectByHandleSasmple(); 
		}
	}	
	
	/**
	 * Push-mode cancel asks first. The dialog is a local, not stored in either dialog field, so
	 * the back key cannot dismiss it through mMessageDialog2.
	 */
	private final OnClickListener onBrowseCancelListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final MessageDialog mMessageDialog = new MessageDialog(DownloadActivity.this);
			mMessageDialog.setTwoButton();
			mMessageDialog.setTwoButtonText(getString(R.string.btn_text_yes), getString(R.string.btn_text_cancel));
			mMessageDialog.setMessageText(getString(R.string.msg_cancel_download_comfirm));
			mMessageDialog.setOnLeftButtonClickListener(new MessageDialogListner(){
				@Override
				public void onButtonClick(boolean click) {
					if(click){
						// Only this flag is raised; the running push loop sees it and sends the
						// actual cancel to the camera.
						isBrowseDownloadCancelByPhone = true;
					}
				}
			});
			mMessageDialog.setOnRightButtonClickListener(new MessageDialogListner(){
				@Override
				public void onButtonClick(boolean click) {
				}
			});
			mMessageDialog.show();
		}
	};
	
	/**
	 * Set once by completeDLRunnable; afterwards neither processG2FBack nor the idle download path
	 * completes the G2F session again.
	 */
	boolean isG2FAlreadyDLcomplete = false;
	
	/**
	 * Receives the photos the camera pushes. PAGE_MODE_CAMERA fetches the selected handles and
	 * downloads each by handle, polling with a stall timeout; PAGE_MODE_CAMERA_G2F walks the
	 * selected objects in 512-byte blocks. Both count received files in currentNum and end by
	 * posting message 32 after 500 ms, except on error paths, which post EXCEPTION.
	 */
	private void GetObjectByHandleSasmple()
	{
		if (currentPageMode.equals("PAGE_MODE_CAMERA")) {
			boolean isAlreadyCallCancel = false;
			Log.e(TAG, "GetObjectByHandleSasmple !!!");

			// The timeout is set only around the handle request and reset to 0x00 right after it.
			mWifiFunc.WiFi_SetTimeout(0x1770);	
			int[] handles = mWifiFunc.WiFi_GetSelectObjectHandles();
			mWifiFunc.WiFi_SetTimeout(0x00);
			Log.e(TAG, "GetObjectByHandleSasmple 2!!!");
			int status = 0;

			// null means the request failed, and the overlay is closed through EXCEPTION. An empty
			// array skips the loop and reports status 0.
			if (handles != null) {
				Log.e(TAG,
						"WiFi_GetSelectObjectHandles ok " + handles);
				Message msg = new Message();
				msg.what = UI_UPDATE_PROGRESS;
				msg.arg1 = 0;
				currentNum = 0;
				fileTotalNums = handles.length;
				uiHandler.sendMessage(msg);
				
				mWifiFunc.SetStorePath(downloadPath + localSavePath + "/",
						thumbnialPath);

				// The label lets a cancel inside the nested polling loops leave the loop over
				// handles directly.
				handleLoop:
				for (int i = 0; i < handles.length; i++) {
					Log.e(TAG, "GetObjectByHandleSasmple ,new loop start !!! i = " + i);
					if (isBrowseDownloadCancel == false) {

					mWifiFunc.WiFi_Playback_GetObjectInfoByHandle(handles[i]);
					
					// Object info gets the same timeout scheme; status 2 or a timeout aborts the
					// whole push with EXCEPTION.
					timeoutHandler.sendEmptyMessageDelayed(0, timeout);
					while (true) {
						status = mWifiFunc
								.WiFi_Playback_GetObjectInfo_CheckStatus();
						if (status == 1) {
							Log.e(TAG,
									"WiFi_Playback_GetObjectInfoByHandle ok");
							timeoutHandler.removeCallbacksAndMessages(null);
							
							String timeStamp = getCurrentTimeStamp();
							// Example: the third handle becomes "byHandle2" + timestamp + ".jpg",
							// so names differ even within one second.
							String fileName = "byHandle" + i + timeStamp + ".jpg";
							
							if (isBrowseDownloadCancel == false) {
								mWifiFunc
										.WiFi_Playback_GetObjectPartialByHandle(
												handles[i], fileName, 128);
								isPartialDownloading = true;
								Log.e("pushbug", "acturally download byhandler start");
								long currentSize = 0;
								timeoutHandler.sendEmptyMessageDelayed(0, timeout);
								while (true) {
									status = mWifiFunc
											.WiFi_Playback_GetObject_CheckStatus();
									if (status == 1) {
										timeoutHandler.removeCallbacksAndMessages(null);
										// A transfer that completes after a cancel is discarded:
										// the file is deleted and the status forced to 2.
										if (isBrowseDownloadCancel == false
												&& !isBrowseDownloadCancelByPhone) {
											Log.i(TAG,
											"WiFi_Playback_GetObjectPartialByHandle success!!");
											isPartialDownloading = false;
											addScanFileName(downloadPath + localSavePath + "/"
													+ fileName);
											currentNum++;
										} else {
											Log.i(TAG,
													"WiFi_Playback_GetObjectPartialByHandle success but actural canceled !!");
											Log.e("DLDebug", "WiFi_Playback_GetObjectPartialByHandle success but actural canceled !!");
											isPartialDownloading = false;
											status = 2;
											File file = new File(downloadPath
													+ localSavePath + "/"
													+ fileName);
											if (file.exists()) {
												file.delete();
											}
										}
										break;
									} else if (status == 2) {
										timeoutHandler.removeCallbacksAndMessages(null);
										Log.i(TAG,
												"WiFi_Playback_GetObjectPartialByHandle failed!!");
										isPartialDownloading = false;
										File file = new File(downloadPath
												+ localSavePath + "/"
												+ fileName);
										if (file.exists()) {
											file.delete();
										}
										uiHandler.sendEmptyMessage(EXCEPTION);
										return;
									} else if (status == 3) {
										Log.e(TAG,
												"WiFi_Playback_GetObjectPartialByHandle file error!!");
										// A file error skips this file without counting it and
										// without failing the push; the status is set to 1 so the
										// final report is not an error.
										status = 1;
										break;
									}
									// The timeout is restarted whenever the transferred size
									// changes, so it measures how long the transfer stalls, not
									// its total length.
									if (currentSize != mWifiFunc
											.WiFi_Playback_GetPartialProcessDataSize()) {
										timeoutHandler
												.removeCallbacksAndMessages(null);
										timeoutHandler.sendEmptyMessageDelayed(
												0, timeout);
										currentSize = mWifiFunc
												.WiFi_Playback_GetPartialProcessDataSize();
									}
									if (isTimeout) {
										Log.e(TAG,
												"WiFi_Playback_GetObjectPartialByHandle too long !!");
										isTimeout = false;
										timeoutHandler.removeCallbacksAndMessages(null);
										uiHandler.sendEmptyMessage(EXCEPTION);
										return;
									}
									// The cancel is sent to the camera once; both flags are raised
									// together so the checks after the loop and in the outer loop
									// see it.
									if (isAlreadyCallCancel == false) {
										if (isBrowseDownloadCancel == true
												|| isBrowseDownloadCancelByPhone == true) {
											isAlreadyCallCancel = true;
											isBrowseDownloadCancel = true;
											isBrowseDownloadCancelByPhone = true;
											Log.e(TAG,
													"isBrowseDownloadCancelByPhone = true");
											mWifiFunc
													.WiFi_Playback_CancelPartialDownload();
										}
									}
								}
								isPartialDownloading = false;
								Log.e("pushbug", "acturally download byhandler finish, isBrowseDownloadCancel = " + isBrowseDownloadCancel);
								
								// A cancel also cancels the camera's whole transfer and leaves the
								// loop over handles, so the remaining photos are not requested.
								if (isBrowseDownloadCancel) {
									Log.i(TAG, "WiFi_CancelTransfer()");
									status = 2;
									mWifiFunc.WiFi_CancelTransfer();
									File file = new File(downloadPath
											+ localSavePath + "/"
											+ fileName);
									if (file.exists()) {
										file.delete();
									}
									break handleLoop;
								} else {
									Message msg2 = new Message();
									msg2.what = UI_UPDATE_PROGRESS;
									msg2.arg1 = 1;
									uiHandler.sendMessage(msg2);
								}

							} else {
								Log.e(TAG,
										"GetObjectByHandleSasmple stop-2!!!");
								break handleLoop;
							}
							// This break leaves the object-info polling loop, and the for loop
							// moves on to the next handle.
							break;
						} else if (status == 2) {
							Log.e(TAG,
									"WiFi_Playback_GetObjectInfoByHandle exception!!");
							timeoutHandler.removeCallbacksAndMessages(null);
							uiHandler.sendEmptyMessage(EXCEPTION);
							return;
						}
						if (isTimeout) {
							Log.e(TAG,
									"WiFi_Playback_GetObjectInfoByHandle too long !!");
							isTimeout = false;
							timeoutHandler.removeCallbacksAndMessages(null);
							uiHandler.sendEmptyMessage(EXCEPTION);
							return;
						}
					}
					} else {
						Log.e(TAG, "GetObjectByHandleSasmple stop-1 !!!");
						break;
					}
				}
				// The result goes out after 500 ms with the last status and the cancel flag, which
				// case 32 uses to pick the dialog.
				Message msg2 = new Message();
				msg2.what =32;
				msg2.arg1 = status;
				msg2.obj =isBrowseDownloadCancel;
				uiHandler.sendMessageDelayed(msg2, 500);
				return;
			} else {
				Log.e(TAG, "WiFi_GetSelectObjectHandles exception!!");
				uiHandler.sendEmptyMessage(EXCEPTION);
			}
		} else if (currentPageMode.equals("PAGE_MODE_CAMERA_G2F")) {
			
			// count is 0 before any file, 1 after at least one success, and 2 on an empty
			// selection, a zero-size object or a cancel.
			int count = 0;
			Message msg2;
			try {
				// The cancel flag is cleared again here so only a cancel raised during this
				// transfer stops it.
				int num = mPTPIPFunc.WiFiPTPIPBrowseGetSelectedObjectHandles();
				isPartialDownloading = true;
				isBrowseDownloadCancel  = false;
				
				Message msg = new Message();
				msg.what = UI_UPDATE_PROGRESS;
				msg.arg1 = 0;
				currentNum = 0;
				fileTotalNums = num;
				uiHandler.sendMessage(msg);
				
				// An empty selection reports as cancelled, so case 32 just closes the overlay.
				if (num <= 0) {
					count= 2;				
					isBrowseDownloadCancel = true;
				}

				for (int i = 0; i < num; i++) {
					if (isBrowseDownloadCancel) {
						count= 2;
						isBrowseDownloadCancel = true;
						isPartialDownloading = false;
						break;						
					} else {
					PTPIPObjectInfo objInfo = mPTPIPFunc.WiFiPTPIPBrowseGetSelectedObjectInfo(i);
					
					String timeStamp = getCurrentTimeStamp();
					String fileName = "byHandle" + i + timeStamp + ".jpg";
					mPTPIPFunc.WiFiPTPIPSetStorePath(downloadPath + localSavePath + "/" + fileName);			
					
	                // Sizes are compared in 512-byte blocks; an object under 512 bytes gives 0 and
	                // ends the push as if cancelled.
	                int fileSize = objInfo.objectCompressedSize / 512;
	                int currentSize = 0;

	                if (fileSize == 0) {
	        			count= 2;
	        			isBrowseDownloadCancel = true;
	        			isPartialDownloading = false;
	        			break;
	                }
	                
	                while (currentSize < fileSize) {
	                	// The phone cancel is checked before each read; the camera cancel is
	                	// checked after each read.
	                	if(isBrowseDownloadCancel == false && !isBrowseDownloadCancelByPhone) {
	                		currentSize = mPTPIPFunc.WiFiPTPIPBrowseGetPartial()/512;
	                		
	            			Log.d("PTP", "downloading:"+currentSize+"/"+fileSize);
	                        boolean isCameraCancel = mPTPIPFunc.WiFiPTPIPCheckForCancel();
	                        // A camera-side cancel deletes the partial file and raises the global
	                        // flag, so the next pass of the outer loop stops.
	                        if (isCameraCancel) {
	            				Log.i(TAG, "cancel by camera");
	                			count= 2;
	                			isBrowseDownloadCancel = true;
	                			isPartialDownloading = false;
	                			File file = new File(downloadPath
	            						+ localSavePath + "/"
	            						+ fileName);
								if (file.exists()) {
									file.delete();
								}
	                    		break;
	                    	}
	                	} else {
	            			// A phone-side cancel tells the camera to cancel, polls the cancel
	            			// state once, and deletes the partial file.
	            			count= 2;
	            			isBrowseDownloadCancel = true;
	            			mPTPIPFunc.WiFiPTPIPCancel();
	            			mPTPIPFunc.WiFiPTPIPCheckForCancel();
	            			isPartialDownloading = false;
	            			File file = new File(downloadPath
	        						+ localSavePath + "/"
	        						+ fileName);
							if (file.exists()) {
								file.delete();
							}
	            			break;
	                	}
	                	
	                }
	                // A file counts only if no cancel path set count to 2; each success advances
	                // the bar through UI_UPDATE_PROGRESS.
	                if (count != 2) {
		                count = 1;
		                currentNum++;
		    			addScanFileName(downloadPath + localSavePath + "/" + fileName);	
		                msg2 = new Message();
		    			msg2.what = UI_UPDATE_PROGRESS;
		    			msg2.arg1 = 1;
		    			uiHandler.sendMessage(msg2);
	                } 		
				}
				
			}
				
			} catch (Exception e) {
				e.printStackTrace();
				uiHandler.sendEmptyMessage(EXCEPTION);
				return;
			}
			// The result carries the flag value before the reset below, so case 32 still sees a
			// cancel raised during the transfer.
			msg2 = new Message();
			msg2.what =32;
			msg2.arg1 = count;
			msg2.obj =isBrowseDownloadCancel;
			uiHandler.sendMessageDelayed(msg2, 500);
			// The flags are reset after posting so the grid can resume when the overlay closes;
			// the exception path returns before this reset.
			isBrowseDownloadCancel = false;
			isPartialDownloading = false;
		}
	}
    /**
     * Empties the spCurrentMode preferences and writes them synchronously with commit, so the
     * clear is stored before finish runs.
     */
    private void clearSPCurrentMode()
    {
    	SharedPreferences spCurrentMode = getSharedPreferences("spCurrentMode", MODE_PRIVATE);
		SharedPreferences.Editor spetCurrentMode = spCurrentMode.edit();
		spetCurrentMode.clear();
		spetCurrentMode.commit();
    }
}
