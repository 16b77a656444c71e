/*
 * Shows a swipeable gallery of photos listed by the calling screen, in one of three page modes:
 * page_camera through WiFi_Function, page_camera_g2f through PTPIPFunction, or page_wifisd over
 * plain URLs. It fetches thumbnails and full originals and lets the user save or share the shown
 * original. Gallery selections and adapter requests fill downloadOriList and downloadThumbList,
 * and uiHandler's UI_UPDATE_IMAGE step drains them one AsyncTask at a time, thumbnails first, with
 * isConnectVQLibs marking a load in flight; each finished task posts UI_UPDATE_IMAGE again. Camera
 * events arrive on VQhandler, where a push request switches to browse mode: a separate thread
 * saves every selected photo into SavePath and reports through the push result message (what 32).
 * Leaving runs doBack, preBack and startBack; when the link was lost, the end job runs first on
 * the worker thread and mEventHandler then finishes the page.
 */
package com.brarovex.dcasst2.WiFiSD;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.SNSList;
import com.brarovex.dcasst2.WiFiSD.SingleCameraSDAdapter.UpdateImageListener;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.ImageMediaScanner;
import com.brarovex.dcasst2.common.MessageDialog;
import com.brarovex.dcasst2.common.MessageDialog.MessageDialogListner;
import com.brarovex.dcasst2.common.MyGallery;
import com.brarovex.dcasst2.common.ScreenObserver;
import com.brarovex.dcasst2.common.WifiObserver;
import com.brarovex.dcasst2.g2f.Event;
import com.brarovex.dcasst2.g2f.PTPIPFunction;
import com.brarovex.dcasst2.g2f.PTPIPObjectInfo;
import com.brarovex.dcasst2.runnable.DoG2FEndRunnable;
import com.brarovex.dcasst2.runnable.gh680f.GH680_End_Runnable;
import com.main.Wifi.PTPIP_Structure.sPTPIP_ObjectInfo;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements ScreenObserver and WifiObserver so that a screen-off or a lost connection goes
 * through the same Back path as the button. State lives in plain fields read by the main thread,
 * AsyncTask workers, the push thread and the worker thread. The four loader methods are
 * synchronized on the activity, so only one of them runs at a time.
 */
public class SingleCameraSDActivity extends Activity implements ScreenObserver, WifiObserver
{
	/** Log tool */
	static final String TAG = "SingleCameraSDActivity";
	/**
	 * Log tag for the bar show and hide messages in uiHandler, kept apart from TAG so their timing
	 * can be filtered on its own.
	 */
	static final String TAG2 = "testThreeSec";
	/**
	 * Static, so it also gates logging in the static decodeSampledBitmapFromResource; Log calls
	 * guarded by it are skipped when false, while unguarded Log calls still run.
	 */
	static boolean debug = true;
	
	/** WiFiSD的實際操作 */
	WiFi_Function mWifiFunc;
	/**
	 * Set only by initWifiFunc in page_camera_g2f mode, while mWifiFunc is set only in page_camera
	 * mode; each stays null in the other modes, so the code using them first tests
	 * currentPageMode.
	 */
	PTPIPFunction mPTPIPFunc;
	
	/** 左上的返回button */
	Button btnBack;
	/** 右邊的另存至手機button */
	ImageButton ibtnSaveToPhone;
	/** 右邊的分享button */
	ImageButton ibtnShare;
	
	/** 
     * Phase: 0<br>
     * 底部的download bar
     */
	ProgressBar pbDownloadBar;
	/** 
     * Phase: 0<br>
     * 底部的download bar的ProgressBar的右邊文字資訊
     */
	TextView tvDownloadSize;
	/** 
     * Phase: 0<br>
     * 底部的download bar中間的文字資訊
     */
	TextView tvDownloadText;
	/** 
     * Phase: 0<br>
     * 中間的檔名
     */
	TextView tvTitle;
	
	/** 主畫面的gallery */
	MyGallery myGallery;
	/** 上方的title bar，包含左方的BACK、中間的文字、右方的兩顆按鈕 */
	LinearLayout llTitle;
	/** 下載進度列的佈局 */
	RelativeLayout rlDownloadGroup;
	/** 右方的兩顆按鈕佈局 */
	LinearLayout llSaveGroup;
	/** 螢幕上mygallery之Adapter */
	SingleCameraSDAdapter singleCameraAdapter;
	
	/** 狀態列的高度 */
	int statusbarHeight;
	
	/** 解碼圖片的目標寬，default 600 */
	int reqWidth = 600;
	/** 解碼圖片的目標高，default 600 */
	int reqHeight = 600;
	
	/** 取得圖片等待時間，input to handler delay message，default 30s */
	long timeout = 30000;
	
	/** 相機推送照片的下載thread */
	Thread GetObjectByHandleThread;
	/** 建立gallery的thread */
	Thread getCameraFileThread;
	
	/** handler message code: UI_PROGRESS_SHOW */
	final int UI_PROGRESS_SHOW = 101;
	/** handler message code: UI_PROGRESS_HIDE */
	final int UI_PROGRESS_HIDE = 102;
	/** handler message code: UI_GET_FILE_LIST */
	final int UI_GET_FILE_LIST = 103;
	/** handler message code: UI_SET_GALLERY */
	final int UI_SET_GALLERY = 104;
	/** handler message code: UI_UPDATE_IMAGE */
	final int UI_UPDATE_IMAGE = 105;
	/** handler message code: UI_COUNT_TO_HIDE_BAR */
	final int UI_COUNT_TO_HIDE_BAR = 106;
	/** handler message code: UI_SHOW_BAR */
	final int UI_SHOW_BAR = 107;
	/** handler message code: DL_UPDATE_PROGRESS */
	final int DL_UPDATE_PROGRESS = 108;
	/** handler message code: UI_UPDATE_PROGRESS */
	final int UI_UPDATE_PROGRESS = 109;
	/** handler message code: UI_LEAVE_API */
	final int UI_LEAVE_API = 110;
	
	/** handler message code: EXCEPTION */
	final int EXCEPTION = 201;
	/** handler message code: DOWNLOAD_ORI */
	final int DOWNLOAD_ORI = 202;
	/** handler message code: DOWNLOAD_UPDATE_BAR */
	final int DOWNLOAD_UPDATE_BAR = 203;
	
	/** handler message code: VQ_MSGFORCANCELTRANSFER */
	final int VQ_MSGFORCANCELTRANSFER = 301;
	/** handler message code: VQ_setbrowsemode */
	final int VQ_setbrowsemode = 302;
	
	/** the operate mode is BUTTON_MODE_INIT */
	public final static int BUTTON_MODE_INIT = 0;
	/** the operate mode is BUTTON_MODE_BAR */
	public final static int BUTTON_MODE_BAR = 1;
	/** the operate mode is BUTTON_MODE_SAVE */
	public final static int BUTTON_MODE_SAVE = 2;
	/** the operate mode is BUTTON_MODE_FAIL */
	public final static int BUTTON_MODE_FAIL = 3;
	
	/** the page mode for camera page */
	public static final int page_camera = 0;
	/** the page mode for sd page */
	public static final int page_wifisd = 1;
	/** the page mode for g2f page */
	public static final int page_camera_g2f = 2;
	
	/** 目前的button mode */
	public int currentButtonMode;
	
	/** 目前的page mode */
	int currentPageMode;
	
	/** 初始選擇的index */
	int firstChooseIndex;
	
	/** 相機的檔案清單 */
	ArrayList<HashMap<String, Object>> cameraFileList = new ArrayList<HashMap<String, Object>>();
	/** WiFiSD的檔案清單 */
	ArrayList<HashMap<String, Object>> wifiFileList = new ArrayList<HashMap<String, Object>>();
	/** 即將下載縮圖的index */
	ArrayList<Integer> downloadThumbList = new ArrayList<Integer>();
	/** 即將下載原圖的index */
	ArrayList<Integer> downloadOriList = new ArrayList<Integer>();
	
	/** 顯示在gallery上的index */
	int currentSelectedPoi;
	
	/** 每次onKeyDown BACK, make it only give once response, default false */
	private boolean isBack;

	/** whether a download task is running,
	 * default false 
	 * */
	boolean isConnectVQLibs;
	/** set when the page starts leaving,
	 * default false 
	 * */
	private boolean isProcessData;
	/** gallery裡各元件的儲存路徑之temp */
	String TempPath = CommonData.IMAGE_ORIGINAL_TEMP_PATH;
	/** gallery裡各元件的儲存路徑之Thumb */
	String ThumbPath = CommonData.IMAGE_THUMBNAIL_PATH;
	/** 使用者設定的儲存路徑 */
	String SavePath;
	
	/** 使用者設定 */
	SharedPreferences SettingData;
	/**
	 * Editor for Setting_Record; setPath uses it to store the default Local_Save_Path the first
	 * time none is stored.
	 */
	SharedPreferences.Editor SettingDataEditor;
	
	/** 掃描下載的圖片 */
	private ImageMediaScanner mImageMediaScanner;
	
	/** WiFiSD目前的路徑 */
	private String currentPath = "";
	String localSavePath = "";
	
	/** the camera is pushing photos,
	 * default false */
	boolean isPush;
	
	/** cancel of the push download requested from the phone */
	boolean isBrowseDownloadCancelByPhone;
	/** cancel of the current download */
	boolean isBrowseDownloadCancel;
	/** the download state,
	 * when there is an exception, this value will be set as true */
	boolean isException;
	/** the camera connection must be ended before leaving */
	private boolean isNeedLeaveAPI;
	/** the download state,
	 * when this time no space on sd card, this value will be true */
	private boolean isNoSpace;
	/** the download state,
	 * when this time partial download begin, this value will be true */
	boolean isPartialDownloading;
	
	/** the upper bar state,
	 * default false
	 */
	boolean isBarShow;
	
	/** set by timeoutHandler when the wait time is over */
	boolean isTimeout;
	/** 已下載的照片數量 */
	int currentNum;
	/** 要下載的照片總數 */
	int fileTotalNums;
	
	
	/** 顯示loading ProgressDialog */
	ProgressDialog mProgressDialog;
	/** 狀態改變時 顯示 MessageDialog */
	MessageDialog mMessageDialog;
	/** 批次下載結束時 顯示 MessageDialog */
	MessageDialog mMessageDialog2;
	
	/** 分享模式的設定 */
	SharedPreferences spShareMode;
	/**
	 * Editor for the spShareMode preferences, created in onStart next to the isFromShareIntent
	 * read.
	 */
	Editor spetShareModeEditor;

	/** 顯示批次download bar */
	RelativeLayout rl_browsemode;
	/** 批次download bar的ProgressBar */
	ProgressBar pb_browsemode_progress;
	/** 批次download bar的文字資訊 */
	TextView tv_browsemode_text;
	/** 批次download bar的按鈕 */
	Button btn_browsemode_cancel;
	/** 下載大小的格式 */
	DecimalFormat mDecimalFormat = new DecimalFormat("###,###,###.##");
	
	/** sets up the gallery when there are files, then hides the loading dialog */
	private Runnable getCameraFileRunnable = new Runnable()
	{
		// Runs on getCameraFileThread but only posts to uiHandler, so the gallery itself is built
		// on the main thread from the list that processBundle already filled.
		public void run()
		{
			// After an exception nothing is posted here, not even the hide of the loading dialog.
			if (!isException)
			{
				if (currentPageMode == page_camera || currentPageMode == page_camera_g2f)
				{
					// An empty list skips UI_SET_GALLERY, so no adapter is set and the gallery
					// stays blank; the loading dialog is still hidden.
					if (cameraFileList.size() > 0)
					{
						uiHandler.sendEmptyMessage(UI_SET_GALLERY);
					}
					uiHandler.sendEmptyMessage(UI_PROGRESS_HIDE);
				}
				else
				{
					if (wifiFileList.size() > 0)
					{
						uiHandler.sendEmptyMessage(UI_SET_GALLERY);
					}
					uiHandler.sendEmptyMessage(UI_PROGRESS_HIDE);
				}
			}
		}
	};
	/** ends the GH680 connection */
	GH680_End_Runnable mGH680_End_Runnable;
	/** ends the G2F connection */
	DoG2FEndRunnable mDoG2FEndRunnable;
	
	/** 
	  * @param arg0 the parent AdapterView
	  * @param arg1 the previous selected View
	  * @param arg2 the current selected position
	  * @param arg3 the current selected Id
	  * 
	  * 控制gallery
	  * 
	  * cancels a running partial download and queues the original image of the new position
	  */
	private OnItemSelectedListener onGalleryItemSelectedListener = new OnItemSelectedListener()
	{
		// Every gallery position change lands here. The new index replaces the single pending
		// original in downloadOriList, and a running partial transfer for the old image is
		// cancelled in the way its mode needs, so the loader for the new position can start once
		// isConnectVQLibs clears.
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			currentSelectedPoi = arg2;
			// Resets the download bar and disables save and share until the new original arrives;
			// after an exception this is skipped and the bar keeps its state.
			if (!isException)
				setButtonMode(BUTTON_MODE_INIT);

			if (mMessageDialog != null && mMessageDialog.isShowing())
			{
				mMessageDialog.dismiss();
			}
			
			// page_camera cancels through the library and drops the pending timeout; the polling
			// loop in loadOriginalBitmapForCameraByPartial then sees isBrowseDownloadCancel and
			// deletes its partial file.
			if (isPartialDownloading && currentPageMode == page_camera)
			{
				if (debug) Log.d(TAG, "onItemSelected(): WiFi_Playback_CancelPartialDownload !!");
				isBrowseDownloadCancel = true;
				if (debug) Log.d(TAG, "onItemSelected(), isPartialDownloadCanceled = true !!");
				timeoutHandler.removeCallbacksAndMessages(null);
				mWifiFunc.WiFi_Playback_CancelPartialDownload();
			}
			else if(isPartialDownloading && currentPageMode == page_camera_g2f)
			{
				// For page_camera_g2f only the flags change here: the download loop in
				// loadOriginalBitmapForCameraByPartial checks isBrowseDownloadCancel around each
				// poll and issues the PTPIPFunction cancel itself.
				if (debug) Log.e(TAG, "onItemSelected(): WiFiPTPIPCancel !!");
				isPartialDownloading = false;
				isBrowseDownloadCancel = true;
				if (debug) Log.e(TAG, "onItemSelected(), isPartialDownloadCanceled = true !!");
				timeoutHandler.removeCallbacksAndMessages(null);
			}
			else if(isPartialDownloading && currentPageMode == page_wifisd)
			{
				// The Wi-Fi SD loop in loadOriginalBitmapForWiFiSD checks this flag after each
				// read and stops.
				if (debug) Log.d(TAG, "onItemSelected(): wifisd CancelPartialDownload !!");
				isBrowseDownloadCancel = true;
			}
			
			// Nothing is posted when the position is already queued. The list holds at most one
			// index because it is cleared before each add, so when the message is handled 200 ms
			// later it names only the latest selection.
			if(!downloadOriList.contains(arg2))
			{
				if(debug) Log.d(TAG, "onItemSelected(), 發出UI_UPDATE_IMAGE !!");
				downloadOriList.clear();
				downloadOriList.add(arg2);
				uiHandler.sendEmptyMessageDelayed(UI_UPDATE_IMAGE, 200);
			}
		}

		// Losing the selection changes nothing; currentSelectedPoi keeps the last position.
		public void onNothingSelected(AdapterView<?> arg0)
		{
		}
	};
	
	/** gallery click listener
	 * shows the bars and restarts the hide countdown */
	private OnItemClickListener onGalleryClickListener = new OnItemClickListener()
	{
		// Since UI_SHOW_BAR does nothing while isBarShow is true, a tap on bars already shown only
		// cancels the pending 3 s hide, and they stay up until the next setButtonMode restarts the
		// timer. A tap on hidden bars shows them and starts the timer.
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			if (!isBarShow)
			{
				uiHandler.sendEmptyMessage(UI_SHOW_BAR);
			}
			else
			{
				uiHandler.removeMessages(UI_COUNT_TO_HIDE_BAR);
				uiHandler.removeMessages(UI_SHOW_BAR);
				uiHandler.sendEmptyMessage(UI_SHOW_BAR);
			}
		}
	};
	
	/** @param position the position whose thumbnail is needed
	 * 控制gallery
	 * queues the thumbnail download of the position
	 */
	private UpdateImageListener onImageUpdateListener = new SingleCameraSDAdapter.UpdateImageListener()
	{
		// Called by SingleCameraSDAdapter with a position whose thumbnail it needs. A position not
		// yet in downloadThumbList may be queued for LoadImageTask, and UI_UPDATE_IMAGE is posted
		// so the load loop wakes up.
		public void onUpdate(final int position)
		{
			if (!downloadThumbList.contains(position)) {
				if(debug) Log.d(TAG, "onImageUpdateListener(), 發出UI_UPDATE_IMAGE !!");
				
				
				if (currentPageMode == page_camera || currentPageMode == page_camera_g2f)
				{
					// In the camera modes a file_name entry means the thumbnail is already
					// handled: page_camera_g2f stores it after decoding a thumbnail, and
					// page_camera stores it when the original's file info is fetched, so such
					// positions are not queued again.
					if (cameraFileList.get(position).get("file_name") == null)
					{
						if(debug) Log.d(TAG, "onImageUpdateListener(), add to downloadThumbList");
						downloadThumbList.add(position);
					}
				}
				else
				{
					// Wi-Fi SD positions are always queued; loadWiFiBitmapForWiFiSD reads cached
					// files before going to the network.
					if(debug) Log.d(TAG, "onImageUpdateListener(), add to downloadThumbList");
					downloadThumbList.add(position);
				}
				uiHandler.sendEmptyMessage(UI_UPDATE_IMAGE);
			}
		}
	};

	/**  Back button
	 * @see {@link #onKeyDown(int, KeyEvent)} */
	private OnClickListener onBackClickListener = new OnClickListener()
	{
		// Shared by the Back button, the hardware Back key and the screen and Wi-Fi observers,
		// which all reach it through performClick.
		public void onClick(View v)
		{
			Log.e(TAG, "onBackClickListener");
			
			// During a push Back does not leave: it closes the result dialog when shown, otherwise
			// opens the cancel confirmation through the browse bar's cancel button.
			if (isPush)
			{
				if (mMessageDialog2 != null && mMessageDialog2.isShowing())
				{
					mMessageDialog2.dismiss();
				}
				else
				{
					// performClick runs onBrowseCancelListener, which only sets
					// isBrowseDownloadCancelByPhone after the user confirms.
					btn_browsemode_cancel.performClick();
				}
			}
			else
			{
				// isBack makes repeated presses no-ops once leaving has begun, and isProcessData
				// does the same once preBack has run.
				if (isBack || isProcessData) return;
				
				// Disabled before doBack so no save, share or scroll can start a new action while
				// the page is leaving.
				disableAllView();
				
				doBack();	
			}
		}
	};
	
	/** 另存至手機 */
	private OnClickListener onSaveClickListener = new OnClickListener()
	{
		// Copies the decoded original from TempPath into the user's SavePath and reports the
		// result. Camera modes find the file by ori_file_name, which the original loader sets;
		// Wi-Fi SD uses file_name. The button is enabled only in BUTTON_MODE_SAVE, after the
		// original has loaded.
		public void onClick(View v)
		{
			boolean result = true;
			// Turned back on in the finally block once the copy ends.
			myGallery.setScrollEnable(false);
			String fileName;
			File fileA_source;
			File fileB_dest;
			
			if (currentPageMode == page_camera_g2f) {
				   fileName = cameraFileList.get(currentSelectedPoi).get("ori_file_name").toString();
				   fileA_source = new File(TempPath + fileName);			
				   fileB_dest = new File(SavePath + fileName);
			}
			else if (currentPageMode == page_camera) {
				   fileName = cameraFileList.get(currentSelectedPoi).get("ori_file_name").toString();
				   fileA_source = new File(TempPath + fileName);			
				   fileB_dest = new File(SavePath + fileName);
			}
			else{
				   fileName = wifiFileList.get(currentSelectedPoi).get("file_name").toString();
				   fileA_source = new File(TempPath + fileName);
				   fileB_dest = new File(SavePath + fileName);	
			}
			
			if (fileA_source.exists()) {			
				   try
				   {
				      // An existing file of the same name in SavePath is overwritten, because copy
				      // opens the target with FileOutputStream.
				      copy(fileA_source, fileB_dest);
				      
				      // Queues the saved path for mImageMediaScanner; onStop later calls its scan.
				      addScanFileName(SavePath + fileName);
				   }
				   catch (IOException e)
				   {
					  result = false;
					  Log.w(TAG, "save fail !");
					  Log.e(TAG, String.valueOf(e.getClass()) + " , " + e.getMessage());
				      e.printStackTrace();
				   }
				   finally
				   {
					   myGallery.setScrollEnable(true);
				   }
				   
				   // The dialog's button listener does nothing; the dialog only reports the
				   // outcome.
				   String tempMsg = result ? getString(R.string.msg_save_ok) : getString(R.string.msg_save_fail);
				   
				   mMessageDialog = new MessageDialog(SingleCameraSDActivity.this);
				   mMessageDialog.setMessageText(tempMsg);
				   mMessageDialog.setButtonText(getString(R.string.btn_text_confirm));
				   mMessageDialog.setOnButtonClickListener(new MessageDialogListner()
				   {
					   public void onButtonClick(boolean click){}
				   });
				   mMessageDialog.show();
			}			
		}
	};
	
	/** 分享 */
	private OnClickListener onShareClickListener = new OnClickListener()
	{
		// Sharing first copies the original into SavePath and then opens SNSList with that path,
		// so the shared file stays in the user's folder; the SNSList call is the same in all three
		// modes.
		public void onClick(View v)
		{
			boolean result = true;
			myGallery.setScrollEnable(false);
			String fileName;
			File fileA_source;
			File fileB_dest;
			
			if (currentPageMode == page_camera_g2f) {
				   
				   fileName = cameraFileList.get(currentSelectedPoi).get("ori_file_name").toString();
				   fileA_source = new File(TempPath + fileName);			
				   fileB_dest = new File(SavePath + fileName);
			}
			else if (currentPageMode == page_camera) {
				   
				   fileName = cameraFileList.get(currentSelectedPoi).get("ori_file_name").toString();
				   fileA_source = new File(TempPath + fileName);			
				   fileB_dest = new File(SavePath + fileName);
			}
			else{
				   
				   fileName = wifiFileList.get(currentSelectedPoi).get("file_name").toString();
				   fileA_source = new File(TempPath + fileName);			
				   fileB_dest = new File(SavePath + fileName);	
			}
			
			if (fileA_source.exists()) {
					   try
					   {
					      copy(fileA_source, fileB_dest);
					   }
					   catch (IOException e)
					   {
						   result = false;
						   Log.e(TAG, "share copy fail: " + String.valueOf(e.getClass()) + " , " + e.getMessage());
						   // On copy failure scrolling is re-enabled here, since no SNSList will
						   // be shown to do it on dismiss.
						   myGallery.setScrollEnable(true);
					   }
					   
					   if (result)
					   {
						   SNSList snsList = null;
						   if(currentPageMode == page_camera_g2f){
							   snsList = new SNSList(SingleCameraSDActivity.this, 0, SavePath + fileName, 1);
						   }else if(currentPageMode == page_camera){
							   snsList = new SNSList(SingleCameraSDActivity.this, 0, SavePath + fileName, 1);
						   }else{
							   snsList = new SNSList(SingleCameraSDActivity.this, 0, SavePath + fileName, 1);
						   }   
						   // The list opens at the bottom across the full width; scrolling comes
						   // back only when it is dismissed.
						   Window window = snsList.getWindow();
						   window.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
						   window.setWindowAnimations(R.anim.anim_rotate);
						   snsList.show();
						   snsList.setOnDismissListener(new OnDismissListener()
						   {
							public void onDismiss(DialogInterface dialog)
							{
								if (myGallery != null)
								{
									myGallery.setScrollEnable(true);
								}
							}
						   });
					   }					   
			}
		}
	};
	
	/** the handler for all ui change */
	private Handler uiHandler = new Handler()
	{
		// Main-thread dispatcher for UI work. Background threads post here instead of touching
		// views, and several cases post further messages, which makes UI_UPDATE_IMAGE the driver
		// of the load loop.
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			WindowManager tempManager;
			int window_width;
			int window_height;
			switch (msg.what)
			{
				case UI_PROGRESS_SHOW:
					setProgress(true);
					break;
					
				case UI_PROGRESS_HIDE:
					setProgress(false);
					break;
				
				// Result of a push download, posted 500 ms late by GetObjectByHandleSasmple and
				// sendPushFailResult: arg1 is the status, 1 for success and 2 for failure, and obj
				// is the cancel flag as a Boolean.
				case 32: // result of the pushed photos download
					int successState = msg.arg1;
					// obj holds a Boolean, so toString gives "true" or "false".
					boolean isCancel = Boolean.parseBoolean(msg.obj.toString());
					
					Log.i(TAG, "successState= " + successState + " ,isCancel= " + isCancel);
					// A cancel only closes the browse bar. Otherwise status 1 closes it and
					// reports how many photos were saved, and status 2 shows a network error and
					// closes the bar on button or dismiss; any other status leaves the bar as it
					// is.
					if (isCancel)
					{
						browseModeChangeUI(false);
					}
					else
					{
						if (successState == 1)
						{
							browseModeChangeUI(false);
							
							mMessageDialog2 = new MessageDialog(SingleCameraSDActivity.this);
							// The count comes first, e.g. currentNum 5 gives "5" followed by the
							// success text.
							mMessageDialog2.setMessageText(currentNum + getString(R.string.msg_photo_download_success));
							mMessageDialog2.setButtonText(getString(R.string.btn_text_confirm));
							mMessageDialog2.setOnButtonClickListener(new MessageDialogListner()
							{
								public void onButtonClick(boolean click){}
							});
							mMessageDialog2.show();
						}
						else if (successState == 2)
						{
							mMessageDialog2 = new MessageDialog(SingleCameraSDActivity.this);
							mMessageDialog2.setMessageText(getString(R.string.msg_network_error_download_stop));
							mMessageDialog2.setButtonText(getString(R.string.btn_text_confirm));
							mMessageDialog2.setOnButtonClickListener(new MessageDialogListner()
							{
								public void onButtonClick(boolean click)
								{
									if (click)
									{
										browseModeChangeUI(false);
									}
								}
							});
							mMessageDialog2.setOnDismissListener(new OnDismissListener()
							{
								public void onDismiss(DialogInterface dialog)
								{
									browseModeChangeUI(false);
								}
							});
							mMessageDialog2.show();
						}
					}
					break;
					
				// Shows the loading dialog and runs getCameraFileRunnable on a new thread; skipped
				// after an exception.
				case UI_GET_FILE_LIST:
					if (!isException)
					{
						uiHandler.sendEmptyMessage(UI_PROGRESS_SHOW);
						
						getCameraFileThread = new Thread(getCameraFileRunnable);
						getCameraFileThread.start();
					}
					break;
					
				// Builds the adapter with the screen size and status bar height, gives it the
				// camera or Wi-Fi SD list by mode, jumps to the caller's start index, and then
				// attaches the selection and click listeners.
				case UI_SET_GALLERY:
					if (!isException)
					{
						if (currentPageMode == page_camera)
						{
							tempManager=getWindowManager();
							window_width = tempManager.getDefaultDisplay().getWidth();
							window_height = tempManager.getDefaultDisplay().getHeight();
							singleCameraAdapter = new SingleCameraSDAdapter(SingleCameraSDActivity.this, cameraFileList, page_camera, window_width, window_height, statusbarHeight);
							singleCameraAdapter.setUpdateImageListener(onImageUpdateListener);
							
							myGallery.setAdapter(singleCameraAdapter);
							
							// firstChooseIndex comes from the choose_index extra, 0 when absent.
							myGallery.setSelection(firstChooseIndex);
							
							myGallery.setOnItemSelectedListener(onGalleryItemSelectedListener);
							
							myGallery.setOnItemClickListener(onGalleryClickListener);
						}
						else if (currentPageMode == page_camera_g2f)
						{
							tempManager=getWindowManager();
							window_width = tempManager.getDefaultDisplay().getWidth();
							window_height = tempManager.getDefaultDisplay().getHeight();
							singleCameraAdapter = new SingleCameraSDAdapter(SingleCameraSDActivity.this, cameraFileList, page_camera_g2f, window_width, window_height, statusbarHeight);
							singleCameraAdapter.setUpdateImageListener(onImageUpdateListener);
							
							
							myGallery.setAdapter(singleCameraAdapter);
							
							myGallery.setSelection(firstChooseIndex);
							
							myGallery.setOnItemSelectedListener(onGalleryItemSelectedListener);
							
							myGallery.setOnItemClickListener(onGalleryClickListener);
						}
						else
						{
							tempManager=getWindowManager();
							window_width = tempManager.getDefaultDisplay().getWidth();
							window_height = tempManager.getDefaultDisplay().getHeight();
							singleCameraAdapter = new SingleCameraSDAdapter(SingleCameraSDActivity.this, wifiFileList, page_wifisd, window_width, window_height, statusbarHeight);
							singleCameraAdapter.setUpdateImageListener(onImageUpdateListener);
							
							myGallery.setAdapter(singleCameraAdapter);
							
							myGallery.setSelection(firstChooseIndex);
							
							myGallery.setOnItemSelectedListener(onGalleryItemSelectedListener);
							
							myGallery.setOnItemClickListener(onGalleryClickListener);
						}
					}
					break;
					
				// Picks the next background job, and only one may run at a time, guarded by
				// isConnectVQLibs. A pending Back wins, then a push request, then queued
				// thumbnails; the original is requested only when no thumbnail is queued. Each
				// finished task posts this message again, so the checks repeat until nothing is
				// left.
				case UI_UPDATE_IMAGE:
					if (debug) Log.d(TAG, "UI_UPDATE_IMAGE: isException = " + isException + " ,isConnectVQLibs = " + isConnectVQLibs + " ,downloadThumbList.size() = " + downloadThumbList.size() + " ,downloadThumbList.size() = " + downloadThumbList.size());
										   
					if (!isException)
					{
						// A Back pressed during a load sets isBack but defers preBack; it runs
						// here once the load has finished and cleared isConnectVQLibs.
						if (!isConnectVQLibs && isBack && !isProcessData)
						{
							preBack();
						}
						else if (isPush && !isConnectVQLibs)
						{
							// A push request that arrived during a load is replayed through
							// VQhandler now that the load is done.
							VQhandler.sendEmptyMessage(VQ_setbrowsemode);
						}
						else if (!isConnectVQLibs && downloadThumbList.size() > 0)
						{
							// Drops older requests so at most the two newest positions remain,
							// then loads the head; LoadImageTask.onPostExecute removes it.
							checkDownloadThumbList();
							if (downloadThumbList.size() > 0)
							{
								if (debug) Log.v(TAG, "UI_UPDATE_IMAGE, 下縮圖 , position = " + String.valueOf(downloadThumbList.get(0)));
								// Marks a load in flight; LoadImageTask.onPreExecute sets it as
								// well.
								isConnectVQLibs = true;
								LoadImageTask adHandler = new LoadImageTask();
								adHandler.execute(downloadThumbList.get(0));
							}
						}
						else if (downloadThumbList.size() == 0)
						{
							if (debug) Log.d(TAG, "UI_UPDATE_IMAGE, 下原圖");
							// DOWNLOAD_ORI checks isConnectVQLibs again when it runs 100 ms later.
							// When thumbnails are queued but a load is running, no branch here
							// acts and the running task's onPostExecute posts this message again.
							downloadHandler.sendEmptyMessageDelayed(DOWNLOAD_ORI, 100);
						}
					}
					break;
					
				// Hides the title and save bars; scheduled 3 s after UI_SHOW_BAR or setButtonMode.
				case UI_COUNT_TO_HIDE_BAR:
					Log.v(TAG2, "UI_COUNT_TO_HIDE_BAR");
					llTitle.setVisibility(View.INVISIBLE);
					llSaveGroup.setVisibility(View.INVISIBLE);
					isBarShow = false;
					break;
					
				case UI_SHOW_BAR:
					Log.v(TAG2, "UI_SHOW_BAR");
					// Acts only while the bars are hidden: shows them and schedules the hide 3000
					// ms later.
					if (!isBarShow)
					{
						llTitle.setVisibility(View.VISIBLE);
						llSaveGroup.setVisibility(View.VISIBLE);
						isBarShow = true;
						uiHandler.sendEmptyMessageDelayed(UI_COUNT_TO_HIDE_BAR, 3000);
					}
					break;
					
				// Progress of the push download: state 0 resets the bar to currentNum of
				// fileTotalNums and installs the cancel listener, state 1 moves it to currentNum.
				// e.g. currentNum 2 and fileTotalNums 5 give "(2/5)" and a bar at 2 of max 5.
				case UI_UPDATE_PROGRESS:
					int state = msg.arg1;
					Log.i(TAG, "UI_UPDATE_PROGRESS: state= " + state);
					
					if (state == 0)
					{
						pb_browsemode_progress.setProgress(0);
						pb_browsemode_progress.setMax(fileTotalNums);
						tv_browsemode_text.setText(getResources().getString(R.string.msg_receiving_photos) + "(" + currentNum + "/" + fileTotalNums + ")");
						btn_browsemode_cancel.setOnClickListener(onBrowseCancelListener);
					}
					else if (state == 1)
					{
						pb_browsemode_progress.setProgress(currentNum);
						tv_browsemode_text.setText(getResources().getString(R.string.msg_receiving_photos) + "(" + currentNum + "/" + fileTotalNums + ")");
					}
					
					break;
			}
		}
	};
	
	/** the handler for original bitmap download */
	private Handler downloadHandler = new Handler()
	{
		// Handles loader results and progress on the main thread; background loaders post
		// EXCEPTION and progress messages here.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what)
			{
				// Shows the failure state of the download bar and closes the message dialog;
				// isException itself is not set here.
				case EXCEPTION:
					setButtonMode(BUTTON_MODE_FAIL);
					if(mMessageDialog != null && mMessageDialog.isShowing())
					{
						mMessageDialog.dismiss();
					}
					
					break;
				
				// Starts DownLoadTask for the one queued original if no load is running; while
				// another load holds isConnectVQLibs the request waits for the next
				// UI_UPDATE_IMAGE.
				case DOWNLOAD_ORI:
					if (!isException && !isConnectVQLibs)
					{
						if (downloadOriList.size() > 0)
						{
							if (debug) Log.d(TAG, "downloadHandler, 下原圖");
							isConnectVQLibs = true;
							DownLoadTask adHandler = new DownLoadTask();
							adHandler.execute(downloadOriList.get(0));
						}
					}
					break;
				
				// Progress from the camera loaders, ignored after a cancel. The percentage is
				// currentSize / size * 100, clamped to 100, and both values are divided by 1024
				// for the MB text, e.g. size 2048 and currentSize 512 give 25 percent and
				// "0.5MB/2MB".
				case DOWNLOAD_UPDATE_BAR:
					if (!isBrowseDownloadCancel)
					{
						Bundle bundle = msg.getData();
						float size = bundle.getFloat("size");
						float currentSize = bundle.getFloat("currentSize");
						
						int percentage;
						percentage = (int) (currentSize / size * 100);
						if (percentage > 100)
						{
							percentage = 100;
						}
						
						Log.e("progress_edit",  " DOWNLOAD_UPDATE_BAR currentSize = " + currentSize + " , size = " + size + " ,percentage = " + percentage);
						
						tvDownloadSize.setText(mDecimalFormat.format(currentSize / 1024) + "MB/" + mDecimalFormat.format(size / 1024) + "MB");
						pbDownloadBar.setProgress(percentage);
					}
					
					break;
					
				// Progress from the Wi-Fi SD loader, where arg1 is the index and arg2 the percent.
				// The row's file_size in bytes is turned into MB and scaled by the percent, e.g.
				// 5242880 bytes at 40 percent shows "2MB/5MB"; nothing is drawn when no gallery
				// view carries that index.
				case DL_UPDATE_PROGRESS:
					if (!isBrowseDownloadCancel)
					{
						int index = msg.arg1;
						float size = Float.parseFloat(wifiFileList.get(index).get("file_size").toString()) / 1048576;
						size = (size * msg.arg2) / 100;
						View mView = myGallery.findViewWithTag(index);
						if (mView != null)
						{
							tvDownloadSize.setText(mDecimalFormat.format(size) + "MB/" + mDecimalFormat.format(Float.parseFloat(wifiFileList.get(index).get("file_size").toString()) / 1048576) + "MB");
							pbDownloadBar.setProgress(msg.arg2);
						}
					}
					break;
			}
		}
	};
	
	/** sets isTimeout when the wait time is over */
	private Handler timeoutHandler = new Handler(){
		// Receives the delayed message armed with timeout. Each polling loop clears this handler
		// when its step ends and otherwise polls isTimeout, resetting it to false after acting on
		// it.
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			isTimeout = true;
		}
	};
	
	/**
	  * the handler for events from the camera libraries
	*/
	private Handler VQhandler = new Handler(){
		// Receives events from WiFi_Function, with the codes wired in initWifiFunc, and from
		// PTPIPFunction, with its Event codes, on the main thread.
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			switch (msg.what)
			{
				// The camera cancelled a transfer. The flag makes the running loop delete its
				// partial file, and page_camera also tells the library to stop the partial
				// download.
				case VQ_MSGFORCANCELTRANSFER:
					if (debug) Log.d(TAG, "VQ_MSGFORCANCELTRANSFER : DSC cancel transfer");
					isBrowseDownloadCancel = true;
					if (isPartialDownloading && currentPageMode == page_camera)
					{
						if (debug) Log.d(TAG, "onItemSelected(), isPartialDownloadCanceled = true !!");
						timeoutHandler.removeCallbacksAndMessages(null);
						mWifiFunc.WiFi_Playback_CancelPartialDownload();
					}
					break;
					
				// A push request from either camera. With no load running, browse mode starts at
				// once. Otherwise the running partial download is cancelled and isPush stays set,
				// so UI_UPDATE_IMAGE replays VQ_setbrowsemode after the loader returns.
				case VQ_setbrowsemode:
				case Event.REQUEST_OBJECT_TRANSFER: // browse mode event of the G2F camera
					Log.e(TAG, "VQ_setbrowsemode");
					isPush = true;
					if (!isConnectVQLibs)
					{
						cameraPushPhotos();
					}
					else
					{
						if (debug) Log.d(TAG, "VQ_MSGFORCANCELTRANSFER : DSC cancel transfer");
						if (isPartialDownloading && currentPageMode == page_camera)
						{
							isBrowseDownloadCancel = true;
							if (debug) Log.d(TAG, "onItemSelected(), isPartialDownloadCanceled = true !!");
							timeoutHandler.removeCallbacksAndMessages(null);
							mWifiFunc.WiFi_Playback_CancelPartialDownload();
						}
						else if(isPartialDownloading && currentPageMode == page_camera_g2f)
						{
							isBrowseDownloadCancel = true;
							if (debug) Log.d(TAG, "onItemSelected(), isPartialDownloadCanceled = true !!");
							timeoutHandler.removeCallbacksAndMessages(null);
							
							// A failure to cancel is reported as EXCEPTION, which shows the
							// failure state.
							try
							{
								mPTPIPFunc.WiFiPTPIPCancel();
								mPTPIPFunc.WiFiPTPIPCheckForCancel();
							} catch (Exception e1) {
								e1.printStackTrace();
								downloadHandler.sendEmptyMessage(EXCEPTION);
							}
						}
					}
					break;
			}
		}
	};
	
	/*===========================================================================================*/
	
	/** 設定ui */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Keep on
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (debug) Log.i(TAG, "onCreate()");

		setContentView(R.layout.activity_single_camera_sd);
		
		// Reads the page mode, file list and start index from the intent before any view or path
		// uses them.
		processBundle();
		
		processView();	
		
		// Both checks call btnBack.performClick when the page must leave at once, which is why
		// processView runs before them. In that case the paths and the file list are not set up.
		if (!checkScreenState())
		{
			// Observers are registered only when the page stays; onDestroy removes both in every
			// case.
			getApplicationContext().registerScreenObserver(this);
			
			// Started before the Wi-Fi check, which may queue the leave job.
			mWorker.start();
			if (!checkWifiState())
			{
				getApplicationContext().registerWifiObserver(this);
				
	
				// Read once here for the adapter; onConfigurationChanged reads it again after a
				// rotation.
				statusbarHeight = getStatusBarHeight();
				// The folders must exist before any loader writes into TempPath, ThumbPath or
				// SavePath.
				setPath();
				mImageMediaScanner = new ImageMediaScanner(this);
				// Camera modes need the shared library object from the application; only when
				// initWifiFunc finds it does the list start loading.
				if (currentPageMode == page_camera || currentPageMode == page_camera_g2f)
				{
					if(initWifiFunc()){
					uiHandler.sendEmptyMessage(UI_GET_FILE_LIST);
					}else if(mWifiFunc != null || mPTPIPFunc != null){
						downloadHandler.sendEmptyMessage(EXCEPTION);
					}
				}
				else
				{
					uiHandler.sendEmptyMessage(UI_GET_FILE_LIST);
				}	
			}
		}
	}
	
	/**
	 * Returns the platform status_bar_height dimension in pixels, or 0 when the resource is not
	 * found; the value is passed to the adapter.
	 */
	public int getStatusBarHeight()
	{
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0)
		{
			result = getResources().getDimensionPixelSize(resourceId);
		}
		Log.i("wrenlog", "StatusBarHeight = " + result);
		return result;
	}
	
	/**
	 * Called instead of a restart for the changes this activity handles, so the views survive;
	 * only the button state and the adapter's screen size and status bar height are refreshed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if (debug) Log.e(TAG, "onConfigurationChanged");
		
		try
		{
			// Re-applies the current mode, which also shows the bars and restarts the 3 s hide
			// timer.
			setButtonMode(currentButtonMode);
			
			// Before UI_SET_GALLERY the adapter is null and the casts lead to a
			// NullPointerException; the catch logs it and the page goes on.
			if (myGallery != null)
			{
				WindowManager tempManager=getWindowManager();
				
				int window_width = tempManager.getDefaultDisplay().getWidth();
				int window_height = tempManager.getDefaultDisplay().getHeight();
				int statusbarHeight = getStatusBarHeight();
				
				((SingleCameraSDAdapter) myGallery.getAdapter()).setStatusbarHeight(statusbarHeight);
				((SingleCameraSDAdapter) myGallery.getAdapter()).setScreenH(window_height);
				((SingleCameraSDAdapter) myGallery.getAdapter()).setScreenW(window_width);
				((SingleCameraSDAdapter) myGallery.getAdapter()).notifyDataSetChanged();
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "error " + e.getMessage());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
		// Back is routed through btnBack so the key and the button share the isBack, isProcessData
		// and push checks; returning true marks the key as handled.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			Log.e(TAG, "onKeyDown");
			
			btnBack.performClick();
			
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/** 
	 * 每次回到此頁面時，檢查是否需要直接結束
	 * */
	@Override
	protected void onStart()
	{
		
		// Runs on every return to the page. Two preference values written elsewhere end the page
		// at once: isFromShareIntent in spShareMode, and a no_3g_goto value other than -1 in
		// no_3g.
		super.onStart();
			
		if (debug) Log.i(TAG, "onStart()");
		
		spShareMode = getSharedPreferences("spShareMode", 0);
		spetShareModeEditor = spShareMode.edit();
		boolean isFromShareIntent = spShareMode.getBoolean("isFromShareIntent", false);
		
		if(isFromShareIntent)
		{
			// isException is set first so background loops still running see it and stop; then the
			// index queues and every handler's pending messages are dropped.
			isException = true;
			downloadThumbList.clear();
			downloadOriList.clear();

			VQhandler.removeCallbacksAndMessages(null);
			uiHandler.removeCallbacksAndMessages(null);
			downloadHandler.removeCallbacksAndMessages(null);
			timeoutHandler.removeCallbacksAndMessages(null);
			
			// Only this share case ends the camera link before finishing; page_wifisd has no
			// session to end.
			if(currentPageMode == page_camera)
			{
				wifiFuncLeave();
				getApplicationContext().setWiFi_Function(null);
			}
			
			if(currentPageMode == page_camera_g2f)
			{
				processG2FEnd();
			}

			isConnectVQLibs = false;
			
			finish();
		}
		else
		{
			SharedPreferences spMainGoto = getSharedPreferences("no_3g", 0);
			spMainGoto.edit();
			// -1 is the default when the key is absent; any other value finishes the page without
			// ending the camera link.
			int iGoto= spMainGoto.getInt("no_3g_goto", -1);
			if (iGoto != -1)
			{
				isException = true;
				downloadThumbList.clear();
				downloadOriList.clear();
				
				VQhandler.removeCallbacksAndMessages(null);
				uiHandler.removeCallbacksAndMessages(null);
				downloadHandler.removeCallbacksAndMessages(null);
				timeoutHandler.removeCallbacksAndMessages(null);
				
				finish();
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (debug) Log.i(TAG, "onResume()");
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (debug) Log.i(TAG, "onPause()");
		
	}
	
	/** 掃描下載的圖片 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (debug) Log.i(TAG, "onStop()");
		
		// Each stop hands the file names collected through addScanFileName to the scanner.
		scanImageMedia();
	}
	
	/**
	 * Scanner errors are logged and ignored, so stopping goes on.
	 */
	private void scanImageMedia()
	{
		try
		{
			if(mImageMediaScanner != null)	
			{
				mImageMediaScanner.scan();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("robinlog", "Error scanImageMedia " + e.getMessage());
		}
	}
	
	/**
	 * Called after each manual save and each pushed photo; does nothing before onCreate has
	 * created the scanner.
	 */
	private void addScanFileName(String fileName)
	{
		try
		{
			if(mImageMediaScanner != null)	
			{
				mImageMediaScanner.addDownloadFileName(fileName);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("robinlog", "Error addScanFileName " + e.getMessage());
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (debug) Log.i(TAG, "onDestroy()");
		
		if (debug) Log.i("robin", "onDestroy");
		
		// Removes both observers even when onCreate never registered them, then stops the worker
		// thread.
		getApplicationContext().removeWifiObserver(this);
		getApplicationContext().removeScreenObserver(this);
		
		endThread();
	}
	
	/**
	 * Deletes children before their folder, because File.delete fails on a non-empty directory; a
	 * plain file is deleted directly.
	 */
	void DeleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();
	}
	
	/** processing intent */
	private void processBundle()
	{
		// The currentPageMode extra must be present, since equals on a null value throws. Any
		// value other than the two camera names selects page_wifisd, which also reads currentPath.
		Intent intent = getIntent();
		if (intent != null)
		{
			String tempPage = intent.getStringExtra("currentPageMode");
			if (tempPage.equals("PAGE_MODE_CAMERA"))
			{
				currentPageMode = page_camera;
			}
			else if(tempPage.equals("PAGE_MODE_CAMERA_G2F"))
			{
				currentPageMode = page_camera_g2f;
			}
			else
			{
				currentPageMode = page_wifisd;
				currentPath = intent.getStringExtra("currentPath");
			}
			
			// The list goes to cameraFileList or wifiFileList by mode; the same object is
			// normalized in place, so the stored list sees the shortened names.
			Serializable tempList = intent.getSerializableExtra("file_list");
			if (tempList instanceof ArrayList)
			{
				if (currentPageMode == page_camera || currentPageMode == page_camera_g2f)
				{
					cameraFileList =  (ArrayList<HashMap<String, Object>>) tempList;
					if (debug) Log.i(TAG, "processBundle(), cameraFileList = " + cameraFileList);
				}
				else
				{
					wifiFileList = (ArrayList<HashMap<String, Object>>) tempList;
					if (debug) Log.i(TAG, "processBundle(), wifiFileList = " + wifiFileList);
				}				
				normalizeFileNames((ArrayList<HashMap<String, Object>>) tempList);
			}
			
			firstChooseIndex = intent.getIntExtra("choose_index", 0);
			
			if (debug) Log.i(TAG, "processBundle(), firstChooseIndex = " + firstChooseIndex);
		}
	}
	
	/** keeps only the last path element of the listed file names */
	private void normalizeFileNames(ArrayList<HashMap<String, Object>> list)
	{
		// Both name keys are reduced to their last path element, so TempPath + name and SavePath +
		// name point directly into those folders. Null rows and null values are skipped, and a
		// value is rewritten only when it changes.
		String[] keys = { "file_name", "ori_file_name" };
		for (HashMap<String, Object> item : list)
		{
			if (item == null)
			{
				continue;
			}
			for (String key : keys)
			{
				Object value = item.get(key);
				if (value != null)
				{
					String name = value.toString();
					String localName = localFileName(name);
					if (!localName.equals(name))
					{
						item.put(key, localName);
					}
				}
			}
		}
	}
	
	/** @return the last path element of a file name */
	private static String localFileName(String name)
	{
		// Takes the text after the last '/', or the whole string when there is none, since
		// lastIndexOf gives -1 and substring then starts at 0. e.g. "DCIM/100/IMG.JPG" gives
		// "IMG.JPG", and "a/.." gives "..", which becomes "__".
		String result = name.substring(name.lastIndexOf('/') + 1);
		// A bare "." or ".." would name the folder itself or its parent, so every dot in it is
		// replaced.
		if (result.equals(".") || result.equals(".."))
		{
			result = result.replace('.', '_');
		}
		return result;
	}
	
	/** initializing View
	 */
	private void processView()
	{
		// Only finds views and wires the three title buttons; the browse cancel button gets its
		// listener when a push starts.
		btnBack = (Button) findViewById(R.id.btn_back);
		ibtnSaveToPhone = (ImageButton) findViewById(R.id.ibtn_save_to_phone);
		ibtnShare = (ImageButton) findViewById(R.id.ibtn_share);
		llTitle = (LinearLayout) findViewById(R.id.ll_title);
		myGallery = (MyGallery) findViewById(R.id.gl_mygallery);
		rlDownloadGroup = (RelativeLayout) findViewById(R.id.rl_download_group);
		llSaveGroup = (LinearLayout) findViewById(R.id.ll_save_group);
		pbDownloadBar = (ProgressBar) findViewById(R.id.pb_download_bar);
		tvDownloadSize = (TextView) findViewById(R.id.tv_download_size);
		tvDownloadText = (TextView) findViewById(R.id.tv_download_text);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		
		btnBack.setOnClickListener(onBackClickListener);
		ibtnSaveToPhone.setOnClickListener(onSaveClickListener);
		ibtnShare.setOnClickListener(onShareClickListener);
		
		rl_browsemode = (RelativeLayout) findViewById(R.id.rl_browsemode);
		pb_browsemode_progress = (ProgressBar) findViewById(R.id.pb_browsemode_progress);
		tv_browsemode_text = (TextView) findViewById(R.id.tv_browsemode_text);
		btn_browsemode_cancel = (Button) findViewById(R.id.btn_browsemode_cancel);
		
	}
	
	/** 設定下載的位置及縮圖位置 ，in onCreate
	 * */
	private void setPath(){
		
		// Local_Save_Path names a folder under CommonData.IMAGE_DOWNLOAD_PATH. When it is empty,
		// DCIM is stored and "DCIM/" used; otherwise a trailing slash is added, so "Photos" gives
		// IMAGE_DOWNLOAD_PATH + "Photos/".
		SettingData = getSharedPreferences("Setting_Record", 0);
		SettingDataEditor = SettingData.edit();
		String localFolder = SettingData.getString("Local_Save_Path", "");
		
		if (localFolder == null || localFolder.equals(""))
		{
			SettingDataEditor.putString("Local_Save_Path", "DCIM");
			SettingDataEditor.commit();
			localFolder = "DCIM/";
		}
		else
		{
			if (!localFolder.endsWith("/"))
			{
				localFolder += "/";
			}
		}
		
		SavePath = CommonData.IMAGE_DOWNLOAD_PATH + localFolder;
		
		// mkdirs also creates missing parents; an existing folder is left alone.
		File f = new File(TempPath);
		if(!f.exists()){
			f.mkdirs();
		}
		 
		File f1 = new File(ThumbPath);
		if(!f1.exists()){
			f1.mkdirs();
		}
		 
		File f2 = new File(SavePath);
		if(!f2.exists()){
			f2.mkdirs();
		}
	}

	/**
	 * Narrows the return type so observer registration and the shared library objects need no
	 * casts elsewhere; the application object must be an ApplicationHelper or this throws
	 * ClassCastException.
	 */
	@Override
	public ApplicationHelper getApplicationContext()
	{
		return (ApplicationHelper) super.getApplicationContext();
	}
	
	/** 
	 * initializing WifiFunc
	 */
	private boolean initWifiFunc()
	{
		// Returns true when the mode's library object exists in the application. page_wifisd
		// returns false, but onCreate does not call this in that mode.
		boolean result = false;
		
		if (currentPageMode == page_camera)
		{
			mWifiFunc = getApplicationContext().getGlobalWiFi_Function();
			if (mWifiFunc != null)
			{
				// Restricts browsing to JPEG files and routes the library's events to VQhandler;
				// VQ_setbrowsemode and VQ_MSGFORCANCELTRANSFER are the codes VQhandler acts on.
				mWifiFunc.setBrowseOnlyJPG(true);
				mWifiFunc.WiFi_SetHandler(VQhandler,
						0,
						1,
						VQ_setbrowsemode,
						3,
						4,
						5,
						6,
						VQ_MSGFORCANCELTRANSFER);
				
				result = true;
			}
		}
		else if (currentPageMode == page_camera_g2f)
		{
			mPTPIPFunc = getApplicationContext().getGlobalPTPIPFunction();
			if (mPTPIPFunc != null)
			{
				// The PTPIPFunction sends its Event codes to the same VQhandler.
				mPTPIPFunc.WiFiPTPIPSetEventHandler(VQhandler);
				
				result = true;
			}
		}
		
		return result;		
	}
	
	/** keeps at most two pending thumbnails
	 * */
	private void checkDownloadThumbList()
	{
		// Trims from the front, keeping the two newest positions, e.g. [3, 4, 5, 6] becomes [5,
		// 6]; a list of two or fewer is left unchanged.
		while (downloadThumbList.size() > 2)
		{
			if(debug)Log.w(TAG, "UI_UPDATE_IMAGE, 下縮圖  , be removed,  position = " + String.valueOf(downloadThumbList.get(0)));
			downloadThumbList.remove(0);
		}
	}
	
	/** visibility of ProgressDialog
	 *  */
	private void setProgress(boolean enable)
	{
		if (enable)
		{
			// The dialog is built once and reused; hiding only dismisses it.
			if (mProgressDialog == null)
			{
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setTitle("");
				mProgressDialog.setMessage(getString(R.string.text_loading));
				mProgressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.ic_loading));
				mProgressDialog.show();
			}
			else
			{
				mProgressDialog.show();
			}
		}
		else
		{
			if (mProgressDialog != null && mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
		}
	}
	
	/** 底部的download bar: downloading, failed, successful, init
	 * @param mode
	 * @see {@link #BUTTON_MODE_BAR}
	 * @see {@link #BUTTON_MODE_FAIL}
	 * @see {@link #BUTTON_MODE_SAVE}
	 * @see {@link #BUTTON_MODE_INIT} */
	private void setButtonMode(int mode)
	{
		// Every call shows both bars and restarts the 3 s hide timer before the mode-specific
		// part, so any state change keeps the bars visible for 3 s.
		llTitle.setVisibility(View.VISIBLE);
		llSaveGroup.setVisibility(View.VISIBLE);
		uiHandler.removeMessages(UI_COUNT_TO_HIDE_BAR);
		uiHandler.removeMessages(UI_SHOW_BAR);
		uiHandler.sendEmptyMessageDelayed(UI_COUNT_TO_HIDE_BAR, 3000);
		
		switch (mode)
		{
			// Download running: progress cleared, bar shown, save and share dimmed to alpha 150 of
			// 255 and disabled.
			case BUTTON_MODE_BAR:
				currentButtonMode = BUTTON_MODE_BAR;
				
				pbDownloadBar.setProgress(0);
				pbDownloadBar.setSecondaryProgress(0);
				tvDownloadSize.setText("");
				tvDownloadText.setText("");
				rlDownloadGroup.setVisibility(View.VISIBLE);
				ibtnSaveToPhone.getDrawable().setAlpha(150);
				ibtnShare.getDrawable().setAlpha(150);
				ibtnSaveToPhone.setEnabled(false);
				ibtnShare.setEnabled(false);
				break;
				
			// New selection: the same as BUTTON_MODE_BAR but with the bar hidden.
			case BUTTON_MODE_INIT:
				currentButtonMode = BUTTON_MODE_INIT;
				
				pbDownloadBar.setProgress(0);
				pbDownloadBar.setSecondaryProgress(0);
				tvDownloadSize.setText("");
				tvDownloadText.setText("");
				rlDownloadGroup.setVisibility(View.INVISIBLE);
				ibtnSaveToPhone.getDrawable().setAlpha(150);
				ibtnShare.getDrawable().setAlpha(150);
				ibtnSaveToPhone.setEnabled(false);
				ibtnShare.setEnabled(false);
				break;
				
			// Original loaded: buttons at full alpha and enabled; progress values are not reset
			// here.
			case BUTTON_MODE_SAVE:
				currentButtonMode = BUTTON_MODE_SAVE;
				
				rlDownloadGroup.setVisibility(View.INVISIBLE);
				ibtnSaveToPhone.getDrawable().setAlpha(255);
				ibtnShare.getDrawable().setAlpha(255);
				ibtnSaveToPhone.setEnabled(true);
				ibtnShare.setEnabled(true);
				break;
				
			// In camera modes a fileError entry means a loader marked the file unusable, and the
			// bar is hidden instead of showing an error. Otherwise the bar shows the no-space or
			// the download error text, chosen by isNoSpace, which the loaders set after a null
			// result and which is cleared once used.
			case BUTTON_MODE_FAIL:
				currentButtonMode = BUTTON_MODE_FAIL;
				
				if (currentPageMode == page_camera || currentPageMode == page_camera_g2f)
				{
					boolean isError = false;
					if (cameraFileList.get(currentSelectedPoi).get("fileError") != null)
					{
						isError = true;
					}
					if (isError)
					{
						setProgress(false);
						rlDownloadGroup.setVisibility(View.INVISIBLE);
						ibtnSaveToPhone.getDrawable().setAlpha(150);
						ibtnShare.getDrawable().setAlpha(150);
						ibtnSaveToPhone.setEnabled(false);
						ibtnShare.setEnabled(false);
					}
					else
					{
						setProgress(false);
						pbDownloadBar.setProgress(0);
						pbDownloadBar.setSecondaryProgress(100);
						if (isNoSpace)
						{
							tvDownloadText.setText(R.string.sdcard_no_space);
						}
						else
						{
							tvDownloadText.setText(R.string.msg_download_error);
						}
						isNoSpace = false;						
						rlDownloadGroup.setVisibility(View.VISIBLE);
						tvDownloadSize.setText("");
						ibtnSaveToPhone.getDrawable().setAlpha(150);
						ibtnShare.getDrawable().setAlpha(150);
						ibtnSaveToPhone.setEnabled(false);
						ibtnShare.setEnabled(false);
					}
				}
				else
				{
					setProgress(false);
					pbDownloadBar.setProgress(0);
					pbDownloadBar.setSecondaryProgress(100);
					if (isNoSpace)
					{
						tvDownloadText.setText(R.string.sdcard_no_space);
					}
					else
					{
						tvDownloadText.setText(R.string.msg_download_error);
					}
					isNoSpace = false;	
					rlDownloadGroup.setVisibility(View.VISIBLE);
					tvDownloadSize.setText("");
					ibtnSaveToPhone.getDrawable().setAlpha(150);
					ibtnShare.getDrawable().setAlpha(150);
					ibtnSaveToPhone.setEnabled(false);
					ibtnShare.setEnabled(false);
				}
				break;
		}
		
		// Camera modes show a generated title, e.g. position 4 gives "thumb_4.jpg"; Wi-Fi SD shows
		// the row's file_name.
		if (currentPageMode == page_camera || currentPageMode == page_camera_g2f)
		{
			tvTitle.setText("thumb_" + currentSelectedPoi + ".jpg");
		}
		else
		{
			tvTitle.setText(wifiFileList.get(currentSelectedPoi).get("file_name").toString());
		}		
	}

	/** 點back後停用所有操作
	 * */
	private void disableAllView()
	{
		btnBack.setEnabled(false);
		myGallery.setScrollEnable(false);
		ibtnSaveToPhone.setEnabled(false);
		ibtnShare.setEnabled(false);
	}
	
	/** doBack */
	private void doBack()
	{
		// Set first so later presses and UI_UPDATE_IMAGE know leaving has begun.
		isBack = true;
		// Each mode cancels its running partial download and clears isPartialDownloading; the
		// loader then returns, and its task's onPostExecute posts UI_UPDATE_IMAGE, which calls
		// preBack.
		if (isPartialDownloading && currentPageMode == page_camera)
		{					
			if (debug) Log.d(TAG, "onBackClickListener() : WiFi_Playback_CancelPartialDownload !");
			isBrowseDownloadCancel = true;
			mWifiFunc.WiFi_Playback_CancelPartialDownload();
			isPartialDownloading = false;
		}
		else if(isPartialDownloading && currentPageMode == page_camera_g2f)
		{
			if (debug) Log.d(TAG, "onBackClickListener() : WiFi_Playback_CancelPartialDownload !");
			isBrowseDownloadCancel = true;
			
			// Cancel errors are only printed, and leaving goes on.
			try{
				mPTPIPFunc.WiFiPTPIPCancel();
				mPTPIPFunc.WiFiPTPIPCheckForCancel();
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			isPartialDownloading = false;
		}
		else if(isPartialDownloading && currentPageMode == page_wifisd)
		{
			if (debug) Log.d(TAG, "onBackClickListener() : wifisd CancelPartialDownload !");
			isBrowseDownloadCancel = true;
			isPartialDownloading = false;
		}
		
		// Leaves at once only when no load runs; otherwise UI_UPDATE_IMAGE calls preBack later.
		if (!isConnectVQLibs && !isProcessData)
		{
			preBack();
		}
	}
	
	/** preBack */
	private void preBack()
	{
		// isConnectVQLibs stops any further load from starting, and isProcessData stops doBack and
		// UI_UPDATE_IMAGE from calling preBack again.
		isConnectVQLibs = true;
		isProcessData = true;
		
		// isNeedLeaveAPI is set only by the Wi-Fi checks, when the state is none of the connected
		// ones; then the library session is ended before finishing, while a normal Back finishes
		// directly.
		if (isNeedLeaveAPI)
		{
			leaveAPI();
		}
		else
		{
			startBack();
		}
	}
	
	/**
	 * Runs disconnectFromCamera for UI_LEAVE_API; leaveAPI posts here, so the disconnect happens
	 * after the current message finishes.
	 */
	private Handler mControlHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			super.handleMessage(msg);
			
			switch (msg.what)
			{
				case UI_LEAVE_API:
					disconnectFromCamera();					
					break;
			}
		}
	};
	
	/** leaveAPI */
	private void leaveAPI()
	{
		mControlHandler.sendEmptyMessage(UI_LEAVE_API);
	}
	
	/** startBack */
	private void startBack()
	{
		// Drops every pending index and handler message so nothing new starts after finish; then
		// the message dialog is closed, the Wi-Fi observer removed and result code 401 set.
		downloadThumbList.clear();
		downloadOriList.clear();
		
		VQhandler.removeCallbacksAndMessages(null);
		timeoutHandler.removeCallbacksAndMessages(null);
		uiHandler.removeCallbacksAndMessages(null);
		downloadHandler.removeCallbacksAndMessages(null);
		
		if (mMessageDialog != null && mMessageDialog.isShowing())
		{
			mMessageDialog.dismiss();
		}
		
		if (debug) Log.i(TAG, "btnBack..");

		getApplicationContext().removeWifiObserver(this);
		
		setResult(401);
		
		finish();
	}

	/** @param src 來源
	  * @param dst 目的</br></br>
	  * 複製file */
	public void copy(File src, File dst) throws IOException
	{
	    // The nested try/finally closes the output before the input, and still closes the input
	    // when opening the output throws; data moves in 1 KB chunks.
	    InputStream in = new FileInputStream(src);
	    try
	    {
	        OutputStream out = new FileOutputStream(dst);
	        try
	        {
	            // Transfer bytes from in to out
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = in.read(buf)) > 0)
	            {
	                out.write(buf, 0, len);
	            }
	        }
	        finally
	        {
	            out.close();
	        }
	    }
	    finally
	    {
	        in.close();
	    }
	}
	
	/** @param index the position in gallery whose Bitmap need to be loading
	 * 載入相機縮圖 */
	synchronized Bitmap loadWiFiBitmapForCamera(final int index)
	{
		// Runs on LoadImageTask's worker thread. Returns the decoded thumbnail, also handed to the
		// adapter with addBitmap, or null on exception or failure.
		if (isException)
		{
			return null;
		}
		
		Bitmap mBitmap = null;
	
		if (debug) Log.d(TAG, "下縮圖執行緒 開始!!");
		
		if(currentPageMode == page_camera)
		{
			try
			{
				Log.i(TAG, "gh680 download thumb start");
				
				HashMap<String, Object> hMap = cameraFileList.get(index);
				// folder_id and file_id must be present and numeric; otherwise parsing throws, the
				// catch logs it and null is returned.
				int folderNum = Integer.parseInt(hMap.get("folder_id").toString());
				int objectNumInFolder = Integer.parseInt(hMap.get("file_id").toString());
				
				
				int fileError = 0;
				if (hMap.get("fileError") != null)
				{
					fileError = Integer.parseInt(hMap.get("fileError").toString());
				}
				
				// The cache name depends only on the folder and file ids, so a thumbnail fetched
				// once is read from ThumbPath on later visits.
				String fileName = CommonData.getThumbnailName(folderNum, objectNumInFolder);
				// A row already marked with fileError 1 gets the error drawable without asking the
				// camera.
				if (fileError == 1)
				{
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_error);
					singleCameraAdapter.addBitmap(index, bitmap);
					
					return bitmap;
				}
				else
				{
					if(isException)
					{
						return null;
					}
					else
					{
						// Passes TempPath and ThumbPath to the library before the cache check and
						// the request.
						mWifiFunc.SetStorePath(TempPath, ThumbPath);
						File checkFile = new File(ThumbPath + fileName);
						if(checkFile.exists())
						{
							if(debug)Log.d(TAG, "thumb: " + fileName + " is exist!!!");
							
							mBitmap = decodeSampledBitmapFromResource(ThumbPath + fileName, reqWidth, reqHeight); 
							singleCameraAdapter.addBitmap(index, mBitmap);
							
							return mBitmap;
						}
						else
						{
					
							if (isException)
							{
								return null;
							}
							
							Log.e("robin", "thumbnail: download.. objectNumInFolder = " + objectNumInFolder);
							
							// Arms the 30 s timeout, requests the thumbnail and then polls its
							// status: 1 done, 2 error, 3 file error, any other value still
							// running.
							timeoutHandler.sendEmptyMessageDelayed(0, timeout);
							mWifiFunc.WiFi_Playback_GetNormalThumb(folderNum, objectNumInFolder, fileName);
							
							while (true)
							{
								// isException is set only in onStart, so leaving the page through
								// there also ends this wait.
								if (isException)
								{
									break;
								}
								else
								{
									int status = mWifiFunc.WiFi_Playback_GetNormalThumb_CheckStatus();
	
									if (status == 1)
									{
										if (debug) Log.e(TAG, "WiFi_Playback_GetObject ok");
										timeoutHandler.removeCallbacksAndMessages(null);
		
										mBitmap = decodeSampledBitmapFromResource(ThumbPath + fileName, reqWidth, reqHeight);
										singleCameraAdapter.addBitmap(index, mBitmap);	
										
										Log.e("robin", "thumbnail: download ok! objectNumInFolder = " + objectNumInFolder);
		
										break;
									}
									else if (status == 2)
									{
										// A transfer error is reported as EXCEPTION, so the
										// download bar shows the failure state.
										if (debug) Log.e(TAG, "WiFi_Playback_GetObject exception!!");
										
										timeoutHandler.removeCallbacksAndMessages(null);
										
										downloadHandler.sendEmptyMessage(EXCEPTION);

										Log.e("robin", "thumbnail: download exception! objectNumInFolder = " + objectNumInFolder);

		
										break;
									}
									else if (status == 3)
									{
										// A file error ends the wait with a null thumbnail and no
										// failure message.
										Log.e(TAG, "WiFi_Playback_GetObject File error!!");
										
										timeoutHandler.removeCallbacksAndMessages(null);
		
										break;
									}
									else
									{
										// With no final status, only the isTimeout flag set by
										// timeoutHandler ends the wait; it is reset for the next
										// loop.
										if (isTimeout)
										{
											isTimeout = false;
											
											if (debug) Log.e(TAG, "WiFi_Playback_GetObject too long!!");
										
											timeoutHandler.removeCallbacksAndMessages(null);
											
											downloadHandler.sendEmptyMessage(EXCEPTION);
		
											Log.e("robin", "thumbnail: download too long! objectNumInFolder = " + objectNumInFolder);
		
											break;
										}
									}
								}
							}
						}	
					}
				}				
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Log.e(TAG, "ERROR loadWiFiBitmapForCamera()..gh6800. " + String.valueOf(e.getClass()) + " ," + e.getMessage());
			}
			
			Log.i(TAG, "gh680 download thumb end");
			
		}
		else if(currentPageMode == page_camera_g2f)
		{
			try
			{
				// In page_camera_g2f, file_id is stored as an Integer and folder 0 is used for the
				// cache name.
				int g2fFileId = (Integer) cameraFileList.get(index).get("file_id");
				int g2fFolderId = 0;			
				
				String fileName = CommonData.getThumbnailName(g2fFolderId, g2fFileId);
				File checkFile = new File(ThumbPath + fileName);
				
				if(checkFile.exists())
				{
					if(debug)Log.d(TAG, "thumb: " + fileName);
					
					mBitmap = decodeSampledBitmapFromResource(ThumbPath + fileName, reqWidth, reqHeight); 
					if (mBitmap != null)
					{
						singleCameraAdapter.addBitmap(index, mBitmap);
						
						// Recording file_name stops onImageUpdateListener from queueing this
						// position again.
						cameraFileList.get(index).put("file_name", fileName);
					}
				}
				else
				{
					// The thumbnail is written straight to its cache path; afterwards the file's
					// presence decides success.
					mPTPIPFunc.WiFiPTPIPSetStorePath(ThumbPath + fileName);
					mPTPIPFunc.WiFiPTPIPGetCurrentThumbnail(g2fFolderId, g2fFileId);
					
					Log.e(TAG, "WiFi_Playback_GetNormalThumb ok");
					
					File checkFile3 = new File(ThumbPath + fileName);
					if (checkFile3.exists())
					{
						mBitmap = decodeSampledBitmapFromResource(ThumbPath + fileName, reqWidth, reqHeight); 
						if (mBitmap != null)
						{
							cameraFileList.get(index).put("file_name", fileName);
							singleCameraAdapter.addBitmap(index, mBitmap);
						}
					}
					else
					{
						Log.e(TAG, "file error !");
						// A missing file marks the row with fileError 1, so the original loader
						// returns null for it and BUTTON_MODE_FAIL hides the bar.
						cameraFileList.get(index).put("fileError", 1);
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_error);
						singleCameraAdapter.addBitmap(index, bitmap);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
				// Any exception here posts EXCEPTION; the method still returns whatever bitmap was
				// decoded.
				downloadHandler.sendEmptyMessage(EXCEPTION);
			}
		}
		
		return mBitmap;
	}
	
	/** download Icon thumbnail */
	synchronized Bitmap loadWiFiBitmapForWiFiSD(int index)
	{
		// Looks in three places: the original in TempPath, the cached thumbnail in ThumbPath, then
		// icon_url, whose image is decoded and cached. Rows need file_type, file_name and icon_url
		// entries; a missing one throws NullPointerException, which the catches here do not
		// handle.
		Bitmap mBitmap = null;
		
		HashMap<String, Object> hMap = wifiFileList.get(index);
		hMap.get("file_type").toString();
		String fileName = hMap.get("file_name").toString();
		String iconURL = hMap.get("icon_url").toString();
		
		File oriFile = new File(TempPath + fileName);
		if(oriFile.exists())
		{
			Log.d(TAG, "原圖  " + fileName + "is exist!!!");
			Log.v(TAG, "TempPath + fileName = " + TempPath + fileName);
			
			mBitmap = decodeSampledBitmapFromResource(TempPath + fileName, reqWidth, reqHeight);
			if(mBitmap != null)
			{
				singleCameraAdapter.addBitmap(index, mBitmap);
				
				return mBitmap;
			}
		}
		
		File checkFile = new File(ThumbPath + fileName);
		if(checkFile.exists())
		{
			Log.d(TAG, "縮圖  " + fileName + "is exist!!!");
			Log.v(TAG, "ThumbPath + fileName = " + ThumbPath + fileName);
			
			mBitmap = decodeSampledBitmapFromResource(ThumbPath + fileName, reqWidth, reqHeight);
			if(mBitmap != null)
			{
				singleCameraAdapter.addBitmap(index, mBitmap);
				
				return mBitmap;
			}
		}
		
		Log.d(TAG, fileName + "is not exist!!!");
		// Network fetch with 4 s connect and read timeouts; the whole image is buffered in memory
		// before decoding.
		try
		{
			URL url = new URL(iconURL);
	
			URLConnection urlConnection = url.openConnection();
	        urlConnection.setConnectTimeout(4000);
	        urlConnection.setReadTimeout(4000);
			urlConnection.connect();
			
			InputStream is = new BufferedInputStream(urlConnection.getInputStream());
			BufferedInputStream bis = new BufferedInputStream(is, 8192);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
		
			final byte[] buffer = new byte[1024];
			int len = 0;
			try
			{
				// The streams are closed in finally even when a read throws.
				while ((len = bis.read(buffer)) != -1)
				{
					out.write(buffer, 0, len);
				}
			}
			finally
			{
				out.close();
				bis.close();
				is.close();
			}
			if (out != null)
			{
				byte[] data = out.toByteArray();
				
				// Two-pass decode: the first pass with inJustDecodeBounds reads only the size,
				// from which calculateInSampleSize picks the scale for the second pass.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
				options.inJustDecodeBounds = false;
				mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				singleCameraAdapter.addBitmap(index, mBitmap);
				
				File tempFile = new File(ThumbPath);
				if (!tempFile.exists())
				{
					tempFile.mkdirs();
				}

				// Only a decoded bitmap is saved, as JPEG into ThumbPath under the same file name,
				// so the next call finds it in the cache.
				if (mBitmap != null)
				{
					saveOneBitmap(mBitmap, checkFile);
				}
				
				Log.e(TAG, "loading completed = " + iconURL);
			}

		}
		catch (MalformedURLException e)
		{
			// A malformed icon_url is logged and null returned.
			Log.e(TAG, "empty = " + iconURL);
			e.printStackTrace();
			
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return mBitmap;
	}

	/**儲存縮圖 */
	public void saveOneBitmap(Bitmap bmp, File path)
	{
		// Writes the bitmap as JPEG at quality 100; on IOException the stream is closed and the
		// partly written file deleted.
		OutputStream _outStream = null;
		try
		{
			_outStream = new FileOutputStream(path);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, _outStream);
			_outStream.flush();
			_outStream.close();
			_outStream = null;
		}
		catch (IOException e)
		{
			Log.e(TAG, "saveOneBitmap fail " + String.valueOf(e.getClass()) + " , " + e.getMessage());
			if (_outStream != null)
			{
				try
				{
					_outStream.close();
				}
				catch (IOException e2)
				{
					e2.printStackTrace();
				}
			}
			path.delete();
		}
	}
	
	/** download the original image from the camera
	 * */
	synchronized Bitmap loadOriginalBitmapForCameraByPartial(final int index)
	{
		// Fetches the full image for a position, writes it under TempPath and returns a
		// downsampled bitmap, also passed to addOriBitmap. Returns null on error, cancel, timeout
		// or a row marked bad; in the download branches a null result sets isNoSpace from the
		// free-space check.
		if (isException)
		{
			return null;
		}
		
		Bitmap mBitmap = null;
		String fileName = "";
		
		if (debug) Log.d(TAG, "下原圖執行緒 開始!!");
			
		HashMap<String, Object> hMap = cameraFileList.get(index);
		int folderNum = Integer.parseInt(hMap.get("folder_id").toString());
		int objectNumInFolder = Integer.parseInt(hMap.get("file_id").toString());
		
		if (debug) Log.i(TAG, "index= " + index + " ,folderNum= " + folderNum + " ,objectNumInFolder= " + objectNumInFolder);
		
		int fileError = 0;
		if (hMap.get("fileError") != null)
		{
			fileError = Integer.parseInt(hMap.get("fileError").toString());
		}
		
		if (fileError == 1)
		{
			return null;
		}
		else
		{
			if (isException)
			{
				return null;
			}
			else
			{
				// page_camera path: a cached copy under ori_file_name is decoded first; otherwise
				// object info is requested and the partial download runs with progress sent to
				// downloadHandler.
				if (currentPageMode == page_camera)
				{		
					Log.e("robin", "thumbnail: WiFi_Playback_GetObjectInfo, objectNumInFolder = " + objectNumInFolder);
					if (hMap.get("ori_file_name") != null)
					{
						fileName = hMap.get("ori_file_name").toString();
						File checkFile2 = new File(TempPath + fileName);
						if (checkFile2.exists())
						{
							if(debug)Log.d(TAG, "temp: " + fileName + " is exist!!!");
							
							mBitmap = decodeSampledBitmapFromResource(TempPath + fileName, reqWidth, reqHeight); 
							if (mBitmap != null)
							{
								singleCameraAdapter.addOriBitmap(index, mBitmap);
								
								return mBitmap;
							}
						}
					}					
					
					try
					{
						mWifiFunc.WiFi_Playback_GetObjectInfo(folderNum, objectNumInFolder);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						Log.e(TAG, "ERROR mWifiFunc.WiFi_Playback_GetObjectInfo() " + String.valueOf(e.getClass()) + " ," + e.getMessage());
					}
					
					Log.i(TAG, "after getObjectInfo ");
					
					// Waits for the info request: 1 ready, 2 error, also used when the status call
					// throws, and other values keep polling until timeout. The code reads the file
					// info afterwards even after an error or timeout.
					timeoutHandler.sendEmptyMessageDelayed(0, timeout);
					
					while (true)
					{								
						int stat;
						try
						{
							stat = mWifiFunc.WiFi_Playback_GetObjectInfo_CheckStatus();
						}
						catch(Exception e)
						{
							e.printStackTrace();
							Log.e(TAG, "ERROR mWifiFunc.WiFi_Playback_GetObjectInfo_CheckStatus() " + String.valueOf(e.getClass()) + " ," + e.getMessage());
							stat = 2;
						}
						
						if (stat == 1)
						{								
							Log.e(TAG, "WiFi_Playback_GetObjectInfo ok");
							timeoutHandler.removeCallbacksAndMessages(null);
							
							Log.e("robin", "GetObjectInfo ok, objectNumInFolder= " + objectNumInFolder);
							
							break;
						}
						else if (stat == 2)
						{
							Log.e(TAG, "WiFi_Playback_GetObjectInfo exception!!");
							timeoutHandler.removeCallbacksAndMessages(null);
							
							Log.e("robin", "GetObjectInfo exception, objectNumInFolder= " + objectNumInFolder);
							
							break;
						}
						else
						{
							if (isTimeout)
							{
								isTimeout = false;
								timeoutHandler.removeCallbacksAndMessages(null);
								Log.e("robin", "GetObjectInfo too long, objectNumInFolder= " + objectNumInFolder);
								break;
							}
						}
					}
					
					Log.i(TAG, "after CheckStatus ");
					
					sPTPIP_ObjectInfo fileInfo = mWifiFunc.WiFi_Playback_GetFileInfo(folderNum, objectNumInFolder);
					fileName = fileInfo.filename;
					String captureDate = fileInfo.captureDate;
					
					Log.e("roobin", "captureDate = " + captureDate);
					
					// Builds a local name from the base name without its extension plus
					// CommonData.getCurrentTimeStamp() plus ".jpg", e.g. "IMG_0001.JPG" becomes
					// "IMG_0001", the timestamp and ".jpg". The camera name must contain a dot for
					// substring to work.
					String tempFileName = localFileName(fileInfo.filename);
					String tempFileName2 = tempFileName.substring(0, tempFileName.lastIndexOf("."));
					String oriFileName = tempFileName2 + CommonData.getCurrentTimeStamp() + ".jpg";
					long fileSize = fileInfo.ObjectCompressSize;
					
					// The row keeps the local name in ori_file_name, the camera's name in
					// file_name and the compressed size in file_size; save, share and the
					// thumbnail queue read these entries.
					hMap.put("ori_file_name", oriFileName);
					hMap.put("file_name", fileName);
					hMap.put("file_size", fileSize);
					
					int width = fileInfo.ImagePixWidth;
					int height = fileInfo.ImagePixHeight;
					// Zero width or height marks the file unusable, and the loader returns null
					// without downloading.
					if(width == 0 || height == 0)
					{
						fileError = 1;
						hMap.put("fileError", 1);
					}
					
					
					// Size in KB, sent as the total in DOWNLOAD_UPDATE_BAR.
					float size = Float.parseFloat(hMap.get("file_size").toString()) / 1024;	// KB
					fileName = hMap.get("ori_file_name").toString();
					
					if (hMap.get("fileError") != null)
					{
						fileError = Integer.parseInt(hMap.get("fileError").toString());
					}
					
					if (fileError == 1)
					{
						return null;
					}
					else
					{
						mWifiFunc.SetStorePath(TempPath, ThumbPath);
						
						Log.e("robin", "ori: objectNumInFolder = " + objectNumInFolder);
						
						// Starts the transfer of the object under fileName, then arms the timeout
						// for the polling loop.
						mWifiFunc.WiFi_Playback_GetObjectPartial(folderNum, objectNumInFolder, fileName, 128);
						
						timeoutHandler.sendEmptyMessageDelayed(0, timeout);
						
						Log.v(TAG, "partial download ");
						
						long currentSize = 0;
						
						int status = 0;
						// Cleared here so only cancels raised during this transfer count.
						isBrowseDownloadCancel = false;
						
						while (true) {
							if (isException) {
									break;
							} else {
									status = mWifiFunc.WiFi_Playback_GetObject_CheckStatus();
									// Set on each poll so onItemSelected, doBack and VQhandler
									// know a partial download can be cancelled.
									isPartialDownloading = true;
									if (status == 1) {
										// A success that arrives after a cancel is discarded: the
										// file is deleted and mBitmap stays null.
										if(isBrowseDownloadCancel) {
											Log.e(TAG, "WiFi_Playback_GetObjectPartial success but actural cancel !!");
											File oriFile = new File(TempPath + fileName);
											if(oriFile.exists()) {
												oriFile.delete();
											}
										} else {
											mBitmap = decodeSampledBitmapFromResource(TempPath + fileName, reqWidth,reqHeight);
											if (debug)
												Log.e(TAG, "WiFi_Playback_GetObjectPartial success!!, mBitmap= " + mBitmap);
											if (mBitmap != null) {
												singleCameraAdapter.addOriBitmap(index, mBitmap);
											}
											Log.e("robin", "ori ok: objectNumInFolder = " + objectNumInFolder);
										}
										isPartialDownloading = false;
										timeoutHandler.removeCallbacksAndMessages(null);
										break;
									} else if (status == 2) {
										if (debug)
											Log.e(TAG, "WiFi_Playback_GetObjectPartial failed!!");
										isPartialDownloading = false;
										timeoutHandler.removeCallbacksAndMessages(null);
										File oriFile = new File(TempPath + fileName);
										if(oriFile.exists()) {
											oriFile.delete();
										}
										Log.e("robin","ori failed: objectNumInFolder = " + objectNumInFolder);
										break;
									} else if (status == 3) {
										Log.e(TAG, "WiFi_Playback_GetObjectPartial File error!!");
										isPartialDownloading = false;
										timeoutHandler.removeCallbacksAndMessages(null);
										File oriFile = new File(TempPath + fileName);
										if(oriFile.exists()) {
											oriFile.delete();
										}
										break;
									} else { // status==0
										if (isTimeout) {
											isTimeout = false;
											if (debug)
												Log.e(TAG, "WiFi_Playback_GetObjectPartial too long!!");
											isPartialDownloading = false;
											timeoutHandler.removeCallbacksAndMessages(null);
											File oriFile = new File(TempPath + fileName);
											if(oriFile.exists()) {
												oriFile.delete();
											}
											Log.e("robin","ori too long: objectNumInFolder = " + objectNumInFolder);
											break;
										} else {
											// Any change in the received size pushes the timeout
											// 30 s further, so only a stalled transfer times out,
											// and posts the new progress.
											long tempSize = mWifiFunc.WiFi_Playback_GetPartialProcessDataSize();
											if (currentSize != tempSize) {
												timeoutHandler.removeCallbacksAndMessages(null);
												timeoutHandler.sendEmptyMessageDelayed(0,timeout);
												currentSize = tempSize;
												Bundle bundle = new Bundle();
												bundle.putFloat("size", size);
												bundle.putFloat("currentSize",currentSize);
												if (debug)
													Log.d(	TAG,
														"currentSize = "
																+ currentSize
																+ " , size = "
																+ size);
												Log.e("progress_edit",
													"currentSize = "
														+ currentSize
														+ " , size = "
														+ size);
												Message msg = new Message();
												msg.what = DOWNLOAD_UPDATE_BAR;
												msg.setData(bundle);
												downloadHandler.sendMessage(msg);
											}
										}
									}
							}
						}		
						
						// After a cancel the transfer is also stopped with WiFi_CancelTransfer and
						// any partial file removed.
						if (isBrowseDownloadCancel)
						{
							if(debug) Log.i(TAG, "新API: WiFi_CancelTransfer() ");
							mWifiFunc.WiFi_CancelTransfer();
							isPartialDownloading = false;
							timeoutHandler.removeCallbacksAndMessages(null);
							File oriFile = new File(TempPath + fileName);
							if(oriFile.exists()) {
								oriFile.delete();
							}
						}
					}
					
					if (mBitmap == null)
					{
						// Lets BUTTON_MODE_FAIL tell a full card from a download error.
						isNoSpace = CommonData.checkIsSDcardNoSpace(TempPath, fileSize);
					}
				}
				else if(currentPageMode == page_camera_g2f)
				{
					// page_camera_g2f path: a cached original under ori_file_name is decoded
					// first. A download starts only when ori_file_name is absent, so a row whose
					// cached file is gone or undecodable returns null.
					if (hMap.get("ori_file_name") != null)
					{
						fileName = hMap.get("ori_file_name").toString();
						File checkFile2 = new File(TempPath + fileName);
						if (checkFile2.exists())
						{
							if(debug)Log.d(TAG, "temp: " + fileName + " is exist!!!");
							
							mBitmap = decodeSampledBitmapFromResource(TempPath + fileName, reqWidth, reqHeight); 
							if (mBitmap != null)
							{
								singleCameraAdapter.addOriBitmap(index, mBitmap);
								
								return mBitmap;
							}
						}
					}
					else if(hMap.get("ori_file_name") == null)
					{
						int status = 1;
						int objectID = objectNumInFolder;
						long file_size = 0;
						// Progress is counted in units of objectPacketSize, 512 bytes, by integer
						// division.
						int objectPacketSize = 512;
						String fileName2 = "";
						
						try
						{
							// Opens the download session; the finally block ends it with
							// WiFiPTPIPComplete, also after a cancel or an exception.
							mPTPIPFunc.WiFiPTPIPStartDownload(1);
							Log.i(TAG, "mPTPIPFunc.WiFiPTPIPStartDownload(1);");
							isPartialDownloading = true;
							
							Log.i(TAG, "check flag initail: isPartialDownloadCanceled = " + isBrowseDownloadCancel);
							
							PTPIPObjectInfo objInfo = mPTPIPFunc.WiFiPTPIPBrowseGetObjectInfo(objectID);
							String tempFileName = localFileName(objInfo.fileName);
							String tempFileName2 = tempFileName.substring(0, tempFileName.lastIndexOf("."));
							fileName2 = tempFileName2 + CommonData.getCurrentTimeStamp() + ".jpg";
							file_size = objInfo.objectCompressedSize;
							// Total in KB, the same unit as the progress values posted below.
							float size = (float) file_size / 1024;
							mPTPIPFunc.WiFiPTPIPSetStorePath(TempPath + fileName2);
							
							File tempFile = new File(TempPath);
							if (!tempFile.exists())
							{
								tempFile.mkdirs();
								Log.d(TAG, tempFile.getAbsolutePath() + " is not exist!!!");
							} else {
								Log.d(TAG, tempFile.getAbsolutePath() + " is exist!!!");
							}
							
							// e.g. a 1048576-byte object gives 2048 units, and the loop ends once
							// WiFiPTPIPBrowseGetPartial() / 512 reaches that.
							int fileSize = objInfo.objectCompressedSize / objectPacketSize;
							
							int currentSize = 0;
							int tempSize = 0;
							while (currentSize < fileSize)
							{
								// Cancel is checked before and after each poll; each check cancels
								// in the library, sets status 2 and deletes the partial file.
								if (isBrowseDownloadCancel)
								{
									mPTPIPFunc.WiFiPTPIPCancel();
									mPTPIPFunc.WiFiPTPIPCheckForCancel();
									mPTPIPFunc.WiFiPTPIPCheckForCancel();
									Log.i(TAG, "mPTPIPFunc.WiFiPTPIPCancel(); 1");

									status = 2;
									isPartialDownloading = false;
									File tempFile1 = new File(TempPath + fileName2);
									if (tempFile1.exists()) {
										tempFile1.delete();
									}
									break;
								}
								
								currentSize = mPTPIPFunc.WiFiPTPIPBrowseGetPartial() / objectPacketSize;
								
								if (tempSize != currentSize) {
									tempSize = currentSize;
									
									Log.e("PTP", "downloading:" + currentSize + "/" + fileSize);
									// Units of 512 bytes halved give KB, e.g. 1024 units is 512
									// KB; with size 1024 KB the bar reads 50 percent and
									// "0.5MB/1MB".
									float currentSizeF = (float) tempSize / 2;
									Bundle bundle = new Bundle();
									bundle.putFloat("size", size);
									bundle.putFloat("currentSize", currentSizeF);
									Log.d(TAG, "currentSize = " + currentSize
											+ " , size = " + size);
									Log.e("progress_edit", "currentSize = " + currentSize
											+ " , size = " + size);
									
									Message msg = new Message();
									msg.what = DOWNLOAD_UPDATE_BAR;
									msg.arg1 = index;
									msg.setData(bundle);
									downloadHandler.sendMessage(msg);
								}
								
								
								// The camera can stop the transfer on its side, which counts as a
								// failure with status 2.
								boolean isCameraCancel = mPTPIPFunc.WiFiPTPIPCheckForCancel();
								Log.e(TAG, "mPTPIPFunc.WiFiPTPIPCheckForCancel() = " + isCameraCancel);
								if(isCameraCancel) {									
									Log.e(TAG, "canceled by camera !!");
									Log.i(TAG, "isPartialDownloadCanceled = " + isBrowseDownloadCancel);
									status = 2;
									isPartialDownloading = false;
									File tempFile1 = new File(TempPath + fileName2);
									if (tempFile1.exists()) {
										tempFile1.delete();
									}
									break;
								}
								
								if (isBrowseDownloadCancel) {
									mPTPIPFunc.WiFiPTPIPCancel();
									Log.i(TAG, "mPTPIPFunc.WiFiPTPIPCancel(); 2");

									mPTPIPFunc.WiFiPTPIPCheckForCancel();
									status = 2;
									isPartialDownloading = false;
									File tempFile1 = new File(TempPath + fileName2);
									if (tempFile1.exists()) {
										tempFile1.delete();
									}
									break;
								} else {
									continue;
								}
							}
						}	
						catch(Exception e) 
						{
							e.printStackTrace();
							Log.e(TAG, "EEROR G2FOriTemp " + String.valueOf(e.getClass()) + " ," + e.getMessage());
							// Any exception counts as failure; this path sends no EXCEPTION
							// message.
							status = 2;
						}
						finally
						{
							try
							{
								mPTPIPFunc.WiFiPTPIPComplete();
								Log.e(TAG, "mPTPIPFunc.WiFiPTPIPComplete();");
							}
							catch(Exception e)
							{
								e.printStackTrace();
								Log.e(TAG, "EEROR WiFiPTPIPComplete " + String.valueOf(e.getClass()) + " ," + e.getMessage());
							}
						}
						
						// Both flags are cleared whatever happened, ready for the next load.
						isBrowseDownloadCancel = false;
						isPartialDownloading = false;
						
						Log.i(TAG, "isPartialDownloadCanceled " + isBrowseDownloadCancel);
						Log.i(TAG, "isPartialDownloading = " + isPartialDownloading);
						
						Log.i(TAG, "status = " + status);
						
						// status stays 1 only when no cancel, camera cancel or exception occurred;
						// the row learns its local name only after a successful decode.
						if(status == 1) 
						{
							mBitmap = decodeSampledBitmapFromResource(TempPath + fileName2, reqWidth,reqHeight);
							if (mBitmap != null) 
							{							
								if (debug)
									Log.e(TAG, "WiFi_Playback_GetObjectPartial success!!, mBitmap= " + mBitmap);
									
								hMap.put("ori_file_name", fileName2);
								hMap.put("file_size", file_size);
								singleCameraAdapter.addOriBitmap(index, mBitmap);
							}
						}
						
						if (mBitmap == null)
						{
							isNoSpace = CommonData.checkIsSDcardNoSpace(TempPath, file_size);
						}
					}
				}
				
				if (debug) Log.e(TAG, "return mBitmap= " + mBitmap);
				
			}
		}		
		
		return mBitmap;
	}
	
	/** download Icon original */
	synchronized Bitmap loadOriginalBitmapForWiFiSD(int index)
	{
		// Downloads img_url into TempPath under file_name, reporting progress in 20 percent steps.
		// Rows need file_type, file_name, img_url and a numeric file_size; a cached file that
		// decodes is returned with no network access.
		Message msg = new Message();
		Bitmap mBitmap = null;
		
		HashMap<String, Object> hMap = wifiFileList.get(index);
		hMap.get("file_type").toString();
		String fileName = hMap.get("file_name").toString();
		String imgURL = hMap.get("img_url").toString();
		long file_size = Long.parseLong(hMap.get("file_size").toString());
		
		File checkFile = new File(TempPath + fileName);
		if(checkFile.exists())
		{
			Log.d(TAG, fileName + "is exist!!!");
			
			mBitmap = decodeSampledBitmapFromResource(TempPath + fileName, reqWidth, reqHeight);
			if(mBitmap != null)
			{
				singleCameraAdapter.addOriBitmap(index, mBitmap);
				
				return mBitmap;
			}
		}	
		
		boolean isLoadingSucceed = false;
		
		// Cleared before streaming so only cancels from now on stop this download.
		isBrowseDownloadCancel = false;
		
		Log.d(TAG, fileName + "is not exist!!!");
		
		int dlLength = 0;
		int percentLevel = 0;
		
        byte[] buffer = new byte[1024];
        
        // Marks the download as cancellable for onItemSelected and doBack.
        isPartialDownloading = true;
        
		try
		{
			URL url = new URL(imgURL);
			URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(4000);
            urlConnection.setReadTimeout(4000);
            urlConnection.connect();
            
            // getContentLength is the total used for the percentage.
            int totalLength = urlConnection.getContentLength();
            
            InputStream reader = new BufferedInputStream(urlConnection.getInputStream());
            OutputStream writer = new FileOutputStream(checkFile);
            
            int read;
            
            try
            {
            while ((read = reader.read(buffer, 0 , buffer.length)) >= 0 )
            {
            	if (isBrowseDownloadCancel)
            	{
            		Log.v(TAG, "wifisd download cancel !!");
            		break;
            	}
            	   writer.write(buffer, 0, read);
            	   dlLength += read;
            	   // Percent of the bytes written so far, with long arithmetic so large files do
            	   // not overflow int. A message goes out whenever the percent reaches the
            	   // threshold, which then rises by 20; e.g. reads at 10, 15 and 25 percent send
            	   // at 10 and 25, with thresholds 0, 20, 40.
            	   int downloadRate = (int) ((dlLength * 100L) / totalLength);
            	   
            	   if (downloadRate >= percentLevel)
            	   {
            		   percentLevel = percentLevel + 20;
            		   msg = new Message();
            		   msg.what = DL_UPDATE_PROGRESS;
            		   msg.arg1 = index;
            		   msg.arg2 = downloadRate;
            		   downloadHandler.sendMessage(msg);
            	   }
            }
            
            }
            finally
            {
            	try
            	{
            		writer.close();
            	}
            	finally
            	{
            		reader.close();
            	}
            }
			
            // A cancelled download is not decoded; its partial file is deleted below.
            if (!isBrowseDownloadCancel)
            {
            	mBitmap = decodeSampledBitmapFromResource(TempPath + fileName, reqWidth, reqHeight);
            }
			if(mBitmap != null)
			{
				singleCameraAdapter.addOriBitmap(index, mBitmap);
			}
			
			if (isBrowseDownloadCancel)
			{
				isLoadingSucceed = false;				
			}
			else
			{
				isLoadingSucceed = true;
			}
			
			isPartialDownloading = false;
		}
		catch (MalformedURLException e)
		{
			Log.e(TAG, "empty = " + imgURL);
			e.printStackTrace();
			
			isPartialDownloading = false;
			isLoadingSucceed = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			isPartialDownloading = false;
			isLoadingSucceed = false;
		}
		
		// Any failure or cancel removes the file so a truncated image is not found as cached next
		// time.
		if(!isLoadingSucceed)
		{
			isPartialDownloading = false;
			
			checkFile.delete();
		}
		
		if (mBitmap == null)
		{
			isNoSpace = CommonData.checkIsSDcardNoSpace(TempPath, file_size);
		}
		
		return mBitmap;
	}
	
	/** original reference
	 * @return decodeFile*/
	public static Bitmap decodeSampledBitmapFromResource(String filePath, int reqWidth, int reqHeight)
	{
		// Two-pass decode of a file: first bounds only, then the scaled bitmap. BitmapFactory
		// returns null when the file cannot be decoded.
		if (debug) Log.i(TAG, "filePath= " + filePath);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	/** @param options whose inSampleSize is calculate by height or/and width */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Uses the smaller of the rounded height and width ratios when the image exceeds the
		// target, else 1. e.g. 4000x3000 against 600x600 gives widthRatio round(6.67) = 7 and
		// heightRatio 5, so 5; a 500x400 image gives 1.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
	
		if (height > reqHeight || width > reqWidth)
		{
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
	
	/** @return "_" followed by the current time */
	private String getCurrentTimeStamp()
	{
		// Suffix for pushed files named "byHandle" + index + suffix + ".jpg"; the pattern has
		// one-second precision, and the index keeps names within one batch apart.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String result = "_" + sdf.format(date);
		return result;
	}
	
	/** thumbnail download task */
	class LoadImageTask extends AsyncTask<Integer, Integer, Bitmap>
	{
		/**
		 * Position this task loads, kept so onPostExecute can find the gallery view tagged with
		 * it.
		 */
		int index;
		
		@Override
		protected void onPreExecute()
		{
			if(!isConnectVQLibs)
			{
				isConnectVQLibs = true;
			}
			super.onPreExecute();
		}
		
		@Override
		protected Bitmap doInBackground(Integer... params)
		{
			// Runs the mode's thumbnail loader on the AsyncTask worker thread.
			index = params[0];
			
			Bitmap tempThumb = null;
			if (currentPageMode == page_camera || currentPageMode == page_camera_g2f)
			{
				tempThumb = loadWiFiBitmapForCamera(index);
			}
			else
			{
				tempThumb = loadWiFiBitmapForWiFiSD(index);
			}
			return tempThumb;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			// The view may have left the screen by now; the bitmap is then kept only by the
			// adapter through addBitmap.
			View mView = myGallery.findViewWithTag(index);
			if (mView != null)
			{
				ImageView iv_thumb = (ImageView) mView.findViewById(R.id.iv_thumb);
				iv_thumb.setImageBitmap(result);
			}
			// Removes the head, which is the position this task loaded: new requests are added at
			// the end, and trimming happens only while no task runs.
			if(downloadThumbList.size() > 0)
			{
				downloadThumbList.remove(0);
			}
			if(debug)Log.d(TAG, "下縮圖執行緒 結束!!");
			// Clears the in-flight flag and wakes the loop 100 ms later for the next thumbnail or
			// the original.
			isConnectVQLibs = false;
			uiHandler.sendEmptyMessageDelayed(UI_UPDATE_IMAGE, 100);
			super.onPostExecute(result);
		}		
	}
	
	/** original image download task */
	class DownLoadTask extends AsyncTask<Integer, Integer, Bitmap>
	{
		/**
		 * -1 until doInBackground runs, so it cannot match currentSelectedPoi before then.
		 */
		int index = -1;
		
		@Override
		protected void onPreExecute()
		{
			if(!isConnectVQLibs)
			{
				isConnectVQLibs = true;
			}
			// Switches the bar to the downloading state before the loader runs.
			setButtonMode(BUTTON_MODE_BAR);
			super.onPreExecute();
		}
		
		@Override
		protected Bitmap doInBackground(Integer... params)
		{
			index = params[0];
			
			Bitmap oriBitmap = null;
			if (currentPageMode == page_camera || currentPageMode == page_camera_g2f)
			{
				oriBitmap = loadOriginalBitmapForCameraByPartial(params[0]);
			}
			else
			{
				oriBitmap = loadOriginalBitmapForWiFiSD(params[0]);
			}
			return oriBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			// After an exception in page_camera nothing here runs, so isConnectVQLibs stays true
			// and no further load starts.
			if (!(isException && currentPageMode == page_camera))
			{
				if (debug) Log.d(TAG, "原圖  onPostExecute(), bitmap= " + result);
				
				// A result for a position the user has already left stays only in the adapter; the
				// bar and buttons follow the shown photo.
				if (index == currentSelectedPoi)
				{
					if (result != null)
					{
						View mView = myGallery.findViewWithTag(index);
						if (debug) Log.d(TAG, "原圖  onPostExecute(), mView= " + mView);
						if (mView != null)
						{
							
							ImageView ivShow = (ImageView) mView.findViewById(R.id.iv_show);
							if (debug) Log.d(TAG, "原圖  onPostExecute(), ivShow= " + ivShow);
							ivShow.setImageBitmap(result);
							ImageView ivThumb = (ImageView) mView.findViewById(R.id.iv_thumb);
							// Hides the thumbnail layer once the original is drawn.
							ivThumb.setVisibility(View.INVISIBLE);
							
							setButtonMode(BUTTON_MODE_SAVE);
						}
					}
					else
					{
						if (debug) Log.d(TAG, "原圖  onPostExecute(), BUTTON_MODE_FAIL ? ");
									
						setButtonMode(BUTTON_MODE_FAIL);
					}
				}
				
				if(debug) Log.d(TAG, "下原圖執行緒 結束!!");
				isConnectVQLibs = false;
				// The queue is cleared only when it belongs to the shown position; a newer
				// selection queued meanwhile stays for the next round.
				if (downloadOriList.size() > 0 && index == currentSelectedPoi)
				{
					downloadOriList.clear();
				}
				uiHandler.sendEmptyMessageDelayed(UI_UPDATE_IMAGE, 200);
				super.onPostExecute(result);
			}
		}
	}
	
	/**
	 * Switches the page into browse mode for a camera push: the loading dialog and pending UI and
	 * timeout messages are dropped, the browse bar is shown with its counters and cancel listener,
	 * and GetObjectByHandleSasmple starts on its own thread.
	 */
	private void cameraPushPhotos()
	{
		Log.i(TAG, "SET_BROWSE_MODE");
		Log.i("robin", "cameraPushPhotos()");
		
		setProgress(false);
		uiHandler.removeCallbacksAndMessages(null);
		timeoutHandler.removeCallbacksAndMessages(null);
		
		browseModeChangeUI(true);
		
		pb_browsemode_progress.setMax(fileTotalNums);
		tv_browsemode_text.setText(getResources().getString(R.string.msg_receiving_photos) + "(" + currentNum + "/" + fileTotalNums + ")");
		btn_browsemode_cancel.setOnClickListener(onBrowseCancelListener);
		
		GetObjectByHandleThread = new Thread(GetObjectByHandleRunnable);
		GetObjectByHandleThread.start();
		
	}

	Runnable GetObjectByHandleRunnable = new Runnable()
	{
		public void run() {
			GetObjectByHandleSasmple();
		}
	};
	
	/** downloads the photos pushed by the camera into SavePath */
	private void GetObjectByHandleSasmple() 
	{
		// page_camera: fetches the handles of the photos selected on the camera, then for each one
		// reads its info and downloads it into SavePath, counting successes in currentNum. A
		// transfer error or timeout sends EXCEPTION plus the failed result and returns at once.
		if(currentPageMode == page_camera)
		{
			int status = 0;
			boolean isAlreadyCallCancel = false;
			
			if (debug)Log.e(TAG, "GetObjectByHandleSasmple !!!");           

			// A 6 s limit is set only around the handle request and set back to 0 right after.
			mWifiFunc.WiFi_SetTimeout(6000);
			int[] objectHandles = mWifiFunc.WiFi_GetSelectObjectHandles();
			mWifiFunc.WiFi_SetTimeout(0);
				
			if (debug)Log.e(TAG, "GetObjectByHandleSasmple 2!!!");  
			
			if (objectHandles != null)
			{
				if (debug)Log.e(TAG, "WiFi_GetSelectObjectHandles ok " + objectHandles);
				Message msg = new Message();
				msg.what = UI_UPDATE_PROGRESS;
				msg.arg1 = 0;
				
				// currentNum and fileTotalNums are fields that uiHandler's progress and result
				// messages read.
				currentNum = 0;
				fileTotalNums = objectHandles.length;
				
				uiHandler.sendMessage(msg);
				
				// Pushed photos are written straight to SavePath, not TempPath.
				mWifiFunc.SetStorePath(SavePath, ThumbPath);	
				
				objectLoop:
				for (int i = 0; i < objectHandles.length; i++)
				{
					if (debug) Log.e(TAG, "GetObjectByHandleSasmple ,new loop start !!! i = " + i);
					
					// Checked before each photo so a cancel stops the batch between files.
					if (isBrowseDownloadCancel)
					{
						if (debug) Log.e(TAG, "GetObjectByHandleSasmple stop-1 !!!");
						break;
					}
					
					isPartialDownloading = true;
					mWifiFunc.WiFi_Playback_GetObjectInfoByHandle(objectHandles[i]);
					timeoutHandler.sendEmptyMessageDelayed(0, timeout);
						
					
					while (true)
					{
						status = mWifiFunc.WiFi_Playback_GetObjectInfo_CheckStatus();
						
						if (status == 1)
						{
							if (debug)Log.e(TAG, "WiFi_Playback_GetObjectInfoByHandle ok");
							timeoutHandler.removeCallbacksAndMessages(null);
							
							
							String fileSuffix = getCurrentTimeStamp();
							// e.g. the third handle, i 2, is saved as "byHandle2" followed by the
							// timestamp suffix and ".jpg".
							String fileName = "byHandle" + i + fileSuffix + ".jpg";
							
							if (isBrowseDownloadCancel)
							{
								if (debug) Log.e(TAG, "GetObjectByHandleSasmple stop-2!!!");
								break objectLoop;
							}
							else
							{
								mWifiFunc.WiFi_Playback_GetObjectPartialByHandle(objectHandles[i], fileName, 128);
								isPartialDownloading = true;
								
								Log.e("pushbug", "acturally download byhandler start");
								long currentSize = 0;
								timeoutHandler.sendEmptyMessageDelayed(0, timeout);
								while (true)
								{
									status = mWifiFunc.WiFi_Playback_GetObject_CheckStatus();
									if (status == 1)
									{								
										timeoutHandler.removeCallbacksAndMessages(null);
										
										// A transfer that finished after the user cancelled is
										// discarded and its file deleted.
										if(isBrowseDownloadCancel || isBrowseDownloadCancelByPhone)
										{
											if (debug) Log.i(TAG, "WiFi_Playback_GetObjectPartialByHandle success but actural canceled !!");
											if (debug) Log.e("robin", "WiFi_Playback_GetObjectPartialByHandle success but actural canceled !!");
											isPartialDownloading = false;
											status = 2;
											File oriFile = new File(SavePath + fileName);
											if(oriFile.exists())
											{
												oriFile.delete();
											}
										}
										else
										{
											if (debug) Log.i(TAG, "WiFi_Playback_GetObjectPartialByHandle success!!");
											isPartialDownloading = false;
											currentNum = currentNum + 1;
											
											addScanFileName(SavePath + fileName);
										}										
										
										break;
									}
									else if (status == 2)
									{
										timeoutHandler.removeCallbacksAndMessages(null);
										
										if (debug) Log.i(TAG, "WiFi_Playback_GetObjectPartialByHandle failed!!");
										isPartialDownloading = false;
										File oriFile = new File(SavePath + fileName);
										if(oriFile.exists())
										{
											oriFile.delete();
										}
										// A failed transfer ends the whole batch through
										// EXCEPTION and a failed result message.
										downloadHandler.sendEmptyMessage(EXCEPTION);
										sendPushFailResult();
										return;
									}
									else if (status == 3)
									{
										// A file error counts as done for the batch status but
										// does not increase currentNum.
										status = 1;
										
										Log.e(TAG, "WiFi_Playback_GetObjectPartialByHandle file error!!");
										
										break;
									}
									else
									{
										// Any size change re-arms the 30 s timeout, so only a
										// stalled transfer ends the batch.
										if (currentSize != mWifiFunc.WiFi_Playback_GetPartialProcessDataSize())
										{
											timeoutHandler.removeCallbacksAndMessages(null);
											timeoutHandler.sendEmptyMessageDelayed(0, timeout);
											currentSize= mWifiFunc.WiFi_Playback_GetPartialProcessDataSize();
										}		
										
										if (isTimeout)
										{
											if (debug) Log.e(TAG, "WiFi_Playback_GetObjectPartialByHandle too long !!");
											isTimeout = false;
											
											timeoutHandler.removeCallbacksAndMessages(null);
											downloadHandler.sendEmptyMessage(EXCEPTION);
											sendPushFailResult();
											return;
										}
										
										// The phone's cancel reaches the library only once; both
										// flags are then set so the later checks treat it as a
										// cancel.
										if (!isAlreadyCallCancel && (isBrowseDownloadCancel || isBrowseDownloadCancelByPhone))
										{
											isAlreadyCallCancel = true;
											isBrowseDownloadCancel = true;
											isBrowseDownloadCancelByPhone =true;
											Log.e(TAG, "isBrowseDownloadCancelByPhone = true");  
											mWifiFunc.WiFi_Playback_CancelPartialDownload();
										}
									}	
								}
								
								isPartialDownloading = false;
								Log.e("pushbug", "acturally download byhandler finish, isBrowseDownloadCancel = " + isBrowseDownloadCancel);
								
								// After a cancel the transfer is stopped, the partial file removed
								// and the whole batch ends.
								if (isBrowseDownloadCancel)
								{
									if(debug) Log.i(TAG, "WiFi_CancelTransfer()");
									status = 2;
									mWifiFunc.WiFi_CancelTransfer();
									File oriFile = new File(SavePath + fileName);
									if(oriFile.exists())
									{
										oriFile.delete();
									}
									break objectLoop;
								}
								
								Message msg2 = new Message();
								msg2.what = UI_UPDATE_PROGRESS;
								msg2.arg1 = 1;
								uiHandler.sendMessage(msg2);
							}
							
							break;
						}
						else if (status == 2)
						{
							if (debug) Log.e(TAG, "WiFi_Playback_GetObjectInfoByHandle exception!!");
							sendPushFailResult();
							timeoutHandler.removeCallbacksAndMessages(null);
							
							downloadHandler.sendEmptyMessage(EXCEPTION);
							
							return;
						}
						else
						{
							if (isTimeout)
							{
								if (debug) Log.e(TAG, "WiFi_Playback_GetObjectInfoByHandle too long !!");
								isTimeout = false;
								timeoutHandler.removeCallbacksAndMessages(null);
								downloadHandler.sendEmptyMessage(EXCEPTION);
								sendPushFailResult();
								return;
							}
						}

					}	
					
				}
				
				// Posts the result 500 ms later with the last step's status and the cancel flag.
				// e.g. every photo saved gives status 1 and false, so the success dialog shows;
				// with no handles the loop never runs and status 0 matches no branch in case 32.
				Message msg2 = new Message();
				msg2.what = 32;
				msg2.arg1 = status;
				msg2.obj = isBrowseDownloadCancel;
				uiHandler.sendMessageDelayed(msg2, 500);				
			}
			else
			{
				if (debug) Log.e(TAG, "WiFi_GetSelectObjectHandles exception!!");
				downloadHandler.sendEmptyMessage(EXCEPTION);			
				sendPushFailResult();
			}
		}
		else if(currentPageMode == page_camera_g2f)
		{
			// page_camera_g2f: WiFiPTPIPBrowseGetSelectedObjectHandles returns the selected object
			// count, and each object is downloaded into SavePath in 512-byte units until the
			// camera or phone cancels. status starts at 1 and turns to 2 on a cancel or an empty
			// file.
			int status = 1;
			int fileTotalNums;
			int start;
			int stop;
			try
			{
				fileTotalNums = mPTPIPFunc.WiFiPTPIPBrowseGetSelectedObjectHandles();
				isPartialDownloading = true;
				isBrowseDownloadCancel = false;
				
				Message msg = new Message();
				msg.what = UI_UPDATE_PROGRESS;
				msg.arg1 = 0;
				
				currentNum = 0;
				// The local fileTotalNums hides the field, so the field is set through this for
				// the progress text.
				this.fileTotalNums = fileTotalNums;
				
				uiHandler.sendMessage(msg);
				
				if (fileTotalNums > 0)
				{
					start = 0;
					stop = fileTotalNums;
				}
				else
				{
					// No selected objects is handled as a cancel, so the result message just
					// closes the browse bar.
					start = 0;
					stop = 0;
					status = 2;
					isBrowseDownloadCancel = true;
				}
				
				for (int i = start; i < stop; i++)
				{
					if (isBrowseDownloadCancel)
					{
						status = 2;
						isBrowseDownloadCancel = true;
						isPartialDownloading = false;
						break;
					}
									
					PTPIPObjectInfo objInfo = mPTPIPFunc.WiFiPTPIPBrowseGetSelectedObjectInfo(i);
					String fileSuffix = getCurrentTimeStamp();
					String fileName = "byHandle" + i + fileSuffix + ".jpg";
					mPTPIPFunc.WiFiPTPIPSetStorePath(SavePath + fileName);
					
					int objectPacketSize = 512;
					int fileSize =  objInfo.objectCompressedSize / objectPacketSize;
					
					// An object under 512 bytes gives 0 units and ends the batch as cancelled.
					if (fileSize == 0) {
						status = 2;
						isBrowseDownloadCancel = true;
						isPartialDownloading = false;
						break;
					}
					
					int currentSize = 0;
					while (currentSize < fileSize)
					{
						// Checks the cancel flag and the phone's cancel request before each poll.
						if (isBrowseDownloadCancel || isBrowseDownloadCancelByPhone)
						{
							status = 2;
							isBrowseDownloadCancel = true;
							mPTPIPFunc.WiFiPTPIPCancel();
							mPTPIPFunc.WiFiPTPIPCheckForCancel();
							isPartialDownloading = false;
							File tempFile = new File(SavePath + fileName);
							if (tempFile.exists()) {
								tempFile.delete();
							}
							break;
						}
						
						currentSize = mPTPIPFunc.WiFiPTPIPBrowseGetPartial() / objectPacketSize;
						
						Log.d("PTP", "downloading:" + currentSize + "/"
								+ fileSize);
						
						boolean isCameraCancel = mPTPIPFunc.WiFiPTPIPCheckForCancel();
						if(isCameraCancel) {
							Log.i(TAG, "cancel by camera");
							status = 2;
							isBrowseDownloadCancel = true;
							isPartialDownloading = false;
							File tempFile = new File(SavePath + fileName);
							if (tempFile.exists()) {
								tempFile.delete();
							}
							break;
						}
					}
					
					// Only a finished object is counted, registered for the scanner and reported
					// as progress.
					if (status != 2) {
						currentNum += 1;
						
						addScanFileName(SavePath + fileName);
						
						Message msg2 = new Message();
						msg2.what = UI_UPDATE_PROGRESS;
						msg2.arg1 = 1;
						uiHandler.sendMessage(msg2);
					}	
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				
				// An exception ends the batch through EXCEPTION and the failure result; the flags
				// are not reset on this path.
				downloadHandler.sendEmptyMessage(EXCEPTION);
				sendPushFailResult();
				
				return;
			}
			
			Message msg2 = new Message();
			msg2.what = 32;
			msg2.arg1 = status;
			msg2.obj = isBrowseDownloadCancel;
			uiHandler.sendMessageDelayed(msg2, 500);	
			
			// Reset after posting; msg2.obj already holds the flag's earlier value.
			isBrowseDownloadCancel = false;
			isPartialDownloading = false;
		}
	}
	
	/** sends the failed result of the pushed photos download */
	private void sendPushFailResult()
	{
		// The same message as a failed batch: status 2 and no cancel, which shows the network
		// error dialog, posted after the same 500 ms delay.
		Message msg = new Message();
		msg.what = 32;
		msg.arg1 = 2;
		msg.obj = Boolean.FALSE;
		uiHandler.sendMessageDelayed(msg, 500);
	}
	
	/**
	 * Asks the user to confirm. Confirming only sets isBrowseDownloadCancelByPhone, which the push
	 * loops poll; the right button just closes the dialog.
	 */
	private OnClickListener onBrowseCancelListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			final MessageDialog mMessageDialog = new MessageDialog(SingleCameraSDActivity.this);
			mMessageDialog.setTwoButton();
			mMessageDialog.setTwoButtonText(getString(R.string.btn_text_yes), getString(R.string.btn_text_cancel));
			mMessageDialog.setMessageText(getString(R.string.msg_cancel_download_comfirm));
			mMessageDialog.setOnLeftButtonClickListener(new MessageDialogListner()
			{
				public void onButtonClick(boolean click)
				{
					if (click)
					{
						Log.d(TAG, "WiFi_Playback_CancelPartialDownload !!");
						isBrowseDownloadCancelByPhone = true;
					}
				}
			});
			mMessageDialog.setOnRightButtonClickListener(new MessageDialogListner()
			{
				public void onButtonClick(boolean click) {}
			});
			
			mMessageDialog.show();
		}
	};
	
	/**
	 * Entering clears both cancel flags and locks the gallery and Back button behind the browse
	 * bar. Leaving clears isPush, unlocks them and posts UI_UPDATE_IMAGE so pending thumbnails and
	 * the original resume.
	 */
	private void browseModeChangeUI(boolean isBrowseMode)
	{
		if (isBrowseMode)
		{
			isBrowseDownloadCancel = false;
			isBrowseDownloadCancelByPhone = false;
	
			myGallery.setEnabled(false);
			btnBack.setEnabled(false);
			rl_browsemode.setVisibility(RelativeLayout.VISIBLE);	
		}
		else
		{
			isPush = false;
			
			rl_browsemode.setVisibility(RelativeLayout.GONE);
			
			myGallery.setEnabled(true);
			btnBack.setEnabled(true);
			
			uiHandler.sendEmptyMessage(UI_UPDATE_IMAGE);
		}
	}
	
	/**
	 * Ends the PTPIPFunction session with errors only logged. spCurrentMode is cleared whenever
	 * the object existed, and the application's copy is set to null in every case.
	 */
	private void processG2FEnd() 
	{	
		Log.i(TAG, "processG2FEnd()... start");
		
		if(mPTPIPFunc != null)
		{
			try
			{
				mPTPIPFunc.WiFiPTPIPEnd();
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Log.e(TAG, "ERROR: processG2FEnd() " + String.valueOf(e.getClass()) + " ," + e.getMessage());
			}
			finally
			{
				clearSPCurrentMode();
			}
		}
		
		getApplicationContext().setPTPIPFunction(null);
		Log.i(TAG, "processG2FEnd()... end");
	}
	
	/**
	 * finally runs even after the return in catch, so spCurrentMode is cleared whether or not
	 * WiFi_PTPIP_Leave throws.
	 */
	private void wifiFuncLeave()
	{
		try
		{
			if(mWifiFunc != null)
			{
				mWifiFunc.WiFi_PTPIP_Leave();
			}
		}
		catch(Exception e)
		{
			return;
		}
		finally
		{
			clearSPCurrentMode();
		}
	}
	
	/**
	 * Removes every key in spCurrentMode; commit writes synchronously.
	 */
	private void clearSPCurrentMode()
	{
		SharedPreferences spCurrentMode = getSharedPreferences("spCurrentMode", 0);
		Editor spetCurrentMode = spCurrentMode.edit();
		spetCurrentMode.clear();
		spetCurrentMode.commit();
	}
	
/*-------------------------------ScreenObserver-------------------------------*/
	
	@Override
	public void updateScreenState(int aScreenState)
	{
		// 1: screen off
		if( aScreenState == ApplicationHelper.SCREENSTATE_OFF)
		{
			Log.d(TAG, "updateScreenState(), SCREENSTATE_OFF !");
			
			// A screen-off is handled like a Back press, with the same guards.
			btnBack.performClick();
		}
	}
	
	@Override
	public boolean checkScreenState()
	{
		boolean result = false;
		
		// Used by onCreate: returns true and starts leaving when the screen is already off.
		if(getApplicationContext().getScreenState() == ApplicationHelper.SCREENSTATE_OFF)
		{
			result = true;
			
			btnBack.performClick();
		}
		
		Log.d(TAG, "checkScreenState(), result = " + result);
		return result;
	}
	
	/**
	 * Drops the phone's current Wi-Fi connection through WifiManager and logs whether the call
	 * succeeded.
	 */
	private void disconnectG2FWIfi() {
		WifiManager wi = (WifiManager) getSystemService(WIFI_SERVICE);
		
		boolean result = wi.disconnect();
		
		Log.e("checkDisconnect", "at singlecameraSDactivity, disconnectG2FWIfi()");
		Log.e("disconnectG2FWIfi", "disconnectG2FWIfi(), wi.disconnect() = " + result);
	}
	
/*-------------------------------WifiObserver-------------------------------*/
	
	@Override
	public void updateWifiState(int aWifiState)
	{
		// Any state other than the three connected ones means the link is gone: the observer is
		// removed first so later updates do nothing, isNeedLeaveAPI makes preBack end the library
		// session, and Back starts leaving.
		if( aWifiState != ApplicationHelper.WIFISTATE_CONNECT_GH680 && aWifiState != ApplicationHelper.WIFISTATE_CONNECT_G2F && aWifiState != ApplicationHelper.WIFISTATE_CONNECT_WISISD)
		{
			Log.d(TAG, "updateWifiState(), camera disconnect !");
			
			getApplicationContext().removeWifiObserver(this);
			isNeedLeaveAPI = true;
			btnBack.performClick();
			
		}
	}
	
	@Override
	public boolean checkWifiState()
	{
		boolean result = false;
		
		// Startup form of the same check; true tells onCreate to skip the setup.
		if(getApplicationContext().getWifiState() != ApplicationHelper.WIFISTATE_CONNECT_GH680 && getApplicationContext().getWifiState() != ApplicationHelper.WIFISTATE_CONNECT_G2F && getApplicationContext().getWifiState() != ApplicationHelper.WIFISTATE_CONNECT_WISISD)
		{
			result = true;
			isNeedLeaveAPI = true;
			
			
			btnBack.performClick();
		}
		
		Log.d(TAG, "checkWifiState(), result = " + result);
		return result;
	}
	
/*-------------------------------Thread-------------------------------*/
	
	/** jobs run by the worker thread */
	private final BlockingQueue<Runnable> mJobQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Started in onCreate only when the screen is on; it runs the end jobs queued by leaveGH680
	 * and leaveG2F in order.
	 */
	private MyWorkerThread mWorker = new MyWorkerThread();
	/** 
	 * runs the queued jobs one by one
	 */
	private class MyWorkerThread extends Thread
	{
		/**
		 * Cleared by endThread and tested before each wait for a job.
		 */
		boolean mIsRunning = true;
		
		public void setRunning(boolean isOn)
		{
			mIsRunning = isOn;
		}
		
		@Override
		public void run()
		{
			while (mIsRunning)
			{
				try
				{
					// take blocks until a job arrives; endThread's interrupt wakes it with
					// InterruptedException, after which the loop tests mIsRunning again.
					Runnable task = mJobQueue.take();
					
					if (task != null)
					{
						Log.i(TAG, "starting: " + task.getClass().getSimpleName());
						
						// Jobs run here, off the main thread, one after another.
						task.run();
						
						Log.i(TAG, "Finishing: " + task.getClass().getSimpleName());
					}
					
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Stops the loop and interrupts a waiting take; a job in progress is not stopped by this.
	 */
	private void endThread()
	{
		if (mWorker != null)
		{
			mWorker.setRunning(false);
			mWorker.interrupt();
			mWorker = null;
		}
	}
	
	/**
	 * Ends whichever library session the application holds, WiFi_Function first; with none,
	 * mEventHandler finishes the page at once.
	 */
	private void disconnectFromCamera()
	{
		if (getApplicationContext().getGlobalWiFi_Function() != null)
		{
			leaveGH680();
		}
		else if (getApplicationContext().getGlobalPTPIPFunction() != null)
		{
			leaveG2F();
		}
		else
		{
			mEventHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Any message clears both shared library objects in the application and then runs startBack;
	 * the same handler is passed to both end jobs.
	 */
	private Handler mEventHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			getApplicationContext().setPTPIPFunction(null);
			getApplicationContext().setWiFi_Function(null);
			
			startBack();
		}
	};
	
/*-------------------------------GH680-------------------------------*/
	
	private void leaveGH680()
	{
		// Queued rather than run here, so the end call runs on the worker thread.
		mGH680_End_Runnable = new GH680_End_Runnable(getApplicationContext().getGlobalWiFi_Function(), mEventHandler);
		mJobQueue.add(mGH680_End_Runnable);
	}
	
/*-------------------------------G2F-------------------------------*/
	
	private void leaveG2F()
	{
		// Queued the same way, so the PTPIPFunction end also runs on the worker thread.
		mDoG2FEndRunnable = new DoG2FEndRunnable(getApplicationContext().getGlobalPTPIPFunction(), mEventHandler);
		mJobQueue.add(mDoG2FEndRunnable);
	}
}
