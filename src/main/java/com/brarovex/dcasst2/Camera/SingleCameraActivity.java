/*
 * Shows the photos stored on a Wi-Fi-connected camera in a swipeable gallery and saves a chosen
 * photo to the phone, talking to the camera through WiFi_Function when the page mode is 102 or
 * through PTPIPFunction otherwise. onCreate checks the screen and Wi-Fi, prepares folders and
 * fetches the file list, either on a new thread or as a job on the worker queue. The adapter then
 * asks for thumbnails and each selection asks for the full image. Both requests go through
 * UI_UPDATE_IMAGE, which starts at most one AsyncTask while isConnectVQLibs is clear. Each task
 * re-posts UI_UPDATE_IMAGE when it ends. A camera push event switches to a receive mode that
 * stores the camera-selected photos straight into the save folder. Leaving the page always ends in
 * startBack, which clears pending work and finishes with result 401, sometimes after a queued job
 * ends the camera session.
 */
package com.brarovex.dcasst2.Camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.WiFiSD.SingleCameraSDActivity;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.ImageMediaScanner;
import com.brarovex.dcasst2.common.MessageDialog;
import com.brarovex.dcasst2.common.MyGallery;
import com.brarovex.dcasst2.common.PhotoView;
import com.brarovex.dcasst2.common.ScreenObserver;
import com.brarovex.dcasst2.common.WifiObserver;
import com.brarovex.dcasst2.g2f.Event;
import com.brarovex.dcasst2.g2f.PTPIPFunction;
import com.brarovex.dcasst2.g2f.PTPIPObjectInfo;
import com.brarovex.dcasst2.runnable.BrowseGetListRunnable;
import com.brarovex.dcasst2.runnable.DoG2FEndRunnable;
import com.brarovex.dcasst2.runnable.gh680f.GH680_End_Runnable;
import com.main.Wifi.PTPIP_Structure.sPTPIP_ObjectInfo;
import com.main.Wifi.Wifi_Def.PTPIP_Const;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Registers itself with ApplicationHelper as a screen and Wi-Fi observer so that screen-off or
 * loss of the camera network both route through the back button's handler.
 */
public class SingleCameraActivity extends Activity implements ScreenObserver, WifiObserver {
	static final String TAG = "SingleCameraActivity";
	static boolean debug = true;
	private static final int STATUS_OK = 1;
	private static final int STATUS_FAIL = 2;
	/**
	 * Progress counters for push receiving, written by the receiving thread and read by uiHandler
	 * when it builds the "(current/total)" text.
	 */
	int fileTotalNums, currentNum;
	/**
	 * Decode bounds passed to the sampling decoders; a 3000x2000 photo gives ratios 5 and 5, so it
	 * is decoded at 600x400.
	 */
	int reqWidth = 600, reqHeight = 400;
	WiFi_Function mWifiFunc;
	PTPIPFunction mPTPIPFunc;

	// views
	Button btnBack, btnSaveToPhone, btn_browsemode_cancel;
	LinearLayout llTitle;
	RelativeLayout rlDownloadGroup, rlSaveGroup;
	MyGallery myGallery;

	ProgressDialog mProgressDialog;

	// downloadbar
	ProgressBar pbDownloadBar, pb_browsemode_progress;
	TextView tvDownloadSize, tvDownloadText, tv_browsemode_text;
	/**
	 * Grouping with up to two decimals, so a value of 1536.5 prints as "1,536.5".
	 */
	DecimalFormat mDecimalFormat = new DecimalFormat("###,###,###.##");
	RelativeLayout rl_browsemode;

	// SharedPreferences
	SharedPreferences SettingData;
	SharedPreferences.Editor SettingDataEditor;

	private ImageMediaScanner mImageMediaScanner;
	SingleCameraAdapter singleCameraAdapter;
	/**
	 * True while the camera is pushing photos; the back button then controls the receive dialogs
	 * instead of leaving.
	 */
	boolean isPush;
	MessageDialog mMessageDialog;
	MessageDialog mMessageDialog2;

	/**
	 * Set once by doBack so that repeated back presses are ignored and so that UI_UPDATE_IMAGE
	 * knows to call preBack when the running task ends.
	 */
	private boolean isBack;
	/**
	 * Set when the camera network is lost; preBack then queues a job that ends the camera session
	 * before finishing.
	 */
	private boolean isNeedLeaveAPI;
	/**
	 * Set by preBack; blocks a second back sequence while the first one is in progress.
	 */
	private boolean isProcessData;
	/**
	 * Filled after a failed original download and consumed by the next BUTTON_MODE_FAIL, which
	 * then shows the no-space text instead of the generic error.
	 */
	private boolean isNoSpace;

	// for runnable
	BrowseGetListRunnable mBrowseGetListRunnable;
	DoG2FEndRunnable mDoG2FEndRunnable;
	GH680_End_Runnable mGH680_End_Runnable;

	/**
	 * Inactivity limit in milliseconds for each camera request; every poll loop below arms
	 * timeoutHandler with it and reads isTimeout.
	 */
	long timeout = 30 * 1000;

	// message handler of UI
	final int UI_PROGRESS_SHOW = 101;
	final int UI_PROGRESS_HIDE = 102;
	final int UI_GET_FILE_LIST = 103;
	final int UI_SET_GALLERY = 104;
	final int UI_UPDATE_IMAGE = 105;
	final int UI_COUNT_TO_HIDE_BAR = 106;
	final int UI_SHOW_BAR = 107;
	final int UI_LEAVE_API = 108;

	// message handler of down load
	final int EXCEPTION = 201;
	final int DOWNLOAD_ORI = 202;
	final int DOWNLOAD_UPDATE_BAR = 203;

	// VQ
	final int VQ_MSGFORCANCELTRANSFER = 301;
	final int VQ_setbrowsemode = 302;
	/**
	 * Written only by timeoutHandler on the main thread and read and reset by the background poll
	 * loops.
	 */
	boolean isTimeout;
	/**
	 * Page mode comes from the intent extra; initWifiFunc and onCreate compare only against 102,
	 * so any other value takes the G2F path.
	 */
	final int PAGE_MODE_CAMERA = 102;
	final int PAGE_MODE_CAMERA_G2F = 109;
	int currentPageMode = 0;

	/**
	 * The temp folder holds downloaded originals until Save copies them to SavePath; the thumbnail
	 * folder serves as a cache that is checked before each thumbnail request.
	 */
	String TempPath = CommonData.IMAGE_ORIGINAL_TEMP_PATH;
	String ThumbPath = CommonData.IMAGE_THUMBNAIL_PATH;
	String SavePath;
	/**
	 * Gallery position last reported by onItemSelected; DownLoadTask only updates the screen when
	 * its index still equals it.
	 */
	int currentSelectedPoi;
	// thread
	Thread getCameraFileThread;
	/**
	 * Busy flag for camera traffic: set while the scan, a thumbnail task or an original task is
	 * running and cleared when it ends. UI_UPDATE_IMAGE and DOWNLOAD_ORI start nothing while it is
	 * set.
	 */
	boolean isConnectVQLibs;
	/**
	 * isPartialDownloading is true while an original or pushed file is streaming; the cancel flags
	 * ask the poll loops to stop, one from the phone's own actions and one from the push-cancel
	 * dialog.
	 */
	boolean isPartialDownloading;
	boolean isPartialDownloadCanceled;
	boolean isPartialDownloadCanceledByPhone;
	/**
	 * Set true only in onDestroy; every loop and task checks it so that work started before
	 * destruction stops touching the views and the camera.
	 */
	boolean isException;
	/**
	 * Tracks whether the title bar is visible so that UI_SHOW_BAR only shows it and restarts the
	 * hide timer when it is hidden.
	 */
	boolean isBarShow;
	int statusbarHeight;

	/**
	 * Current bottom-bar state, one of the BUTTON_MODE values, re-applied after a rotation by
	 * onConfigurationChanged.
	 */
	public int currentButtonMode;
	public static final int BUTTON_MODE_INIT = 0;
	public static final int BUTTON_MODE_BAR = 1;
	public static final int BUTTON_MODE_SAVE = 2;
	public static final int BUTTON_MODE_FAIL = 3;

	final int UI_UPDATE_PROGRESS = 110;
	/**
	 * Jobs for MyWorkerThread; its single consumer runs G2F list and session-end jobs one at a
	 * time in the order they were added.
	 */
	private final BlockingQueue<Runnable> mJobQueue = new LinkedBlockingQueue<Runnable>();
	private MyWorkerThread mWorker = new MyWorkerThread();

	BitmapFactory.Options options = new BitmapFactory.Options();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on so that the screen-off observer does not end the page during long
		// transfers.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Views and the intent extra must be read before the state checks, because those checks
		// may click btnBack, which needs its listener and the page mode.
		setContentView(R.layout.activity_single_camera);
		processView();
		processBundle();

		// On screen-off the check has already clicked back, so setup stops here without
		// registering observers.
		if (checkScreenState())
			return;
		getApplicationContext().registerScreenObserver(this);

		// Started before the Wi-Fi check, which may queue the leave job. onDestroy stops it
		// through endThread.
		mWorker.start();
		if (checkWifiState())
			return;
		getApplicationContext().registerWifiObserver(this);

		// Height is kept for the adapter built in UI_SET_GALLERY, which is given the window size
		// and this value.
		statusbarHeight = getStatusBarHeight();
		setPath();

		mImageMediaScanner = new ImageMediaScanner(this);

		// GH680 listing is started through uiHandler on a plain thread; G2F listing goes through
		// mControlHandler to the worker queue. Without a connection object the bar goes straight
		// to the fail state.
		if (initWifiFunc()) {
			if (currentPageMode == PAGE_MODE_CAMERA) {
				uiHandler.sendEmptyMessage(UI_GET_FILE_LIST);
			} else {
				mControlHandler.sendEmptyMessage(UI_GET_FILE_LIST);
			}
		} else {
			downloadHandler.sendEmptyMessage(EXCEPTION);
		}
	}

	/**
	 * Reads the platform dimension named status_bar_height by identifier; if the platform has
	 * none, the identifier is 0 and the method returns 0.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		Log.i("leolog", "StatusBarHeight = " + result);
		return result;
	}

	/**
	 * Re-applies the button mode, which also restarts the 3-second hide timer, and gives the
	 * adapter the new window size before redrawing. Any error is logged and the old layout stays.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (debug)
			Log.e(TAG, "onConfigurationChanged");
		try {
			setButtonMode(currentButtonMode);
			if (myGallery != null) {
				WindowManager wm = getWindowManager();
				int window_width = wm.getDefaultDisplay().getWidth();
				int window_height = wm.getDefaultDisplay().getHeight();
				int statusbarHeight = getStatusBarHeight();
				((SingleCameraAdapter) myGallery.getAdapter())
						.setStatusbarHeight(statusbarHeight);
				((SingleCameraAdapter) myGallery.getAdapter())
						.setScreenH(window_height);
				((SingleCameraAdapter) myGallery.getAdapter())
						.setScreenW(window_width);
				((SingleCameraAdapter) myGallery.getAdapter())
						.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "error " + e.getMessage());
		}
	}

	/**
	 * The hardware back key goes through btnBack so that it passes the same isPush, isBack and
	 * isProcessData guards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			btnBack.performClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs the media scan for every file recorded with addScanFileName, so saved and received
	 * photos show up in other apps after leaving the page.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		scanImageMedia();
	}

	private void scanImageMedia() {
		try {
			if (mImageMediaScanner != null) {
				mImageMediaScanner.scan();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("mikelog", "Error scanImageMedia " + e.getMessage());
		}

	}

	private void addScanFileName(String fileName) {
		try {
			if (mImageMediaScanner != null) {
				mImageMediaScanner.addDownloadFileName(fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("mikelog", "Error addScanFileName " + e.getMessage());
		}

	}

	/**
	 * Setting isException makes running loops and finishing tasks return early; clearing the lists
	 * and every handler's pending messages keeps delayed UI_UPDATE_IMAGE and timeout messages from
	 * reaching a destroyed page.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationContext().removeWifiObserver(this);
		getApplicationContext().removeScreenObserver(this);
		endThread();

		isException = true;
		downloadThumbList.clear();
		downloadOriList.clear();
		VQhandler.removeCallbacksAndMessages(null);
		timeoutHandler.removeCallbacksAndMessages(null);
		uiHandler.removeCallbacksAndMessages(null);
		downloadHandler.removeCallbacksAndMessages(null);

	}

	/**
	 * The browse-mode cancel button gets its listener only when push receiving starts, in
	 * cameraPushPhotos and in UI_UPDATE_PROGRESS state 0.
	 */
	private void processView() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnSaveToPhone = (Button) findViewById(R.id.btn_save_to_phone);
		llTitle = (LinearLayout) findViewById(R.id.ll_title);

		myGallery = (MyGallery) findViewById(R.id.gl_mygallery);

		rlDownloadGroup = (RelativeLayout) findViewById(R.id.rl_download_group);
		rlSaveGroup = (RelativeLayout) findViewById(R.id.rl_save_group);

		pbDownloadBar = (ProgressBar) findViewById(R.id.pb_download_bar);
		tvDownloadSize = (TextView) findViewById(R.id.tv_download_size);
		tvDownloadText = (TextView) findViewById(R.id.tv_download_text);

		btnBack.setOnClickListener(onBackClickListener);
		btnSaveToPhone.setOnClickListener(onSaveClickListener);

		// on push view
		rl_browsemode = (RelativeLayout) findViewById(R.id.rl_browsemode);
		pb_browsemode_progress = (ProgressBar) findViewById(R.id.pb_browsemode_progress);
		tv_browsemode_text = (TextView) findViewById(R.id.tv_browsemode_text);
		btn_browsemode_cancel = (Button) findViewById(R.id.btn_browsemode_cancel);
	}

	/**
	 * Expects extras to be present; a missing key reads as 0, which takes the G2F path.
	 */
	private void processBundle() {
		currentPageMode = getIntent().getExtras().getInt("currentPageMode");
	}

	/**
	 * An empty stored folder is replaced by "DCIM", saved, and used as "DCIM/". A stored value
	 * without a trailing slash gets one, so "Photos" gives IMAGE_DOWNLOAD_PATH + "Photos/". The
	 * temp, thumbnail and save folders are created if they are missing.
	 */
	private void setPath() {
		SettingData = getSharedPreferences("Setting_Record", MODE_PRIVATE);
		SettingDataEditor = SettingData.edit();
		String sLocalFolder = SettingData.getString("Local_Save_Path", "");
		if (sLocalFolder == null || sLocalFolder.equals("")) {
			SettingDataEditor.putString("Local_Save_Path", "DCIM");
			SettingDataEditor.commit();
			sLocalFolder = "DCIM/";
		} else if (!sLocalFolder.endsWith("/")) {
			sLocalFolder += "/";
		}
		SavePath = CommonData.IMAGE_DOWNLOAD_PATH + sLocalFolder;

		File file_temp = new File(TempPath);
		if (!file_temp.exists()) {
			file_temp.mkdirs();
		}
		File file_thumb = new File(ThumbPath);
		if (!file_thumb.exists()) {
			file_thumb.mkdirs();
		}
		File file = new File(SavePath);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Narrows the application object so that the observer, connection and state accessors of
	 * ApplicationHelper can be called directly.
	 */
	@Override
	public ApplicationHelper getApplicationContext() {
		return (ApplicationHelper) super.getApplicationContext();
	}

	/**
	 * Takes the connection object already stored in the application and points its events at
	 * VQhandler. Returns false when that object is null, which onCreate turns into the fail bar.
	 */
	private boolean initWifiFunc() {
		boolean result = false;
		if (currentPageMode == PAGE_MODE_CAMERA) {
			// GH680
			mWifiFunc = getApplicationContext().getGlobalWiFi_Function();
			if (mWifiFunc != null) {
				mWifiFunc.WiFi_SetHandler(VQhandler, 0, 1, 302, 3, 4, 5, 6, 301);
				result = true;
			}
		} else {
			// G2F
			mPTPIPFunc = getApplicationContext().getGlobalPTPIPFunction();
			if (mPTPIPFunc != null) {
				mPTPIPFunc.WiFiPTPIPSetEventHandler(VQhandler);
				result = true;
			}
		}

		return result;
	}

	/**
	 * The dialog is built once and then reused; hiding only dismisses it if it is showing.
	 */
	private void setProgress(boolean enable) {
		if (enable) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setTitle("");
				mProgressDialog.setMessage(getString(R.string.text_loading));
				mProgressDialog
						.setProgressDrawable(getResources().getDrawable(
								R.drawable.ic_loading));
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

	/**
	 * Every call makes the title visible and restarts the 3-second auto-hide. The save-group check
	 * above the switch uses the previous mode, so leaving SAVE shows the group until the case
	 * below hides it. FAIL also closes the loading dialog and clears isNoSpace after choosing its
	 * text.
	 */
	private void setButtonMode(int aMode) {
		llTitle.setVisibility(View.VISIBLE);
		if (currentButtonMode == BUTTON_MODE_SAVE) {
			rlSaveGroup.setVisibility(View.VISIBLE);
		}
		uiHandler.removeMessages(UI_COUNT_TO_HIDE_BAR);
		uiHandler.removeMessages(UI_SHOW_BAR);
		uiHandler.sendEmptyMessageDelayed(UI_COUNT_TO_HIDE_BAR, 3000);
		switch (aMode) {
		case BUTTON_MODE_INIT:
			currentButtonMode = BUTTON_MODE_INIT;
			pbDownloadBar.setProgress(0);
			pbDownloadBar.setSecondaryProgress(0);
			tvDownloadSize.setText("");
			tvDownloadText.setText("");
			rlDownloadGroup.setVisibility(View.INVISIBLE);
			rlSaveGroup.setVisibility(View.INVISIBLE);
			break;
		case BUTTON_MODE_BAR:
			currentButtonMode = BUTTON_MODE_BAR;
			pbDownloadBar.setProgress(0);
			pbDownloadBar.setSecondaryProgress(0);
			tvDownloadSize.setText("");
			tvDownloadText.setText("");
			rlDownloadGroup.setVisibility(View.VISIBLE);
			rlSaveGroup.setVisibility(View.INVISIBLE);
			break;
		case BUTTON_MODE_SAVE:
			currentButtonMode = BUTTON_MODE_SAVE;
			rlDownloadGroup.setVisibility(View.INVISIBLE);
			rlSaveGroup.setVisibility(View.VISIBLE);
			break;
		case BUTTON_MODE_FAIL:
			currentButtonMode = BUTTON_MODE_FAIL;
			setProgress(false);
			pbDownloadBar.setProgress(0);
			pbDownloadBar.setSecondaryProgress(100);
			if (isNoSpace) {
				tvDownloadText.setText(R.string.sdcard_no_space);
			} else {
				tvDownloadText.setText(R.string.msg_download_error);
			}
			isNoSpace = false;
			rlDownloadGroup.setVisibility(View.VISIBLE);
			rlSaveGroup.setVisibility(View.INVISIBLE);
		default:
			break;
		}
	}

	/**
	 * Stops an original download in progress with the cancel call for the current mode. If no task
	 * holds the busy flag it leaves at once; otherwise the finishing task posts UI_UPDATE_IMAGE,
	 * which sees isBack and calls preBack.
	 */
	private void doBack() {
		isBack = true;
		if (isPartialDownloading && currentPageMode == PAGE_MODE_CAMERA) {
			if (debug)
				Log.d(TAG,
						"onBackClickListener() : WiFi_Playback_CancelPartialDownload !");
			isPartialDownloadCanceled = true;
			mWifiFunc.WiFi_Playback_CancelPartialDownload();
			isPartialDownloading = false;
		} else if (isPartialDownloading && currentPageMode == PAGE_MODE_CAMERA_G2F) {

			if (debug)
				Log.d(TAG,
						"onBackClickListener() : WiFi_Playback_CancelPartialDownload !");
			isPartialDownloadCanceled = true;
			try {
				mPTPIPFunc.WiFiPTPIPCancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			isPartialDownloading = false;
		}
		if (!isConnectVQLibs && !isProcessData) {
			preBack();
		}
	}

	/**
	 * While photos are being pushed, back closes the result dialog if one is showing and otherwise
	 * opens the cancel confirmation. In normal mode it disables input and starts leaving only
	 * once.
	 */
	private final View.OnClickListener onBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.e(TAG, "onBackClickListener isPush=" + isPush + " isBack="
					+ isBack + " isProcessData=" + isProcessData);
			if (isPush) {
				if (mMessageDialog2 != null && mMessageDialog2.isShowing()) {
					mMessageDialog2.dismiss();
				} else {
					btn_browsemode_cancel.performClick();
				}
			} else if (!isBack && !isProcessData) {
				disableAllView();
				doBack();
			}
		}
	};

	private void disableAllView() {
		myGallery.setScrollEnable(false);
		btnBack.setEnabled(false);
		btnSaveToPhone.setEnabled(false);
	}

	/**
	 * Setting both flags first keeps UI_UPDATE_IMAGE and DOWNLOAD_ORI from starting another
	 * download and keeps the back sequence from running twice.
	 */
	private void preBack() {
		isConnectVQLibs = true;
		isProcessData = true;

		if (isNeedLeaveAPI) {
			leaveAPI();
		} else {
			startBack();
		}
	}

	private void leaveAPI() {
		mControlHandler.sendEmptyMessage(UI_LEAVE_API);
	}

	/**
	 * Copies the current item's downloaded original from the temp folder to the save folder and
	 * queues it for the media scan. Nothing happens if the temp file does not exist yet, which is
	 * the case until DownLoadTask succeeds. Scrolling is blocked during the copy and restored in
	 * finally.
	 */
	private final View.OnClickListener onSaveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			myGallery.setScrollEnable(false);
			boolean result = true;
			String fileName = cameraFileList.get(currentSelectedPoi)
					.get("ori_file_name").toString();
			File src = new File(TempPath + fileName);
			File dst = new File(SavePath + fileName);
			Log.e(TAG, "debug " + TempPath + "" + fileName);
			if (src.exists()) {
				Log.e(TAG, "debug src.exists() = true");
				try {
					copy(src, dst);
					/* 代表成功 */
					addScanFileName(SavePath + fileName);
				} catch (IOException iox) {
					/* 代表失败 */
					result = false;
				} finally {
					myGallery.setScrollEnable(true);
				}
				String sResult = result ? getString(R.string.msg_save_ok)
						: getString(R.string.msg_save_fail);
				mMessageDialog = new MessageDialog(SingleCameraActivity.this);
				mMessageDialog.setMessageText(sResult);
				mMessageDialog.setButtonText(getString(R.string.btn_text_confirm));
				mMessageDialog
						.setOnButtonClickListener(new MessageDialog.MessageDialogListner() {
							@Override
							public void onButtonClick(boolean isDownload) {
							}
						});
				mMessageDialog.show();
			}

		}
	};

	/**
	 * Copies with a 1 KB buffer until read returns end of stream. The input is closed even when
	 * opening or writing the output fails, and IOExceptions reach the caller.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			try {
				in.close();
			} finally {
				if (out != null)
					out.close();
			}
		}
	}

	/**
	 * Runs on the main thread and hands G2F work to the worker queue, so PTP calls happen off the
	 * UI thread and never overlap with each other.
	 */
	private final Handler mControlHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UI_GET_FILE_LIST:
				Log.e(TAG, "G2F get file list...");
				uiHandler.sendEmptyMessage(UI_PROGRESS_SHOW);
				mBrowseGetListRunnable = new BrowseGetListRunnable(mPTPIPFunc,
						mEventHandler);
				mJobQueue.add(mBrowseGetListRunnable);
				break;
			case UI_LEAVE_API:
				disconnectFromCamera();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives the results of the worker jobs. A successful listing replaces cameraFileList with
	 * the job's list and builds the gallery only when it is non-empty. Any end result clears both
	 * global connection objects before finishing the page.
	 */
	private final Handler mEventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CommonData.GetFileStruct_OK:
				Log.e(TAG, "G2F get file list ok !!");
				cameraFileList = (ArrayList<HashMap<String, Object>>) msg.obj;
				if (cameraFileList.size() > 0) {
					uiHandler.sendEmptyMessage(UI_SET_GALLERY);
				}
				uiHandler.sendEmptyMessage(UI_PROGRESS_HIDE);
				break;
			// event handler of UI
			case CommonData.END_OK:
			case CommonData.END_FAIL:
			case DoG2FEndRunnable.END_OK:
			case DoG2FEndRunnable.END_FAIL:
				getApplicationContext().setPTPIPFunction(null);
				getApplicationContext().setWiFi_Function(null);
				startBack();
				break;
			case CommonData.GetFileStruct_FAIL:
				Log.e(TAG, "G2F get file list exception !!");
				uiHandler.sendEmptyMessage(UI_PROGRESS_HIDE);
				downloadHandler.sendEmptyMessage(EXCEPTION);
			default:
				break;
			}
		}
	};

	// download image

	synchronized Bitmap loadWiFiBitmapForCamera(int index) {
		// Runs on a LoadImageTask thread; synchronized with the original loader, so a thumbnail
		// and an original never talk to the camera at the same time. An entry already marked
		// fileError gets the error drawable without a request.
		if (isException) {
			return null;
		}
		if (debug)
			Log.d(TAG, "下縮圖執行緒 開始!!");
		Bitmap mBitmap = null;
		if (currentPageMode == PAGE_MODE_CAMERA) {
			HashMap<String, Object> hashMap = cameraFileList.get(index);
			int iFolder_Num = Integer.parseInt(hashMap.get("folder_id")
					.toString());
			int iObject_Num_InFolder = Integer.parseInt(hashMap.get("file_id")
					.toString());
			if (isException) {
				return null;
			}
			String sFileName = CommonData.getThumbnailName(iFolder_Num,
					iObject_Num_InFolder);
			if (hashMap.get("fileError") != null) {
				mBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.img_error);
				singleCameraAdapter.addBitmap(index, mBitmap);
				return mBitmap;
			}

			// Thumbnails are cached under a name built from folder and file numbers, so a second
			// visit decodes the file instead of asking the camera.
			mWifiFunc.SetStorePath(TempPath, ThumbPath);
			File file = new File(ThumbPath + sFileName);
			if (file.exists()) {
				if (debug)
					Log.d(TAG, "thumb: " + sFileName + " is exist!!!");
				mBitmap = decodeSampledBitmapFromResource(ThumbPath
						+ sFileName, reqWidth, reqHeight);
				singleCameraAdapter.addBitmap(index, mBitmap);
			} else {
				if (isException) {
					return null;
				}
				// The request is asynchronous; this loop polls its status, where 1 means done and
				// 2 means failed, until the status changes, the page is destroyed, or 30 seconds
				// pass and timeoutHandler sets isTimeout.
				timeoutHandler.sendEmptyMessageDelayed(0, timeout);
				mWifiFunc.WiFi_Playback_GetNormalThumb(iFolder_Num,
						iObject_Num_InFolder, sFileName);
				while (true) {
					if (isException) {
						return mBitmap;
					}
					int result = mWifiFunc
							.WiFi_Playback_GetNormalThumb_CheckStatus();
					if (result == 1) {
						if (debug)
							Log.e(TAG, "WiFi_Playback_GetObject ok");
						timeoutHandler.removeCallbacksAndMessages(null);
						mBitmap = decodeSampledBitmapFromResource(ThumbPath
								+ sFileName, reqWidth, reqHeight);
						singleCameraAdapter.addBitmap(index, mBitmap);
						return mBitmap;
					} else if (result == 2) {
						if (debug)
							Log.e(TAG, "WiFi_Playback_GetObject exception!!");
						timeoutHandler.removeCallbacksAndMessages(null);
						downloadHandler.sendEmptyMessage(EXCEPTION);
						return mBitmap;
					}
					if (isTimeout) {
						if (debug)
							Log.e(TAG, "WiFi_Playback_GetObject too long!!");
						// The flag is shared by every poll loop, so it is cleared here; otherwise
						// the next request would time out at once.
						isTimeout = false;
						timeoutHandler.removeCallbacksAndMessages(null);
						downloadHandler.sendEmptyMessage(EXCEPTION);
						return mBitmap;
					}
				}
			}
		} else {
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = false;
			try {
				// G2F entries hold the file id as an Integer and use folder 0 in the cache name;
				// this call is synchronous, so the file either exists afterwards or the entry is
				// marked fileError.
				int g2fFileId = (Integer) cameraFileList.get(index)
						.get("file_id");
				String sFileName = CommonData.getThumbnailName(0, g2fFileId);
				File file = new File(ThumbPath + sFileName);
				if (file.exists()) {
					if (debug)
						Log.d(TAG, "thumb: " + sFileName);

					mBitmap = SingleCameraSDActivity
							.decodeSampledBitmapFromResource(ThumbPath
									+ sFileName, reqWidth, reqHeight);
					if (mBitmap != null) {
						singleCameraAdapter.addBitmap(index, mBitmap);
						cameraFileList.get(index).put("file_name", sFileName);
					}
				} else {

					mPTPIPFunc.WiFiPTPIPSetStorePath(ThumbPath + sFileName);
					mPTPIPFunc.WiFiPTPIPGetCurrentThumbnail(0, g2fFileId);
					Log.e(TAG, "WiFi_Playback_GetNormalThumb ok");
					File file1 = new File(ThumbPath + sFileName);
					if (file1.exists()) {
						mBitmap = SingleCameraSDActivity
								.decodeSampledBitmapFromResource(ThumbPath
										+ sFileName, reqWidth, reqHeight);
						if (mBitmap != null) {
							singleCameraAdapter.addBitmap(index, mBitmap);
							cameraFileList.get(index).put("file_name",
									sFileName);
						}
					} else {
						Log.e(TAG, "file error !");
						// Marking the entry lets loadOriginalBitmapForCameraByPartial return null
						// at once for it instead of asking the camera again.
						cameraFileList.get(index).put("fileError", 1);
						mBitmap = BitmapFactory.decodeResource(getResources(),
								R.drawable.img_error);
						singleCameraAdapter.addBitmap(index, mBitmap);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				downloadHandler.sendEmptyMessage(EXCEPTION);
			}
		}
		return mBitmap;
	}

	synchronized Bitmap loadOriginalBitmapForCameraByPartial(int index) {
		// Runs on a DownLoadTask thread. Entries marked fileError are skipped, and an original
		// already in the temp folder is decoded without asking the camera.
		if (isException) {
			return null;
		}
		if (debug)
			Log.d(TAG, "下原圖執行緒 開始!!");
		Bitmap mBitmap = null;
		HashMap<String, Object> hashMap = cameraFileList.get(index);
		int iFolder_Num = Integer.parseInt(hashMap.get("folder_id").toString());
		int iObject_Num_InFolder = Integer.parseInt(hashMap.get("file_id")
				.toString());
		int fileError = 0;
		if (hashMap.get("fileError") != null) {
			fileError = Integer.parseInt(hashMap.get("fileError").toString());
		}

		if (fileError == 1) {
			return null;
		}
		if (isException) {
			return null;
		}

		long iObject_Compress_Size = 0;
		if (currentPageMode == PAGE_MODE_CAMERA) {
			if (hashMap.get("ori_file_name") != null) {
				String sFileName = hashMap.get("ori_file_name").toString();
				File file = new File(TempPath + sFileName);
				if (file.exists()) {
					if (debug)
						Log.d(TAG, "temp: " + sFileName + " is exist!!!");
					mBitmap = decodeSampledBitmapFromResource(TempPath
							+ sFileName, reqWidth, reqHeight);
					singleCameraAdapter.addOriBitmap(index, mBitmap);
					return mBitmap;
				}
			}

			if (isException) {
				return null;
			}
			// GH680 flow: request object info, poll for it, record name and size in the entry,
			// then start a partial download into the temp folder and poll that until it succeeds,
			// fails, times out or is cancelled.
			mWifiFunc.SetStorePath(TempPath, ThumbPath);
			timeoutHandler.sendEmptyMessageDelayed(0, timeout);
			mWifiFunc.WiFi_Playback_GetObjectInfo(iFolder_Num,
					iObject_Num_InFolder);
			while (true) {
				int result = mWifiFunc.WiFi_Playback_GetObjectInfo_CheckStatus();
				if (result == 1) {
					if (debug)
						Log.e(TAG, "WiFi_Playback_GetObjectInfo ok");
					timeoutHandler.removeCallbacksAndMessages(null);
					sPTPIP_ObjectInfo oObjectInfo = mWifiFunc
							.WiFi_Playback_GetFileInfo(iFolder_Num,
									iObject_Num_InFolder);
					/*
					 * 一般圖片格式, JPEG/JPG/TIF :1.File Name 2.Image Pixel Width
					 * 3.Image Pixel Height 4.Object Compress Size
					 */
					String sFileName = oObjectInfo.filename;
					// The local name is the camera file's base name plus CommonData's timestamp
					// and ".jpg", so a camera file named IMG_0001.JPG is stored as IMG_0001
					// followed by the stamp and ".jpg".
					String ori_file_name = getLocalBaseName(sFileName);

					ori_file_name = ori_file_name + CommonData.getCurrentTimeStamp()
							+ ".jpg";

					int iImagePix_Width = oObjectInfo.ImagePixWidth;
					int iImagePix_Height = oObjectInfo.ImagePixHeight;
					int isFileError = 0;
					// Zero width or height is treated as an unreadable file; the entry is marked
					// so later attempts skip it.
					if (iImagePix_Width == 0 || iImagePix_Height == 0) {
						isFileError = 1;
					}
					iObject_Compress_Size = oObjectInfo.ObjectCompressSize;
					hashMap.put("ori_file_name", ori_file_name);
					hashMap.put("file_name", sFileName);
					hashMap.put("file_size", iObject_Compress_Size);
					if (isFileError == 1) {
						hashMap.put("fileError", 1);
					}
					if (isFileError == 1) {
						return null;
					}

					/* Partial Download */

					float size = Float.parseFloat(hashMap.get("file_size")
							.toString()) / 1024f;
					mWifiFunc.WiFi_Playback_GetObjectPartial(iFolder_Num,
							iObject_Num_InFolder, ori_file_name, 128);

					/* down load status */
					timeoutHandler.sendEmptyMessageDelayed(0, timeout);
					Log.v(TAG, "partial download ");

					// The cancel flag is cleared only here, just before polling;
					// isPartialDownloading is set on every pass, so back, selection and VQ cancels
					// taken during the transfer see it.
					isPartialDownloadCanceled = false;
					long currentSize = 0;
					while (!isException) {
						int iResult = mWifiFunc
								.WiFi_Playback_GetObject_CheckStatus();
						isPartialDownloading = true;
						if (iResult == 1) {
							// A download that completes after a cancel request is thrown away so
							// that the temp folder does not keep a file the page no longer shows.
							if (isPartialDownloadCanceled) {
								if (debug) {
									Log.e(TAG,
											"WiFi_Playback_GetObjectPartial success but actural canceled !!");
								}
								File file = new File(TempPath + ori_file_name);
								if (file.exists()) {
									file.delete();
								}
							} else {
								mBitmap = decodeSampledBitmapFromResource(
										TempPath + ori_file_name,
										reqWidth, reqHeight);
								if (debug)
									Log.e(TAG,
											"WiFi_Playback_GetObjectPartial success!!, mBitmap= "
													+ mBitmap);
								if (mBitmap != null) {
									singleCameraAdapter.addOriBitmap(index,
											mBitmap);
								}
							}
							isPartialDownloading = false;
							timeoutHandler.removeCallbacksAndMessages(null);
							break;
						} else if (iResult == 2) {
							if (debug)
								Log.e(TAG,
										"WiFi_Playback_GetObjectPartial failed!!");
							isPartialDownloading = false;
							timeoutHandler.removeCallbacksAndMessages(null);
							File file = new File(TempPath + ori_file_name);
							if (file.exists()) {
								file.delete();
							}
							break;
						}
						if (isTimeout) {
							if (debug)
								Log.e(TAG,
										"WiFi_Playback_GetObjectPartial too long!!");
							isTimeout = false;
							isPartialDownloading = false;
							timeoutHandler.removeCallbacksAndMessages(null);
							File file = new File(TempPath + ori_file_name);
							if (file.exists()) {
								file.delete();
							}
							break;
						}
						// progress changed: restart the timeout and update the bar
						long tempSize = mWifiFunc
								.WiFi_Playback_GetPartialProcessDataSize();
						if (currentSize != tempSize) {
							timeoutHandler.removeCallbacksAndMessages(null);
							timeoutHandler.sendEmptyMessageDelayed(0, timeout);
							currentSize = tempSize;
							Bundle bundle = new Bundle();
							bundle.putFloat("size", size);
							bundle.putFloat("currentSize", currentSize);
							if (debug)
								Log.d(TAG, "currentSize = " + currentSize
										+ " , size = " + size);
							Message msg = new Message();
							msg.what = DOWNLOAD_UPDATE_BAR;
							msg.setData(bundle);
							downloadHandler.sendMessage(msg);
						}
					}
					// After a cancelled transfer the library's transfer is cancelled as well and
					// the partial temp file removed.
					if (isPartialDownloadCanceled) {
						if (debug)
							Log.i(TAG, "新API: WiFi_CancelTransfer() ");
						mWifiFunc.WiFi_CancelTransfer();
						isPartialDownloading = false;
						timeoutHandler.removeCallbacksAndMessages(null);
						File file = new File(TempPath + ori_file_name);
						if (file.exists()) {
							file.delete();
						}
					}
					break;
				} else if (result == 2) {
					if (debug)
						Log.e(TAG, "WiFi_Playback_GetObjectInfo exception!!");
					timeoutHandler.removeCallbacksAndMessages(null);
					downloadHandler.sendEmptyMessage(EXCEPTION);
					return null;
				}
				if (isTimeout) {
					if (debug)
						Log.e(TAG, "WiFi_Playback_GetObjectInfo too long!!");
					isTimeout = false;
					timeoutHandler.removeCallbacksAndMessages(null);
					downloadHandler.sendEmptyMessage(EXCEPTION);
					return null;
				}
			}

			// A null result may mean a full card; the flag chooses the FAIL text that the task's
			// onPostExecute shows next.
			if (mBitmap == null) {
				isNoSpace = CommonData.checkIsSDcardNoSpace(TempPath,
						iObject_Compress_Size);
			}
			if (debug)
				Log.e(TAG, "return mBitmap= " + mBitmap);
		} else {
			// G2F path: reuse a temp original if present, otherwise download it in getG2FBigPic;
			// any exception there leaves the result null. The transfer flags are reset afterwards.
			mBitmap = checkOriPicAlreadyExist(hashMap);
			if (mBitmap != null) {
				singleCameraAdapter.addOriBitmap(index, mBitmap);
				return mBitmap;
			}
			try {
				mBitmap = getG2FBigPic(iObject_Num_InFolder, hashMap);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("mikelog",
						"ERROR, " + e.getClass() + " ," + e.getMessage());
			}
			isPartialDownloadCanceled = false;
			isPartialDownloading = false;
			if (debug)
				Log.e(TAG, "return mBitmap= " + mBitmap);
		}
		return mBitmap;
	}

	/***************** ori pic ****************/

	private Bitmap checkOriPicAlreadyExist(HashMap<String, Object> hashMap) {
		// Returns the decoded temp original recorded in the entry, or null when no name is
		// recorded or the file is gone.
		Bitmap mBitmap = null;
		if (hashMap.get("ori_file_name") != null) {
			String sFileName = hashMap.get("ori_file_name").toString();
			File file = new File(TempPath + sFileName);
			if (file.exists()) {
				if (debug)
					Log.d(TAG, "temp: " + sFileName + " is exist!!!");
				mBitmap = SingleCameraSDActivity.decodeSampledBitmapFromResource(
						TempPath + sFileName, reqWidth, reqHeight);
			}
		}
		return mBitmap;
	}

	/**
	 * Progress is counted in 512-byte blocks: 1,048,576 bytes gives 2048 blocks, and the loop
	 * polls WiFiPTPIPBrowseGetPartial until its block count reaches that. A phone-side cancel is
	 * checked before each poll and a camera-side cancel after it; both end with status 2 and the
	 * temp file removed.
	 */
	private Bitmap getG2FBigPic(int fileId, HashMap<String, Object> fileHashMap) {
		isPartialDownloading = true;
		boolean bIsRealPic = false;
		float size;
		String fileName = "";
		Bitmap resultBitmap = null;
		long objCompressedSize = 0;
		int downloadResultStatus = 1; // 1:success, 2:failed
		try {
			fileName = prepareTempFileName(fileId);
			mPTPIPFunc.WiFiPTPIPSetStorePath(TempPath + fileName);
			objCompressedSize = mPTPIPFunc.WiFiPTPIPBrowseGetObjectInfo(fileId).objectCompressedSize;
			size = (float) objCompressedSize / 1024f;
			int fileSize = mPTPIPFunc.WiFiPTPIPBrowseGetObjectInfo(fileId).objectCompressedSize / 512;
			int currentSize = 0;
			int tempSize = 0;
			while (currentSize < fileSize) {
				if (isPartialDownloadCanceled) {
					doCancelPartialDownload(fileName);
					downloadResultStatus = 2;
					break;
				}
				currentSize = mPTPIPFunc.WiFiPTPIPBrowseGetPartial() / 512;
				if (tempSize != currentSize) {
					tempSize = currentSize;
					Log.d("PTP", "downloading:" + currentSize + "/" + fileSize);
					updateProgressBar(tempSize, size);
				}
				if (mPTPIPFunc.WiFiPTPIPCheckForCancel()) {
					Log.e(TAG, "canceled by camera !!");
					Log.i(TAG, "isPartialDownloadCanceled = " + isPartialDownloadCanceled);
					downloadResultStatus = 2;
					isPartialDownloading = false;
					removeTempFile(fileName);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			downloadResultStatus = 2;
		} finally {
			// bIsRealPic is never set true here, so the free-space check runs after every attempt,
			// including successful ones.
			if (!bIsRealPic) {
				isNoSpace = CommonData.checkIsSDcardNoSpace(TempPath, objCompressedSize);
			}
			// An exception sets the status to 2, so a partial file is never decoded. A missing
			// file just decodes to null.
			if (downloadResultStatus == 1) {
				resultBitmap = SingleCameraSDActivity.decodeSampledBitmapFromResource(
						TempPath + fileName, reqWidth, reqHeight);
				if (resultBitmap != null) {
					if (debug)
						Log.e(TAG, "WiFi_Playback_GetObjectPartial success!!, resultBitmap= " + resultBitmap);
					fileHashMap.put("ori_file_name", fileName);
					fileHashMap.put("file_size", objCompressedSize);
					singleCameraAdapter.addOriBitmap(fileId, resultBitmap);
				}
			}
		}
		return resultBitmap;
	}

	/**
	 * The temp name is the camera file's base name plus CommonData's timestamp and ".jpg".
	 */
	private String prepareTempFileName(int fileId) throws Exception {
		PTPIPObjectInfo objInfo = mPTPIPFunc.WiFiPTPIPBrowseGetObjectInfo(fileId);
		String filename = objInfo.fileName;
		String fileName = getLocalBaseName(filename);
		fileName += CommonData.getCurrentTimeStamp() + ".jpg";
		return fileName;
	}

	/**
	 * Drops any folder part and the last extension: "DCIM/100/IMG_1.JPG" gives "IMG_1", a name
	 * without a dot is returned whole, and ".jpg" gives an empty string.
	 */
	private static String getLocalBaseName(String aFileName) {
		String name = new File(aFileName).getName();
		int dot = name.lastIndexOf(".");
		return dot >= 0 ? name.substring(0, dot) : name;
	}

	/**
	 * Converts 512-byte blocks to KB by halving, so 300 blocks become 150 KB; that matches the KB
	 * total in size for the percentage.
	 */
	private void updateProgressBar(int tempSize, float size) {
		float currentSize = (float) tempSize / 2f;
		Bundle bundle = new Bundle();
		bundle.putFloat("size", size);
		bundle.putFloat("currentSize", currentSize);
		Message msg = new Message();
		msg.what = DOWNLOAD_UPDATE_BAR;
		msg.setData(bundle);
		downloadHandler.sendMessage(msg);
	}

	/**
	 * Cancels on the camera, reads the cancel status once more, clears the transfer flag and
	 * deletes the partial temp file.
	 */
	private void doCancelPartialDownload(String aFileName) throws Exception {
		Log.e(TAG, "isPartialDownloadCanceled = true ");
		mPTPIPFunc.WiFiPTPIPCancel();
		mPTPIPFunc.WiFiPTPIPCheckForCancel();
		isPartialDownloading = false;
		Log.i(TAG, "mPTPIPFunc.WiFiPTPIPCancel()");
		removeTempFile(aFileName);
	}

	private void removeTempFile(String aFileName) {
		File file = new File(TempPath + aFileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Works from the bounds read in the first decode pass. If the image exceeds the request in
	 * either dimension, it takes the smaller of the two rounded ratios. For 4000x1000 against
	 * 600x400, the height ratio rounds 2.5 to 3 and the width ratio 6.67 to 7, giving 3. Images
	 * within the request get 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 取得原始圖片的大小
		int height = options.outHeight;
		int width = options.outWidth;

		int inSampleSize = 1;

		// 判斷圖片高或寬是否大於要求的高或寬
		if (height > reqHeight || width > reqWidth) {
			// 計算高和寬與要求圖片大小的差距
			int heightRatio = Math.round((float) height / (float) reqHeight);
			int widthRatio = Math.round((float) width / (float) reqWidth);

			// 找出比較小的壓縮比例
			if (heightRatio < widthRatio) {
				inSampleSize = heightRatio;
			} else {
				inSampleSize = widthRatio;
			}
		}

		return inSampleSize; // return 縮放比例
	}

	public static Bitmap decodeSampledBitmapFromResource(String aFilePath,
			int reqWidth, int reqHeight) {
		// 設置此參數是先僅下載圖片，而非直接將下載好的圖片加入記憶體中，否則會發生記憶體不夠用，而造成系統強行停止運行
		if (debug)
			Log.i(TAG, "filePath= " + aFilePath);
		// The first pass only reads the size into options, so no pixels are loaded; the second
		// pass decodes at the computed sample size and returns null if the file cannot be decoded.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(aFilePath, options);

		// 計算壓縮的比例
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// 修改下載圖片的參數，使其可以真正下載圖片
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(aFilePath, options);
	}

	/**
	 * Builds "_" plus the local time as yyyy_MM_dd_HH_mm_ss; push file names add the loop index
	 * before it, so two files in the same second still differ.
	 */
	private String getCurrentTimeStamp() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String timestamp = "_" + sdf.format(date);
		return timestamp;
	}


	/**
	 * Clears the run flag and interrupts the worker so that a blocked take() throws and the loop
	 * rechecks the flag and exits. Nulling the field makes a second call do nothing.
	 */
	private void endThread() {
		if (mWorker != null) {
			mWorker.setRunning(false);
			mWorker.interrupt();
			mWorker = null;
		}
	}

	/**
	 * Single consumer of mJobQueue; an InterruptedException is logged and the loop continues while
	 * mIsRunning is true.
	 */
	private class MyWorkerThread extends Thread {
		boolean mIsRunning = true;

		public MyWorkerThread() {
		}

		public void setRunning(boolean isOn) {
			mIsRunning = isOn;
		}

		@Override
		public void run() {
			while (mIsRunning) {
				try {
					Runnable run = mJobQueue.take();
					if (run != null) {
						Log.i(TAG, "starting: " + run.getClass().getSimpleName());
						run.run();
						Log.i(TAG, "Finishing: " + run.getClass().getSimpleName());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * GH680 is chosen when its global object exists, G2F otherwise. If neither is set, no job is
	 * queued and no end event reaches mEventHandler.
	 */
	private void disconnectFromCamera() {
		if (getApplicationContext().getGlobalWiFi_Function() != null) {
			// GH680
			leaveGH680();
		} else if (getApplicationContext().getGlobalPTPIPFunction() != null) {
			// G2F
			leaveG2F();
		}
	}

	/**
	 * The end job reports through mEventHandler, whose END_OK and END_FAIL cases call startBack.
	 */
	private void leaveGH680() {
		mGH680_End_Runnable = new GH680_End_Runnable(
				getApplicationContext().getGlobalWiFi_Function(), mEventHandler);
		mJobQueue.add(mGH680_End_Runnable);
	}

	private void leaveG2F() {
		mDoG2FEndRunnable = new DoG2FEndRunnable(getApplicationContext()
				.getGlobalPTPIPFunction(), mEventHandler);
		mJobQueue.add(mDoG2FEndRunnable);
	}

	/**
	 * Ends the PTP session, clears the stored mode in finally even if ending throws, drops the
	 * global PTP object, and disconnects the phone's Wi-Fi.
	 */
	private void processG2FEnd() {
		Log.i(TAG, "processG2FEnd()... start");

		if (mPTPIPFunc != null) {
			try {
				mPTPIPFunc.WiFiPTPIPEnd();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG,
						"ERROR: processG2FEnd() " + e.getClass() + " ,"
								+ e.getMessage());
			} finally {
				clearSPCurrentMode();
			}
		}

		getApplicationContext().setPTPIPFunction(null);
		disconnectG2FWIfi();

		Log.i(TAG, "processG2FEnd()... end");
	}

	/**
	 * Removes every key of the "spCurrentMode" preferences and commits synchronously.
	 */
	private void clearSPCurrentMode() {
		SharedPreferences spCurrentMode = getSharedPreferences(
				"spCurrentMode", MODE_PRIVATE);
		SharedPreferences.Editor spetCurrentMode = spCurrentMode.edit();
		spetCurrentMode.clear();
		spetCurrentMode.commit();
	}

	/**
	 * Leaves the GH680 session if there is one; the stored mode is cleared in finally even when
	 * leaving throws.
	 */
	@SuppressWarnings("unused")
	private void wifiFuncLeave() {
		try {
			if (mWifiFunc != null) {
				mWifiFunc.WiFi_PTPIP_Leave();
			}
		} catch (Exception e) {
			return;
		} finally {
			clearSPCurrentMode();
		}
	}

	/**
	 * Clears both download lists and every handler's pending messages, so a delayed
	 * UI_UPDATE_IMAGE cannot start a transfer while the page is finishing; the caller receives
	 * result 401.
	 */
	private void startBack() {
		downloadThumbList.clear();
		downloadOriList.clear();
		VQhandler.removeCallbacksAndMessages(null);
		timeoutHandler.removeCallbacksAndMessages(null);
		uiHandler.removeCallbacksAndMessages(null);
		downloadHandler.removeCallbacksAndMessages(null);
		if (mMessageDialog != null && mMessageDialog.isShowing()) {
			mMessageDialog.dismiss();
		}

		getApplicationContext().removeWifiObserver(this);
		setResult(401);
		finish();
	}

	/**
	 * Any message marks a timeout; every poll loop removes all pending messages when its step
	 * ends, so a stale delay cannot fire during the next request.
	 */
	private final Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isTimeout = true;
		}

	};

	/*
	 * storage
	 */

	// 圖+bmp 的容器：裝原圖,縮圖,原圖 visable state
	ArrayList<HashMap<String, Object>> cameraFileList = new ArrayList<HashMap<String, Object>>();

	// 圖名稱的容器：顯示那些圖片
	ArrayList<Integer> downloadThumbList = new ArrayList<Integer>();
	/**
	 * downloadOriList holds at most the one position waiting for its original, because
	 * onItemSelected clears it before adding. downloadThumbList is worked through from its head,
	 * one LoadImageTask at a time.
	 */
	ArrayList<Integer> downloadOriList = new ArrayList<Integer>();

	// message handler of VQ

	private final Handler VQhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case VQ_MSGFORCANCELTRANSFER:
				if (debug)
					Log.d(TAG, "VQ_MSGFORCANCELTRANSFER : DSC cancel transfer");
				if (isPartialDownloading
						&& currentPageMode == PAGE_MODE_CAMERA) {
					isPartialDownloadCanceled = true;
					if (debug)
						Log.d(TAG,
								"onItemSelected(), isPartialDownloadCanceled = true !!");
					timeoutHandler.removeCallbacksAndMessages(null);
					mWifiFunc.WiFi_Playback_CancelPartialDownload();
				}
				break;
			case VQ_setbrowsemode:
			// The G2F camera's push event is handled the same way as VQ_setbrowsemode.
			case Event.REQUEST_OBJECT_TRANSFER:
				Log.e(TAG, "VQ_setbrowsemode");
				isPush = true;

				if (!isConnectVQLibs) {
					cameraPushPhotos();
				} else {
					if (debug)
						Log.d(TAG, "VQ_MSGFORCANCELTRANSFER : DSC cancel transfer");
					if (isPartialDownloading
							&& currentPageMode == PAGE_MODE_CAMERA) {
						isPartialDownloadCanceled = true;
						if (debug)
							Log.d(TAG,
									"onItemSelected(), isPartialDownloadCanceled = true !!");
						timeoutHandler.removeCallbacksAndMessages(null);
						mWifiFunc.WiFi_Playback_CancelPartialDownload();
					} else if (isPartialDownloading
							&& currentPageMode == PAGE_MODE_CAMERA_G2F) {

						isPartialDownloadCanceled = true;
						if (debug)
							Log.d(TAG,
									"onItemSelected(), isPartialDownloadCanceled = true !!");
						timeoutHandler.removeCallbacksAndMessages(null);
						try {
							mPTPIPFunc.WiFiPTPIPCancel();
							mPTPIPFunc.WiFiPTPIPCheckForCancel();
						} catch (Exception e) {
							e.printStackTrace();
							downloadHandler.sendEmptyMessage(EXCEPTION);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Main-thread dispatcher for progress, gallery setup, download scheduling, bar visibility and
	 * push-receive progress and results.
	 */
	private final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UI_PROGRESS_SHOW:
				setProgress(true);
				break;
			case UI_PROGRESS_HIDE:
				setProgress(false);
				break;
			// The GH680 scan blocks while it polls, so it runs on its own thread.
			case UI_GET_FILE_LIST:
				if (!isException) {
					uiHandler.sendEmptyMessage(UI_PROGRESS_SHOW);
					getCameraFileThread = new Thread(getCameraFileRunnable);
					getCameraFileThread.start();
				}
				break;
			// Selecting the last entry fires onItemSelected, which queues that position's original
			// download.
			case UI_SET_GALLERY:
				if (!isException) {
					WindowManager wm = getWindowManager();
					int window_width = wm.getDefaultDisplay().getWidth();
					int window_height = wm.getDefaultDisplay().getHeight();
					singleCameraAdapter = new SingleCameraAdapter(
							SingleCameraActivity.this, cameraFileList,
							window_width, window_height, statusbarHeight);
					singleCameraAdapter
							.setUpdateImageListener(onImageUpdateListener);
					myGallery.setAdapter(singleCameraAdapter);
					myGallery.setSelection(cameraFileList.size() - 1);
					myGallery
							.setOnItemSelectedListener(onGalleryItemSelectedListener);
					myGallery.setOnItemClickListener(onGalleryClickListener);
				}
				break;
			case UI_UPDATE_IMAGE:
				if (debug)
					Log.d(TAG, "UI_UPDATE_IMAGE: isException = " + isException
							+ " ,isConnectVQLibs = " + isConnectVQLibs
							+ " ,downloadThumbList.size() = "
							+ downloadThumbList.size()
							+ " ,downloadThumbList.size() = "
							+ downloadThumbList.size());
				// Picks the next job only while no camera work is running, in this order: pending
				// back, pending push, queued thumbnails, then the selected original. Each finished
				// task posts this message again, so the chain runs until nothing is left.
				if (!isException) {
					if (!isConnectVQLibs && isBack && !isProcessData) {
						preBack();
					} else if (isPush && !isConnectVQLibs) {
						VQhandler.sendEmptyMessage(VQ_setbrowsemode);
					} else if (!isConnectVQLibs && downloadThumbList.size() > 0) {
						if (debug)
							Log.d(TAG, "UI_UPDATE_IMAGE, 下縮圖");
						isConnectVQLibs = true;
						new LoadImageTask()
								.execute(downloadThumbList.get(0));
					} else if (!isConnectVQLibs
							&& downloadThumbList.size() == 0) {
						if (debug)
							Log.d(TAG, "UI_UPDATE_IMAGE, 下原圖");
						// Originals wait for an empty thumbnail list, and start 100 ms later
						// through DOWNLOAD_ORI, which rechecks the busy flag.
						downloadHandler.sendEmptyMessageDelayed(DOWNLOAD_ORI,
								100);
					}
				}
				break;
			// Hides the title and save button; setButtonMode and UI_SHOW_BAR schedule this 3
			// seconds after showing them.
			case UI_COUNT_TO_HIDE_BAR:
				Log.v(TAG, "UI_COUNT_TO_HIDE_BAR");
				llTitle.setVisibility(View.INVISIBLE);
				rlSaveGroup.setVisibility(View.INVISIBLE);
				isBarShow = false;
				break;
			case UI_SHOW_BAR:
				Log.v(TAG, "UI_SHOW_BAR");
				if (!isBarShow) {
					llTitle.setVisibility(View.VISIBLE);
					if (currentButtonMode == BUTTON_MODE_SAVE) {
						rlSaveGroup.setVisibility(View.VISIBLE);
					}
					isBarShow = true;
					uiHandler.sendEmptyMessageDelayed(UI_COUNT_TO_HIDE_BAR,
							3000);
				}
				break;
			// State 0 resets the bar with the total from the receiving thread and attaches the
			// cancel listener; state 1 moves the bar to the new count.
			case UI_UPDATE_PROGRESS:
				int state = msg.arg1;
				Log.i(TAG, "UI_UPDATE_PROGRESS: state= " + state);
				if (state == 0) {
					pb_browsemode_progress.setProgress(0);
					pb_browsemode_progress.setMax(fileTotalNums);
					tv_browsemode_text
							.setText(getResources().getString(
									R.string.msg_receiving_photos) + "("
									+ currentNum + "/" + fileTotalNums + ")");
					btn_browsemode_cancel
							.setOnClickListener(onBrowseCancelListener);
				} else if (state == 1) {
					pb_browsemode_progress.setProgress(currentNum);
					tv_browsemode_text
							.setText(getResources().getString(
									R.string.msg_receiving_photos) + "("
									+ currentNum + "/" + fileTotalNums + ")");
				}
				break;
			// Final message of a push receive: arg1 is the last status and obj the cancel flag. A
			// cancel or status 1 closes the overlay at once, status 1 also showing the received
			// count. Status 2 keeps the overlay until the error dialog is dismissed or confirmed.
			case 32:
				int successState = msg.arg1;
				boolean isCancel = Boolean.parseBoolean(msg.obj.toString());
				Log.i(TAG, "successState= " + successState + " ,isCancel= "
						+ isCancel);
				if (isCancel) {
					browseModeChangeUI(false);
				} else {
					if (successState == 1) {
						browseModeChangeUI(false);
						mMessageDialog2 = new MessageDialog(
								SingleCameraActivity.this);
						mMessageDialog2.setMessageText(currentNum
								+ getString(R.string.msg_photo_download_success));
						mMessageDialog2
								.setButtonText(getString(R.string.btn_text_confirm));
						mMessageDialog2
								.setOnButtonClickListener(new MessageDialog.MessageDialogListner() {
									@Override
									public void onButtonClick(boolean isDownload) {
									}
								});
						mMessageDialog2.show();
					} else if (successState == 2) {
						mMessageDialog2 = new MessageDialog(
								SingleCameraActivity.this);
						mMessageDialog2
								.setMessageText(getString(R.string.msg_network_error_download_stop));
						mMessageDialog2
								.setButtonText(getString(R.string.btn_text_confirm));
						mMessageDialog2
								.setOnButtonClickListener(new MessageDialog.MessageDialogListner() {
									@Override
									public void onButtonClick(boolean isDownload) {
										if (isDownload) {
											browseModeChangeUI(false);
										}
									}
								});
						mMessageDialog2
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(
											DialogInterface dialog) {
										browseModeChangeUI(false);
									}
								});
						mMessageDialog2.show();
					}
				}

				break;
			}
		}
	};

	/**
	 * Main-thread handler for failure display, starting original downloads and progress-bar
	 * updates posted by the background loops.
	 */
	private final Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case EXCEPTION:
				Log.e(TAG, "downloadHandler EXCEPTION");
				setButtonMode(BUTTON_MODE_FAIL);
				if (mMessageDialog != null && mMessageDialog.isShowing()) {
					mMessageDialog.dismiss();
				}
				break;
			// Rechecks the busy flag because other tasks may have started during the 100 ms delay.
			case DOWNLOAD_ORI:
				if (!isException && !isConnectVQLibs
						&& downloadOriList.size() > 0) {
					if (debug)
						Log.d(TAG, "downloadHandler, 下原圖");
					isConnectVQLibs = true;
					new DownLoadTask().execute(downloadOriList.get(0));
				}
				break;
			case DOWNLOAD_UPDATE_BAR:
				if (!isPartialDownloadCanceled) {
					Bundle bundle = msg.getData();
					float size = bundle.getFloat("size");
					float currentSize = bundle.getFloat("currentSize");
					// For 1536 KB done of 2048 KB this gives 75 and shows "1.5MB/2MB"; the cap
					// keeps an overshooting count at 100.
					int percentage = (int) (currentSize / size * 100);
					// 保護,防超過100%
					if (percentage > 100)
						percentage = 100;
					tvDownloadSize.setText(mDecimalFormat.format(currentSize
							/ 1024f)
							+ "MB/" + mDecimalFormat.format(size / 1024) + "MB");
					pbDownloadBar.setProgress(percentage);
				}
				break;
			default:
				break;
			}

		}
	};
	/* ------------------- */
	private final Runnable getCameraFileRunnable = new Runnable() {
		@Override
		public void run() {
			// Holds the busy flag for the whole scan. The browse-mode call gets a 30000 timeout,
			// which is set back to 0 before the scan. Scan status is polled like the downloads; on
			// failure the flag is released and UI_UPDATE_IMAGE is posted so that a waiting back or
			// push can proceed.
			if (!isException) {
				isConnectVQLibs = true;
				// Set mode
				mWifiFunc.WiFi_SetTimeout(30000);
				mWifiFunc.WiFi_SetDSCFunctionalMode(PTPIP_Const.FUNCTIONAL_MODE_BROWSE_MODE);
				// Scan file structure
				mWifiFunc.WiFi_SetTimeout(0);

				timeoutHandler.sendEmptyMessageDelayed(0, timeout);
				mWifiFunc.setBrowseOnlyJPG(true);
				mWifiFunc.WiFi_Playback_Scan_File_Structure();
				while (true) {
					if (isException) {
						break;
					}
					int result = mWifiFunc
							.WiFi_Playback_Scan_File_CheckStatus();
					if (result == 1) {
						if (debug)
							Log.e(TAG, "WiFi_Playback_Scan_File_Structure ok");
						timeoutHandler.removeCallbacksAndMessages(null);
						break;
					} else if (result == 2) {
						if (debug)
							Log.e(TAG,
									"WiFi_Playback_Scan_File_Structure exception!!");
						timeoutHandler.removeCallbacksAndMessages(null);
						downloadHandler.sendEmptyMessage(EXCEPTION);
						isConnectVQLibs = false;
						uiHandler.sendEmptyMessage(UI_UPDATE_IMAGE);
						return;
					}
					if (isTimeout) {
						if (debug)
							Log.e(TAG,
									"WiFi_Playback_Scan_File_Structure too long!!");
						isTimeout = false;
						timeoutHandler.removeCallbacksAndMessages(null);
						downloadHandler.sendEmptyMessage(EXCEPTION);
						isConnectVQLibs = false;
						uiHandler.sendEmptyMessage(UI_UPDATE_IMAGE);
						return;
					}

				}

				if (!isException) {
					// get folder Num
					int iFolder_Num = mWifiFunc
							.WiFi_Playback_Scan_folder_Num();
					// get Object_Num_InEach_Folder
					int[] iObject_Num_InEach_Folder = mWifiFunc
							.WiFi_Playback_Scan_Object_Num();

					// With no folders only the loading dialog is closed; no gallery is built.
					if (iFolder_Num == 0) {
						uiHandler.sendEmptyMessage(UI_PROGRESS_HIDE);
						isConnectVQLibs = false;
						return;
					}

					// Entries are listed folder by folder with plain indices, so folders holding 2
					// and 1 objects give (0,0), (0,1), (1,0).
					for (int i = 0; i < iFolder_Num; i++) {
						for (int j = 0; j < iObject_Num_InEach_Folder[i]; j++) {
							if (isException) {
								return;
							}
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("folder_id", i);
							hashMap.put("file_id", j);
							cameraFileList.add(hashMap);
						}
					}

					if (debug)
						Log.d(TAG, "folderNum = " + iFolder_Num);
					if (debug)
						Log.d(TAG, "objectNumInEachFolder.length = "
								+ iObject_Num_InEach_Folder.length);
					if (debug)
						Log.d(TAG, "cameraFileList = " + cameraFileList);

					isConnectVQLibs = false;
					if (cameraFileList.size() > 0) {
						uiHandler.sendEmptyMessage(UI_SET_GALLERY);
					}
					uiHandler.sendEmptyMessage(UI_PROGRESS_HIDE);
				}
			}
		}
	};

	/* ------------------- */
	private final AdapterView.OnItemSelectedListener onGalleryItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Each selection resets the bar and cancels the original still loading for the
			// previous item. GH680 cancels through the library call, while G2F only sets the flags
			// that getG2FBigPic polls. The new position replaces any waiting one and is scheduled
			// 200 ms later.
			currentSelectedPoi = position;
			if (!isException) {
				setButtonMode(BUTTON_MODE_INIT);
			}
			if (mMessageDialog != null && mMessageDialog.isShowing()) {
				mMessageDialog.dismiss();
			}
			if (isPartialDownloading && currentPageMode == PAGE_MODE_CAMERA) {
				if (debug)
					Log.d(TAG,
							"onItemSelected(): WiFi_Playback_CancelPartialDownload !!");
				isPartialDownloadCanceled = true;
				if (debug)
					Log.d(TAG,
							"onItemSelected(), isPartialDownloadCanceled = true !!");

				timeoutHandler.removeCallbacksAndMessages(null);
				mWifiFunc.WiFi_Playback_CancelPartialDownload();
			} else if (isPartialDownloading
					&& currentPageMode == PAGE_MODE_CAMERA_G2F) {

				isPartialDownloadCanceled = true;
				isPartialDownloading = false;
				if (debug)
					Log.e(TAG,
							"onItemSelected(), isPartialDownloadCanceled = true !!");
				timeoutHandler.removeCallbacksAndMessages(null);
			}

			if (!downloadOriList.contains(position)) {
				if (debug)
					Log.d(TAG, "onItemSelected(), 發出UI_UPDATE_IMAGE !!");
				downloadOriList.clear();
				downloadOriList.add(position);
				uiHandler.sendEmptyMessageDelayed(UI_UPDATE_IMAGE, 200);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/* ------------------- */
	private final AdapterView.OnItemClickListener onGalleryClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A tap on a photo shows the title bar again when it is hidden.
			if (!isBarShow) {
				uiHandler.sendEmptyMessage(UI_SHOW_BAR);
			} else {
				uiHandler.removeMessages(UI_COUNT_TO_HIDE_BAR);
				uiHandler.removeMessages(UI_SHOW_BAR);
				uiHandler.sendEmptyMessage(UI_SHOW_BAR);
			}
		}
	};

	/* ------------------- */
	private final SingleCameraAdapter.UpdateImageListener onImageUpdateListener = new SingleCameraAdapter.UpdateImageListener() {
		@Override
		public void onUpdate(int index) {
			// The adapter asks for each thumbnail its views need; an index already waiting is not
			// added twice.
			if (!downloadThumbList.contains(index)) {
				if (debug)
					Log.d(TAG, "onImageUpdateListener(), 發出UI_UPDATE_IMAGE !!");
				downloadThumbList.add(index);
				uiHandler.sendEmptyMessage(UI_UPDATE_IMAGE);
			}
		}
	};

	/* ------------------- */
	class DownLoadTask extends AsyncTask<Integer, Integer, Bitmap> {
		/**
		 * Index of the requested item, set in doInBackground; -1 until then.
		 */
		int index = -1;

		@Override
		protected void onPreExecute() {
			if (!isConnectVQLibs) {
				isConnectVQLibs = true;
			}
			// Shows an empty download bar before the transfer; progress arrives later through
			// DOWNLOAD_UPDATE_BAR.
			setButtonMode(BUTTON_MODE_BAR);
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			index = params[0];
			return loadOriginalBitmapForCameraByPartial(params[0]);

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (!isException) {
				if (debug)
					Log.d(TAG, "原圖  onPostExecute(), bitmap= " + bitmap);
				// A result for an item the user has swiped away is not drawn; the item view is
				// found by its position tag, and the save button is offered only after the full
				// image is shown.
				if (index == currentSelectedPoi) {
					if (bitmap != null) {
						View mView = myGallery
								.findViewWithTag(index);
						if (debug)
							Log.d(TAG, "原圖  onPostExecute(), mView= " + mView);
						if (mView != null) {
							PhotoView ivShow = (PhotoView) mView
									.findViewById(R.id.iv_show);
							if (debug)
								Log.d(TAG, "原圖  onPostExecute(), ivShow= "
										+ ivShow);
							ivShow.setImageBitmap(bitmap);
							ImageView ivProgress = (ImageView) mView
									.findViewById(R.id.iv_thumb);
							ivProgress.setVisibility(View.INVISIBLE);
							setButtonMode(BUTTON_MODE_SAVE);
						}
					} else {
						if (debug)
							Log.d(TAG,
									"原圖  onPostExecute(), BUTTON_MODE_FAIL ? ");
						setButtonMode(BUTTON_MODE_FAIL);
					}
				}
				if (debug)
					Log.d(TAG, "下原圖執行緒 結束!!");
				isConnectVQLibs = false;
				// The pending position is cleared only when it is the one just loaded, so a newer
				// selection stays queued for the next UI_UPDATE_IMAGE.
				if (downloadOriList.size() > 0 && index == currentSelectedPoi) {
					downloadOriList.clear();
				}
				uiHandler.sendEmptyMessageDelayed(UI_UPDATE_IMAGE, 200);
				super.onPostExecute(bitmap);
			}
		}
	}

	/* ------------------- */
	class LoadImageTask extends AsyncTask<Integer, Integer, Bitmap> {

		/**
		 * Loads one thumbnail and then removes the head of downloadThumbList, which is the index
		 * this task was started with, before scheduling the next job.
		 */
		int index;

		@Override
		protected void onPreExecute() {
			if (!isConnectVQLibs) {
				isConnectVQLibs = true;
			}
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			index = params[0];
			return loadWiFiBitmapForCamera(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			View mView = myGallery.findViewWithTag(index);
			if (mView != null) {
				ImageView iv_thumb = (ImageView) mView
						.findViewById(R.id.iv_thumb);
				iv_thumb.setImageBitmap(result);
			}
			if (downloadThumbList.size() > 0) {
				downloadThumbList.remove(0);
			}
			if (debug)
				Log.d(TAG, "下縮圖執行緒 結束!!");
			isConnectVQLibs = false;
			uiHandler.sendEmptyMessageDelayed(UI_UPDATE_IMAGE, 100);
			super.onPostExecute(result);
		}
	}

	/* Cancel */
	private final View.OnClickListener onBrowseCancelListener = new View.OnClickListener() {

		// Asks for confirmation; "yes" sets isPartialDownloadCanceledByPhone, which the GH680
		// receiving loop turns into a transfer cancel on its next pass.
		@Override
		public void onClick(View v) {
			MessageDialog mMessageDialog = new MessageDialog(
					SingleCameraActivity.this);
			mMessageDialog.setTwoButton();
			mMessageDialog
					.setTwoButtonText(getString(R.string.btn_text_yes),
							getString(R.string.btn_text_cancel));
			mMessageDialog
					.setMessageText(getString(R.string.msg_cancel_download_comfirm));

			mMessageDialog
					.setOnLeftButtonClickListener(new MessageDialog.MessageDialogListner() {
						@Override
						public void onButtonClick(boolean isDownload) {
							if (isDownload) {
								Log.d(TAG,
										"WiFi_Playback_CancelPartialDownload !!");
								isPartialDownloadCanceledByPhone = true;
							}
						}
					});
			mMessageDialog
					.setOnRightButtonClickListener(new MessageDialog.MessageDialogListner() {
						@Override
						public void onButtonClick(boolean isDownload) {
						}
					});
			mMessageDialog.show();
		}
	};

	String localSavePath = "";

	/**
	 * Starting clears both cancel flags and locks the gallery and back button behind the overlay.
	 * Ending clears isPush, unlocks them and posts UI_UPDATE_IMAGE to resume thumbnail and
	 * original loading.
	 */
	private void browseModeChangeUI(boolean aStartMode) {
		if (aStartMode) {
			isPartialDownloadCanceled = false;
			isPartialDownloadCanceledByPhone = false;
			myGallery.setEnabled(false);
			btnBack.setEnabled(false);
			rl_browsemode.setVisibility(View.VISIBLE);
		} else {
			isPush = false;
			rl_browsemode.setVisibility(View.GONE);
			myGallery.setEnabled(true);
			btnBack.setEnabled(true);

			uiHandler.sendEmptyMessage(UI_UPDATE_IMAGE);
		}
	}

	Thread GetObjectByHandleThread;
	/**
	 * Wraps the receiving routine so that cameraPushPhotos can run it on its own thread.
	 */
	Runnable GetObjectByHandleRunnable = new Runnable() {
		@Override
		public void run() {
			GetObjectByHandleSasmple();
		}
	};

	private void cameraPushPhotos() {
		Log.i(TAG, "SET_BROWSE_MODE");
		Log.i("mike", "cameraPushPhotos()");
		// Drops every pending uiHandler message, including queued UI_UPDATE_IMAGE and bar timers,
		// and any timeout, before the overlay takes over and the receiving thread starts.
		setProgress(false);
		uiHandler.removeCallbacksAndMessages(null);
		timeoutHandler.removeCallbacksAndMessages(null);

		browseModeChangeUI(true);
		pb_browsemode_progress.setMax(fileTotalNums);
		tv_browsemode_text.setText(getResources().getString(
				R.string.msg_receiving_photos)
				+ "(" + currentNum + "/" + fileTotalNums + ")");
		btn_browsemode_cancel.setOnClickListener(onBrowseCancelListener);

		GetObjectByHandleThread = new Thread(GetObjectByHandleRunnable);
		GetObjectByHandleThread.start();
	}

	private void GetObjectByHandleSasmple() {
		// GH680 receive: fetch the handles the camera selected, then for each handle request info,
		// download it under a "byHandle" name into SavePath, and poll until done. Status carries
		// the last outcome into the final message, and a stall or failure posts EXCEPTION and
		// returns without it.
		if (currentPageMode == PAGE_MODE_CAMERA) {
			int status = 0;
			boolean isAlreadyCallCancel = false;
			if (debug)
				Log.e(TAG, "GetObjectByHandleSasmple !!!");
			// 30 * 200 gives a 6000 limit for the handle request; 0 is restored afterwards.
			mWifiFunc.WiFi_SetTimeout(30 * 200);
			int[] aTargetFileHandle = mWifiFunc.WiFi_GetSelectObjectHandles();
			mWifiFunc.WiFi_SetTimeout(0);
			if (debug)
				Log.e(TAG, "GetObjectByHandleSasmple 2!!!");
			if (aTargetFileHandle != null) {
				if (debug)
					Log.e(TAG, "WiFi_GetSelectObjectHandles ok " + aTargetFileHandle);
				Message msg = new Message();
				msg.what = UI_UPDATE_PROGRESS;
				msg.arg1 = 0;
				currentNum = 0;
				fileTotalNums = aTargetFileHandle.length;
				uiHandler.sendMessage(msg);

				mWifiFunc.SetStorePath(SavePath, ThumbPath);
				// receive the selected photos one by one
				handleLoop:
				for (int i = 0; i < aTargetFileHandle.length; i++) {
					if (debug)
						Log.e(TAG, "GetObjectByHandleSasmple ,new loop start !!! i = " + i);
					if (!isPartialDownloadCanceled) {
						isPartialDownloading = true;
						mWifiFunc.WiFi_Playback_GetObjectInfoByHandle(aTargetFileHandle[i]);
						timeoutHandler.sendEmptyMessageDelayed(0, timeout);
						while (true) {
							status = mWifiFunc
									.WiFi_Playback_GetObjectInfo_CheckStatus();
							if (status == 1) {
								if (debug)
									Log.e(TAG,
											"WiFi_Playback_GetObjectInfoByHandle ok");
								timeoutHandler.removeCallbacksAndMessages(null);

								String timeStamp = getCurrentTimeStamp();
								final String fileName = "byHandle" + i
										+ timeStamp + ".jpg";
								// A cancel that arrives while info was loading stops before this
								// file's download starts.
								if (isPartialDownloadCanceled) {
									if (debug)
										Log.e(TAG,
												"GetObjectByHandleSasmple stop-2!!!");
									break handleLoop;
								}
								mWifiFunc.WiFi_Playback_GetObjectPartialByHandle(aTargetFileHandle[i], fileName, 128);
								isPartialDownloading = true;
								Log.e("pushbug", "acturally download byhandler start");
								long currentSize = 0;
								timeoutHandler.sendEmptyMessageDelayed(0, timeout);
								while (true) {
									status = mWifiFunc.WiFi_Playback_GetObject_CheckStatus();
									if (status == 1) {
										timeoutHandler.removeCallbacksAndMessages(null);
										// A file that completes after a cancel is deleted and the
										// status set to 2 so that the final message reports
										// failure.
										if (isPartialDownloadCanceled || isPartialDownloadCanceledByPhone) {
											if (debug) {
												Log.i(TAG,
														"WiFi_Playback_GetObjectPartialByHandle success but actural canceled !!");
											}
											if (debug) {
												Log.e("mike",
														"WiFi_Playback_GetObjectPartialByHandle success but actural canceled !!");
											}
											isPartialDownloading = false;
											status = 2;
											File file = new File(SavePath + fileName);
											if (file.exists())
												file.delete();
										} else {
											if (debug)
												Log.i(TAG,
														"WiFi_Playback_GetObjectPartialByHandle success!!");
											isPartialDownloading = false;
											currentNum += 1;
											addScanFileName(SavePath + fileName);
										}
										break;
									} else if (status == 2) {
										timeoutHandler.removeCallbacksAndMessages(null);
										if (debug)
											Log.i(TAG,
													"WiFi_Playback_GetObjectPartialByHandle failed!!");
										isPartialDownloading = false;
										File file = new File(SavePath + fileName);
										if (file.exists()) {
											file.delete();
										}
										downloadHandler.sendEmptyMessage(EXCEPTION);
										return;
									}
									// Status 3 is logged as a file error and treated as 1, so the
									// loop moves on to the next file without counting this one.
									if (status == 3) {
										status = 1;
										Log.e(TAG,
												"WiFi_Playback_GetObjectPartialByHandle file error!!");
										break;
									}
									// As in the single-file download, progress restarts the
									// 30-second stall limit.
									if (currentSize != mWifiFunc.WiFi_Playback_GetPartialProcessDataSize()) {
										timeoutHandler
												.removeCallbacksAndMessages(null);
										timeoutHandler.sendEmptyMessageDelayed(
												0, timeout);
										currentSize = mWifiFunc.WiFi_Playback_GetPartialProcessDataSize();
									}

									if (isTimeout) {
										if (debug)
											Log.e(TAG,
													"WiFi_Playback_GetObjectPartialByHandle too long !!");
										isTimeout = false;
										timeoutHandler
												.removeCallbacksAndMessages(null);
										downloadHandler
												.sendEmptyMessage(EXCEPTION);
										return;
									}

									// The library cancel is issued once; both flags are set so the
									// checks after the loop see the cancel whichever source asked
									// for it.
									if (!isAlreadyCallCancel
											&& (isPartialDownloadCanceled || isPartialDownloadCanceledByPhone)) {
										isAlreadyCallCancel = true;
										isPartialDownloadCanceled = true;
										isPartialDownloadCanceledByPhone = true;
										Log.e(TAG,
												"isBrowseDownloadCancelByPhone = true");
										mWifiFunc
												.WiFi_Playback_CancelPartialDownload();
									}

								}
								isPartialDownloading = false;
								Log.e("pushbug",
										"acturally download byhandler finish, isBrowseDownloadCancel = "
												+ isPartialDownloadCanceled);
								if (isPartialDownloadCanceled) {
									if (debug)
										Log.i(TAG, "WiFi_CancelTransfer()");
									status = 2;
									mWifiFunc.WiFi_CancelTransfer();
									File file = new File(SavePath + fileName);
									if (file.exists())
										file.delete();
									break handleLoop;
								}
								Message msg2 = new Message();
								msg2.what = UI_UPDATE_PROGRESS;
								msg2.arg1 = 1;
								uiHandler.sendMessage(msg2);
								break;
							} else if (status == 2) {
								if (debug)
									Log.e(TAG,
											"WiFi_Playback_GetObjectInfoByHandle exception!!");
								timeoutHandler.removeCallbacksAndMessages(null);
								downloadHandler.sendEmptyMessage(EXCEPTION);
								return;
							}
							if (isTimeout) {
								if (debug)
									Log.e(TAG,
											"WiFi_Playback_GetObjectInfoByHandle too long !!");
								isTimeout = false;
								timeoutHandler.removeCallbacksAndMessages(null);
								downloadHandler.sendEmptyMessage(EXCEPTION);
								return;
							}
						}
					} else {
						if (debug)
							Log.e(TAG, "GetObjectByHandleSasmple stop-1 !!!");
						break;

					}
				}
				// Sent 500 ms later, carrying the last status and cancel flag for the result
				// dialog.
				Message msg2 = new Message();
				msg2.what = 32;
				msg2.arg1 = status;
				msg2.obj = isPartialDownloadCanceled;
				uiHandler.sendMessageDelayed(msg2, 500);
			} else {
				if (debug)
					Log.e(TAG, "WiFi_GetSelectObjectHandles exception!!");
				Message msg2 = new Message();
				msg2.what = 32;
				msg2.arg1 = 2;
				msg2.obj = false;
				uiHandler.sendMessage(msg2);
			}
		} else if (currentPageMode == PAGE_MODE_CAMERA_G2F) {
			// G2F receive: the count of selected objects comes first, then each object is
			// downloaded into SavePath in 512-byte blocks. Fewer than one object, or an object
			// under 512 bytes, ends the run with status 2.
			try {
				int status = 1;
				int num = mPTPIPFunc.WiFiPTPIPBrowseGetSelectedObjectHandles();
				isPartialDownloading = true;
				isPartialDownloadCanceled = false;
				Message msg = new Message();
				msg.what = UI_UPDATE_PROGRESS;
				msg.arg1 = 0;
				currentNum = 0;
				fileTotalNums = num;
				uiHandler.sendMessage(msg);
				if (num <= 0) {
					status = 2;
					isPartialDownloadCanceled = true;
				}
				for (int i = 0; i < num; i++) {
					if (isPartialDownloadCanceled) {
						status = 2;
						isPartialDownloadCanceled = true;
						isPartialDownloading = false;
						break;
					}
					PTPIPObjectInfo objInfo = mPTPIPFunc.WiFiPTPIPBrowseGetSelectedObjectInfo(i);
					String timeStamp = getCurrentTimeStamp();
					String fileName = "byHandle" + i + timeStamp + ".jpg";
					mPTPIPFunc.WiFiPTPIPSetStorePath(SavePath + fileName);
					int fileSize = objInfo.objectCompressedSize / 512;
					if (fileSize == 0) {
						status = 2;
						isPartialDownloadCanceled = true;
						isPartialDownloading = false;
						break;
					}
					int currentSize = 0;
					while (currentSize < fileSize) {
						if (isPartialDownloadCanceled) {
							status = 2;
							mPTPIPFunc.WiFiPTPIPCancel();
							mPTPIPFunc.WiFiPTPIPCheckForCancel();
							isPartialDownloading = false;

							File file = new File(SavePath + fileName);
							if (file.exists())
								file.delete();
							break;
						}
						currentSize = mPTPIPFunc.WiFiPTPIPBrowseGetPartial() / 512;
						Log.d("PTP", "downloading:" + currentSize + "/" + fileSize);
						if (mPTPIPFunc.WiFiPTPIPCheckForCancel()) {
							Log.i(TAG, "cancel by camera");
							status = 2;
							isPartialDownloadCanceled = true;
							isPartialDownloading = false;

							File file = new File(SavePath + fileName);
							if (file.exists())
								file.delete();
							break;
						}
					}
					// Only files that ended without a cancel are counted, queued for the media
					// scan and shown on the bar.
					if (status != 2) {
						currentNum += 1;
						addScanFileName(SavePath + fileName);
						Message msg2 = new Message();
						msg2.what = UI_UPDATE_PROGRESS;
						msg2.arg1 = 1;
						uiHandler.sendMessage(msg2);
					}
				}
				Message msg2 = new Message();
				msg2.what = 32;
				msg2.arg1 = status;
				msg2.obj = isPartialDownloadCanceled;
				uiHandler.sendMessageDelayed(msg2, 500);
				// msg2 already holds the flag's value as a boxed Boolean, so clearing the flags
				// here does not change the message.
				isPartialDownloadCanceled = false;
				isPartialDownloading = false;
			} catch (Exception e) {
				e.printStackTrace();
				downloadHandler.sendEmptyMessage(EXCEPTION);
			}
		}
	}

	@Override
	public void updateWifiState(int aWifiState) {
		// Any state other than the two camera connections counts as a lost camera: observation
		// stops and back is clicked with the session-end step enabled.
		if (aWifiState == ApplicationHelper.WIFISTATE_CONNECT_GH680 || aWifiState == ApplicationHelper.WIFISTATE_CONNECT_G2F) {

		} else {
			Log.d(TAG, "updateWifiState(), camera disconnect !");
			getApplicationContext().removeWifiObserver(this);
			isNeedLeaveAPI = true;
			btnBack.performClick();
		}
	}

	@Override
	public boolean checkWifiState() {
		// Returns true, after starting the back sequence, when the camera network is not
		// connected; onCreate then stops its setup.
		boolean result = false;
		if (getApplicationContext().getWifiState() == ApplicationHelper.WIFISTATE_CONNECT_GH680
				|| getApplicationContext().getWifiState() == ApplicationHelper.WIFISTATE_CONNECT_G2F) {

		} else {
			result = true;
			isNeedLeaveAPI = true;
			btnBack.performClick();
		}
		Log.d(TAG, "checkWifiState(), result = " + result);

		return result;
	}

	@Override
	public void updateScreenState(int aScreenState) {
		// Screen-off leaves the page through the back button's guarded path.
		if (aScreenState == ApplicationHelper.SCREENSTATE_OFF) {
			Log.d(TAG, "updateScreenState(), SCREENSTATE_OFF !");
			btnBack.performClick();
		}
	}

	@Override
	public boolean checkScreenState() {
		// Returns true, after clicking back, when the screen is already off at creation.
		boolean result = false;
		if (getApplicationContext().getScreenState() == ApplicationHelper.SCREENSTATE_OFF) {
			result = true;
			btnBack.performClick();
		}
		Log.d(TAG, "checkScreenState(), result = " + result);
		return result;
	}

	private void disconnectG2FWIfi() {
		// Drops the phone's current Wi-Fi connection through WifiManager and logs whether the
		// request was accepted.
		WifiManager wi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		boolean result = wi.disconnect();
		Log.e("checkDisconnect", "at singlecameraactivity,disconnectG2FWIfi()");
		Log.e("disconnectG2FWIfi", "disconnectG2FWIfi(), wi.disconnect() = "
				+ result);
	}

}
