/*
 * Runs the remote-camera screen for two camera families reached over Wi-Fi: a GH680F path driven
 * through WiFi_Function and a G2F path driven through PTPIPFunction, chosen in connectionProcess
 * by the SSID type of the joined access point. Start-up goes onCreate, initChechWifi,
 * connectionProcess, which either scans, lists access points, asks for a password, or calls
 * pageSwitch to open a camera page. On a camera page each step is a message to
 * GH680FControlHandler or G2FControlHandler, which records currentJob and queues a runnable on
 * MyWorkerThread; the runnable reports to the matching event handler, which reads currentJob and
 * posts the next step. uiHandler does screen updates and the one-shot EXCEPTION exit, and the
 * exception, isPowerOff and isWifiConnect flags plus several SharedPreferences files are shared by
 * all of these paths.
 */
package com.brarovex.dcasst2.Camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovex.dcasst2.EntranceActivity;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CheckWiFiProcess;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.MessageDialog;
import com.brarovex.dcasst2.common.MessageDialog.MessageDialogListner;
import com.brarovex.dcasst2.common.MyOneProgressBar;
import com.brarovex.dcasst2.common.ScreenObserver;
import com.brarovex.dcasst2.common.WifiObserver;
import com.brarovex.dcasst2.g2f.LiveWrapper;
import com.brarovex.dcasst2.g2f.PTPIPFunction;
import com.brarovex.dcasst2.runnable.DoCaptureRunnable;
import com.brarovex.dcasst2.runnable.DoConnectDscRunnable;
import com.brarovex.dcasst2.runnable.DoG2FDenyRunnable;
import com.brarovex.dcasst2.runnable.DoG2FEndRunnable;
import com.brarovex.dcasst2.runnable.DoGetZoomMaxRunnable;
import com.brarovex.dcasst2.runnable.DoLiveRunnable;
import com.brarovex.dcasst2.runnable.DoSetFlashRunnable;
import com.brarovex.dcasst2.runnable.DoSetZoomRunnable;
import com.brarovex.dcasst2.runnable.DoStopRTSPRunnable;
import com.brarovex.dcasst2.runnable.GetLastThumbRunnable;
import com.brarovex.dcasst2.runnable.gh680f.GH680_Capture_Runnable;
import com.brarovex.dcasst2.runnable.gh680f.GH680_End_Runnable;
import com.brarovex.dcasst2.runnable.gh680f.GH680_Get_Flash_Info_Runnable;
import com.brarovex.dcasst2.runnable.gh680f.GH680_Get_Zoom_Max_Runnable;
import com.brarovex.dcasst2.runnable.gh680f.GH680_Init_S1_Runnable;
import com.brarovex.dcasst2.runnable.gh680f.GH680_LastThumb_Runnable;
import com.brarovex.dcasst2.runnable.gh680f.GH680_Set_Flash_Runnable;
import com.brarovex.dcasst2.runnable.gh680f.GH680_Set_Zoom_Runnable;
import com.brarovex.dcasst2.runnable.gh680f.GH680_Start_ControlM_Runnable;
import com.brarovex.dcasst2.runnable.gh680f.GH680_Stop_RTSP_Runnable;
import com.brarovex.dcasst2.runnable.gh680f.Gh680_Connect_Runnable;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CameraActivity extends Activity implements ScreenObserver,
		WifiObserver {

	static final boolean debug = true;
	static String TAG = "CameraActivity";
	static String TAG2 = "liveview";
	/**
	 * Result code checked in handleActivityResult: returning with it while checkWifiState finds no
	 * camera link leaves the teardown to disconnectFromCamera; any other case registers
	 * wifiReceiver again and reruns initChechWifi, unless checkIsGPSNotify is true.
	 */
	public static final int FROM_SINGLECAMERA = 401;
	
	/////////////////////////////////////
	// Message List
	/////////////////////////////////////
	private static final int OBJECT_ADD_OK 			= 0x4002;
	/**
	 * Event codes that G2FEventHandler switches on: QUICK_VIEW_READY brings a Bitmap in obj,
	 * STORE_FULL restarts live view and defers a memory-full toast to the next LIVE_OK, and
	 * OBJECT_ADD_OK is acted on only when testThumbNotStable is false.
	 */
	private static final int QUICK_VIEW_READY 		= 0x3013;
	private static final int STORE_FULL				= 0x200C;
	/**
	 * The what of the messages UpdateLiveCallback posts; G2FEventHandler turns them into
	 * redrawFrame calls on the main thread.
	 */
	public static final int PREVIEW_FRAME_READY		= 0x9C40;
	
	//CAMERA_ACTIVITY_MESSAGE_START
	final int STATUS_PASS= 1;
	/**
	 * Status values returned by WiFi_StopRTSP_CheckStatus; both stop loops treat any other value
	 * as still busy and poll again.
	 */
	final int STATUS_FAIL = 2;	
	
	public static boolean connFail=false;
	
	/**
	 * CAMERA_SETTING names the preferences file behind mSPreferences; the other three are keys in
	 * it for the self-timer seconds, the flash list index and whether preview is wanted.
	 */
	final String CAMERA_SETTING = "Camera_Setting";
	final String DELAY_TIME = "Delay_time";
	final String FLASH_MODE = "Flash_mode";
	final String CAMERA_PREVIEW = "Camera_Preview";
	
	/**
	 * What codes for uiHandler. Some share numbers with other constant groups, for example 101
	 * with PAGE_WIFI_MESSAGE; each group is compared only inside its own handler or against
	 * currentPageMode, so the overlap does not mix them.
	 */
	final int UI_LIVE_VIEW = 101;
	final int UI_CAPTURE_DELAY = 102;
	final int UI_SHOW_CAPTURE = 103;
	final int UI_SHOW_PREVIEW = 105;
	
	final int STOP_LIVE_VIEW_FOR_PREVIEW = 202;
	final int UI_SET_SEEKBARS = 207;
	final int FLASH_COVER_OPEN = 210;
	final int FLASH_COVER_CLOSE = 211;
	final int MsgForDSCAllowConnect = 212;
	final int MsgForDSCNotAllowConnect = 213;
	final int UI_FOCUS_FRAME = 214;
	final int MEMORY_FULL = 215;
	final int CHECK_IF_STILL_WAITING = 216;
	final int EXCEPTION = 219;
	final int postCapture = 222;
	final int WaitForAllow = 223;
	final int UI_WIFI_CONNECT = 224;
	/**
	 * True from a connect request until the camera answers; CHECK_IF_STILL_WAITING abandons the
	 * session if it is still true 10 s after WaitForAllow, and cancelWaiting shows its dialog only
	 * while it is true.
	 */
	public boolean isStillWaiting;
	/**
	 * Size of the camera's focus coordinate space, taken from the INIT_S1_OK bundle; initImageWH
	 * divides the view size by these to get Wrate and Hrate.
	 */
	int fucusInfo_height ;
	int focusInfo_Width ;
	/**
	 * zoonCurrentStep is the seek bar position, also saved as ZoomInfo_current; zoomStartStep is
	 * the position when a drag began and movement is their difference, which the GH680F zoom uses.
	 * delayTime counts self-timer seconds down, flashMode is the flash list index (0 on, 1 auto, 2
	 * off), and currentPageMode holds a PAGE_ constant, or 0 before any page is shown.
	 */
	int zoonCurrentStep,delayTime,zoomMax,movement,zoomStartStep,flashMode,currentPageMode;	
	/**
	 * View size, scale factors and focus-mark spacing, filled by initImageWH and addFocus only
	 * while they are still zero, then reused for every later capture.
	 */
	int ImageWidth;
	int ImageHeight;
	int ImageTopMargin;
	int Wspace;
	int Hspace;
	float Wrate;
	float Hrate;
	String localSavePath;
	////// Screen Size //////
	int showWidth;
	/**
	 * Live view height computed in onCreate from the screen width; findView applies it to ivShow.
	 */
	int showheight;

	final int MsgForCancelTransfer = 301;
	int liveFrameCount;
	/**
	 * Milliseconds allowed for stop-RTSP polling in EndLiveView and EndLiveViewForPreview.
	 */
	int timeout = 30000;
	
	/**
	 * Local storage paths from CommonData. GH680F saves go to downloadPath + localSavePath + "/";
	 * thumbnialPath is created as a directory on the GH680F path, while on the G2F path only its
	 * parent folder is created.
	 */
	String Path = CommonData.IMAGE_ORIGIONAL_PATH; 
	String TempPath = CommonData.IMAGE_ORIGINAL_TEMP_PATH;
	String thumbnialPath = CommonData.IMAGE_THUMBNAIL_PATH;
	boolean isReceiveAllowOrNotResbonce=false;
	/**
	 * Set when the GH680F camera answers the allow request either way; WaitForAllow shows the
	 * waiting screen only while it is false, and pageSwitch clears it before each new GH680F
	 * connect.
	 */
	boolean camerarresbonce;
	String downloadPath=CommonData.IMAGE_DOWNLOAD_PATH;
	Button btnCapture,btnTimer,btnFlash,btnWifiSetting,btnDenyToMain,btnRefreshWifiList;
	MyLiveImageView ivShow;
	ImageView ivShowSmall,ivMaskSmall,ivPlus,ivMinus,ivTimerArrow,ivFlashArrow;
	SeekBar sbZoom;
	private SharedPreferences SettingData;
	private Editor SettingDataEditor;
	TextView tvTimer,textWantToConnectSSID,tvWifiListTitle,tvWiFiMessage,tvWiFiMessageSSID;
	ListView lvTimeList,lvFlashList,lvWifiList;
	ArrayList<HashMap<String,Object>> timeList;
	ArrayList<HashMap<String, Object>> flashList;
	RelativeLayout rl_root;
	RelativeLayout rl_wait_allow;
	Thread testThread,preCaptureThread;
	/**
	 * Whether the timer list or the flash list is open; the click handlers keep at most one of
	 * them open.
	 */
	boolean isTimeListShow = false;
	boolean isFlashListShow = false;
	/**
	 * isCameraReady gates the shutter button. isDoCapture blocks repeat presses from the click
	 * until UI_SET_SEEKBARS, MEMORY_FULL, LIVE_OK or CAPTURE_FAILED clears it. isWifiConnect is
	 * set by connectionProcess and cleared by the first disconnect broadcast, so that broadcast is
	 * handled once.
	 */
	boolean isCameraReady = false;
	boolean isDoCapture = false;
	boolean isWifiConnect = false;
	boolean isShowPreView = true;
	boolean isNeedPreview = true;
	int imgLength = 0;
	/**
	 * Decode options shared by every live-view decode in redrawGH680Frame, which also sets
	 * inSampleSize 2 on them.
	 */
	BitmapFactory.Options options = new BitmapFactory.Options();
	byte[] imgBuffer = null;
	/**
	 * Guard so redrawGH680Frame does not begin a decode while one is in progress.
	 */
	boolean isprocress = false;
	/**
	 * Focus boxes from the last INIT_S1_OK; addFocus rewrites each map in place into view
	 * coordinates, and removeFocus empties the list after capture.
	 */
	ArrayList<HashMap<String , Integer>> fucusFrameList = new ArrayList<HashMap<String , Integer>>();
	ArrayList<Integer> mActiveFocalValueList = new ArrayList<Integer>();	
	//// for g2f /////
	boolean isOnCreateInitial = true;
	/**
	 * Set by timeoutHandler when its delayed message fires; EndLiveViewForPreview reads and clears
	 * it.
	 */
	boolean isTimeout;
	/**
	 * When set, the EXCEPTION exit adds message=ptpip_exception to the EntranceActivity intent;
	 * GH680F connect failure and the 30 s Wi-Fi join timer set it.
	 */
	boolean isPTPIPexception;
	
	/// for check wifi state///
	boolean mIsScaning = false;
	/**
	 * Scans for and joins camera access points; its scan listener is detached on the exit paths so
	 * a late scan result cannot switch pages.
	 */
	CheckWiFiProcess mCheckWiFiProcess;
	private SharedPreferences mSPreferences;
	private Editor mSPEditor;
	
	/// for preview
	SharedPreferences spSmartSontrol;
	Editor spetSmartSontrol;
	
	/**
	 * Values for currentPageMode, set by pageSwitch; backstep treats all of them, and 0, alike.
	 */
	final int PAGE_WIFI_MESSAGE = 101;
	final int PAGE_MODE_CAMERA = 102;
	final int PAGE_MODE_WIFI_LIST = 104;
	final int PAGE_WIFI_SCANING = 105;
	final int PAGE_WIFI_CONNECTING = 106;
	final int PAGE_WIFI_PASSWARD = 107;
	final int PAGE_WIFI_CAMERA_DENY = 108;
	final int PAGE_MODE_CAMERA_G2F = 109;
	
	ArrayList<HashMap<String,Object>> ssidList = new ArrayList<HashMap<String,Object>>();
	ConnectivityManager cm = null;
	WifiManager wm = null;
	String ssid;
	WifiInfo wi = null;
	MessageDialog mMessageDialog;
	
	/**
	 * While true, QUICK_VIEW_READY supplies the new thumbnail after a G2F capture and
	 * OBJECT_ADD_OK is ignored; when false the roles swap, OBJECT_ADD_OK triggers GetLastThumb and
	 * QUICK_VIEW_READY is ignored.
	 */
	boolean testThumbNotStable = true;
	/**
	 * Set by STORE_FULL so the next LIVE_OK shows the memory-full toast once and clears the flag.
	 */
	boolean isStoreFull = false;
	
	/// for GH680F ///
	final int NeedConnect  = 501;
	/**
	 * Step codes posted to GH680FControlHandler and G2FControlHandler; both handlers share the
	 * numbers, and each camera family posts only to its own handler.
	 */
	final int NotNeedConnect = 502;
	final int GetLastThumb = 503;
	final int GetZoomMax   = 504;
	final int StartLiveView = 505;
	final int PreCapture   = 506;
	final int SetZoom      = 507;
	final int SetFlash     = 508;
	final int StopLiveViewForPreview  = 509;
	final int StopLiveViewForException = 510;
	final int END            = 511;
	final int powerOff = 512;
	MyOneProgressBar mMyOneProgressBar;
	private LiveWrapper live;
	
	////////////////////////////
	// Jobs
	////////////////////////////	
	int currentJob = -1;
	/**
	 * currentJob holds one of these: the step a control handler most recently started. The event
	 * handlers read it to route stop-RTSP and END results and to decide what to drop while the
	 * screen is off; -1 means no step yet.
	 */
	final int JOBSTATE_CONNECT 			= 701;
	final int JOBSTATE_NOT_NEED_CONNECT = 702;
	final int JOBSTATE_LAST_PHOTO 		= 703;
	final int JOBSTATE_GET_ZOOM_MAX 	= 704;
	final int JOBSTATE_START_LIVE_VIEW 	= 705;
	final int JOBSTATE_CAPTURE 			= 706;
	final int JOBSTATE_SET_ZOOM 		= 707;
	final int JOBSTATE_SET_FLASH 		= 708;
	final int JOBSTATE_STOP_LIVE_FOR_PREVIEW 	     = 709;
	final int JOBSTATE_STOP_LIVE_FOR_EXCEPTION 		= 710;
	final int JOBSTATE_END 				= 711;
	final int JOBSTATE_POWEROFF 		= 712;
	/**
	 * Further step codes, used mostly on the GH680F path; the G2F handler also uses EndStayHere
	 * and EndToMain.
	 */
	final int EndForException  = 601;
	final int EndStayHere  = 602;
	final int GetFlashInfo = 603;
	final int InitS1   = 604;
	final int Capture  = 605;
	final int EndToMain = 606;
	final int JOBSTATE_END_FOR_EXCEPTION = 801;
	final int JOBSTATE_END_STAY_HERE = 802;	
	final int JOBSTATE_GET_FLASH_INFO = 803;
	final int JOBSTATE_INIT_S1 = 804;
	final int JOBSTATE_END_TO_MAIN = 806;
	
	/////////////////////
	// Thread Queue
	/////////////////////
	private final BlockingQueue<Runnable> mJobQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Started in onCreate; onDestroy stops it and nulls the field, after which addQueue starts a
	 * fresh worker if a job is still posted.
	 */
	private MyWorkerThread mWorker = new MyWorkerThread();
	
	/**
	 * Single consumer of mJobQueue: every camera command runs here, off the main thread, one after
	 * another. An interrupt does not stop the loop; it ends only after
	 * setRunning(false), which is why onDestroy calls both.
	 */
	public class MyWorkerThread extends Thread {

		boolean mIsRunning = true;
		private Runnable mCurrentRunnable;
		
		@Override
		public void run() {
			while (mIsRunning) {
				try {
					// take blocks until a job is queued, so an idle worker waits without spinning;
					// an interrupt during the wait lands in the catch and the loop goes round
					// again.
					mCurrentRunnable = mJobQueue.take();					
					if (mCurrentRunnable != null) {
						Log.e(TAG, "starting: "+ mCurrentRunnable.getClass().getSimpleName());
						// Jobs run here, off the main thread, one at a time in queue order.
						mCurrentRunnable.run();
						Log.e(TAG, "Finishing: "+ mCurrentRunnable.getClass().getSimpleName());
						// Cleared after the job so addQueue accepts a job of the same class again.
						mCurrentRunnable = null;						
					} 				
  				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void setRunning(boolean isOn) {
			mIsRunning = isOn;
		}
	}	
	
	/**
	 * Last job of each kind created; every control step builds a fresh instance before queueing
	 * it.
	 */
	DoConnectDscRunnable mDoConnectDscRunnable;
	DoG2FEndRunnable mDoG2FEndRunnable;
	DoG2FDenyRunnable mDoG2FDenyRunnable;
	GetLastThumbRunnable mGetLastThumbRunnable;
	DoGetZoomMaxRunnable mDoGetZoomMaxRunnable;
	DoLiveRunnable mDoLiveRunnable;
	DoStopRTSPRunnable mDoStopRTSPRunnable;
	DoSetZoomRunnable mDoSetZoomRunnable;
	DoSetFlashRunnable mDoSetFlashRunnable;
	DoCaptureRunnable mDoCaptureRunnable;
	/////End for G2F/////
	WiFi_Function  mWifiFunc = null;
	SharedPreferences spCurrentMode;
	Editor spetCurrentMode;
	
	PTPIPFunction mPTPIPFunc = null;
	int fileSize;
	boolean exception;
	Bitmap mBitmap;
	Bitmap mThumbnailBitmap;
	Gh680_Connect_Runnable mGh680_Connect_Runnable;
	GH680_Get_Zoom_Max_Runnable mGH680_Get_Zoom_Max_Runnable;
	GH680_LastThumb_Runnable mGH680_LastThumb_Runnable;
	GH680_Set_Zoom_Runnable mGH680_Set_Zoom_Runnable;
	GH680_Get_Flash_Info_Runnable mGH680_Get_Flash_Info_Runnable;
	GH680_Set_Flash_Runnable mGH680_Set_Flash_Runnable;
	GH680_Capture_Runnable mGH680_Capture_Runnable;
	GH680_Init_S1_Runnable mGH680_Init_S1_Runnable;
	GH680_Start_ControlM_Runnable mGH680_Start_ControlM_Runnable;
	GH680_End_Runnable mGH680_End_Runnable;
	GH680_Stop_RTSP_Runnable mGH680_Stop_RTSP_Runnable;
	
	/**
	 * Set on GH680F CONNECT_OK so that the first GET_FLASH_INFO_OK after a new connection writes
	 * the camera's flash mode into preferences; later flash reads only update the cover state.
	 */
	boolean mIsFromConnectToStartliveView;

	/**
	 * Narrows the return type so the activity reaches the shared ApplicationHelper state; the cast
	 * throws ClassCastException if the application object is of another class.
	 */
	@Override
	public ApplicationHelper getApplicationContext() {
		return (ApplicationHelper) super.getApplicationContext();
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// screen change related
		if (checkScreenState() == false) {
			// Reached only while the screen is on; when it is off, checkScreenState has already
			// unregistered the receiver, started EntranceActivity and finished, and none of this
			// setup runs, not even the worker start.
			this.getApplicationContext().registerScreenObserver(this);

			if (debug)
				Log.e(TAG, "onCreate()");
			isPTPIPexception=false;
			
			// Main activity buttons stay disabled until setButtonEnable(true) runs once the camera
			// is ready.
			MainActivity.setMainButtonEnable(false);
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			showWidth = dm.widthPixels;// 顯示區寬
			// Dividing by 1.33 gives a 4:3 area: a 1080 px wide screen yields 812 px.
			showheight = (int) (showWidth/1.33f);// 顯示區高
			Log.e("jason","showWidth = "+showWidth+"showheight = "+showheight);
			SettingData = getSharedPreferences("Setting_Record", MODE_PRIVATE);
			SettingDataEditor = SettingData.edit();
			//// read local save path ////
			String tempPath = SettingData.getString("Local_Save_Path", "");
			localSavePath = tempPath;
			// An empty or missing save folder is replaced by DCIM and committed, so the read below
			// returns the stored value.
			if (tempPath == null || tempPath.equals("")) {
				SettingDataEditor.putString("Local_Save_Path", "DCIM");
				SettingDataEditor.commit();
			}
			localSavePath = SettingData.getString("Local_Save_Path", "DCIM");
			
			wm = (WifiManager) getSystemService(WIFI_SERVICE);
			cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			mSPreferences = getSharedPreferences(CAMERA_SETTING,
					Context.MODE_PRIVATE);
			mSPEditor = mSPreferences.edit();
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = false;
			timeList = new ArrayList<HashMap<String, Object>>();
			flashList = new ArrayList<HashMap<String, Object>>();
			spSmartSontrol = getSharedPreferences("SmartControl", MODE_PRIVATE);
			spetSmartSontrol = spSmartSontrol.edit();
			spCurrentMode = getSharedPreferences("spCurrentMode", 0);
			spetCurrentMode = spCurrentMode.edit();
			// setSPCurrentMode writes currentmode 1 when live view starts, and clearSPCurrentMode
			// wipes it on the end and exception paths; unless it is 1, the SmartControl file
			// (stored zoom maximum, zoom step, flash cover) and the saved self-timer delay are
			// wiped so the session starts from defaults.
			int currentMode = spCurrentMode.getInt("currentmode", 0);
			// 如果不是先前的模式是一直維持在 SM 模式 就清除
			if (currentMode == 1) {
				Log.e("zoombug","currentMode == CommonData.SP_CURRENT_MODE_SM");
			} else {
				Log.e("jasonbubu","spetSmartSontrol.clear()...");
				spetSmartSontrol.clear();
				spetSmartSontrol.commit();
				mSPEditor.remove(DELAY_TIME);
				mSPEditor.commit();
			}
			// live is handed to the G2F live and stop-RTSP jobs and stopped directly by
			// EndLiveView.
			live = new LiveWrapper();
			live.setActivity(this);
			mCheckWiFiProcess = new CheckWiFiProcess(this);
			IntentFilter filters = new IntentFilter();
			filters.addAction("android.net.wifi.WIFI_STATE_CHANGED");
			filters.addAction("android.net.wifi.STATE_CHANGE");
			// Registered through super; unregisterWifiReceiver catches the
			// IllegalArgumentException of a second unregister, so the many paths that call it need
			// not track whether it is still registered.
			CameraActivity.super.registerReceiver(wifiReceiver, filters);
			initChechWifi();
			// Starting after initChechWifi does not lose jobs: control messages posted there run
			// only after onCreate returns, and any job queued earlier would wait in mJobQueue.
			mWorker.start();
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (debug)
			Log.e(TAG, "CameraActivity onResume !!!");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (debug)
			Log.e(TAG, "CameraActivity onDestroy !!!");
		// Checked by startDialog so no progress dialog is shown on a destroyed activity.
		isDestroy = true;
		if (mWorker != null) {
			// Flag first, then interrupt: the interrupt breaks a blocked take, and the loop then
			// sees mIsRunning false and ends.
			mWorker.setRunning(false);
			mWorker.interrupt();
			mWorker = null;
		}
		
		setProgress(false);
		if(mCheckWiFiProcess != null)
			mCheckWiFiProcess.setOnScanCompleteListener(null);
		ssidList.clear();

		unregisterWifiReceiver();
		this.getApplicationContext().removeScreenObserver(this);
		super.onDestroy();
	}
	
	/**
	 * Binds the camera layout's views after setContentView and restores zoom, delay, flash and
	 * preview settings from preferences. All controls start disabled; a ready camera enables them
	 * through setButtonEnable(true).
	 */
	private void findView() {
		rl_root = (RelativeLayout) findViewById(R.id.rl_root);
		btnCapture = (Button) findViewById(R.id.btn_Capture);
		btnTimer = (Button) findViewById(R.id.btn_timer);
		btnFlash = (Button) findViewById(R.id.btn_flash);
		// Flash button starts dimmed; FLASH_COVER_OPEN raises it to full opacity.
		btnFlash.setAlpha((float)0.5);
		btnCapture.setOnClickListener(clickListener);
		btnTimer.setOnClickListener(clickListener);
		btnFlash.setOnClickListener(clickListener);
		ivShow = (MyLiveImageView) findViewById(R.id.iv_show);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivShow.getLayoutParams();
		params.height = showheight;
		ivShow.setLayoutParams(params);
		ivShowSmall = (ImageView) findViewById(R.id.iv_show_small);
		ivMaskSmall = (ImageView) findViewById(R.id.iv_mask_small);
		ivPlus = (ImageView) findViewById(R.id.iv_plus);
		ivMinus = (ImageView) findViewById(R.id.iv_minus);
		ivFlashArrow = (ImageView) findViewById(R.id.iv_flash_arrow);
		ivTimerArrow = (ImageView) findViewById(R.id.iv_timer_arrow);
		sbZoom = (SeekBar) findViewById(R.id.sb_zoom);
		sbZoom.setOnSeekBarChangeListener(mBarChangeListener);
		// ZoomInfo_max is -1 until UI_SET_SEEKBARS stores one, and then the seek bar range is left
		// as laid out.
		zoomMax = spSmartSontrol.getInt("ZoomInfo_max", -1);
		zoonCurrentStep = spSmartSontrol.getInt("ZoomInfo_current", 0);
		Log.e(TAG,"findView(): zoonCurrentStep = "+zoonCurrentStep+" ,zoomMax = "+zoomMax);
		if (zoomMax > 0) {
			sbZoom.setMax(zoomMax);
			sbZoom.setProgress(zoonCurrentStep);
		}
		tvTimer = (TextView) findViewById(R.id.tv_timer);
		delayTime = mSPreferences.getInt(DELAY_TIME, 0);
		setDelayImg(delayTime);
		// Default flash index 2 is off; default preview flag 1 means preview wanted.
		flashMode = mSPreferences.getInt(FLASH_MODE, 2);
		setFlashImg(flashMode);
		int cameraPreview = mSPreferences.getInt(CAMERA_PREVIEW, 1);
		if(cameraPreview == 1){
			isNeedPreview = true;
		}else{
			isNeedPreview = false;
		}
		lvTimeList = (ListView) findViewById(R.id.lv_time_list);
		timeList.clear();
		for (int i = 0; i < 3; i++) {
			// i * (i*i + 1) yields 0, 2 and 10 for i = 0, 1, 2, matching the three timer icons and
			// the cases in setDelayImg.
			int time = i * (i * i + 1);
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("time", time);
			if(time == 0){
				data.put("time_img", R.drawable.ic_time_off);
			}else if(time == 2){
				data.put("time_img", R.drawable.ic_time_2);
			}else if(time == 10){
				data.put("time_img", R.drawable.ic_time_10);
			}
			timeList.add(data);
		}
		lvTimeList.setAdapter(new SimpleAdapter(CameraActivity.this, timeList, R.layout.cell_time_list, new String[] {"time_img" }, new int[] { R.id.iv_time }));
		lvTimeList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index, long id) {
				delayTime = Integer.parseInt(timeList.get(index).get("time").toString());
				lvTimeList.setVisibility(View.GONE);
				ivTimerArrow.setVisibility(View.GONE);
				isTimeListShow=false;
				mSPEditor.putInt(DELAY_TIME, delayTime);
				mSPEditor.commit();
				setDelayImg(delayTime);
				Log.e(TAG, "set Time = " + delayTime);
			}
		});	
		lvFlashList = (ListView) findViewById(R.id.lv_flash_list);
		for(int i = 0; i < 3; i++){
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("flash_mode", i);
			if(i == 0){
				data.put("flash_img", R.drawable.ic_flash);
			}else if(i == 1){
				data.put("flash_img", R.drawable.ic_flash_auto);
			}else if(i == 2){
				data.put("flash_img", R.drawable.ic_flash_close);
			}
			flashList.add(data);
		}
		lvFlashList.setAdapter(new SimpleAdapter(CameraActivity.this, flashList, R.layout.cell_time_list, new String[] { "flash_img" }, new int[] { R.id.iv_time }));
		lvFlashList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index,long id) {
				flashMode = Integer.parseInt(flashList.get(index).get("flash_mode").toString());
				lvFlashList.setVisibility(View.GONE);
				ivFlashArrow.setVisibility(View.GONE);
				isFlashListShow=false;
				mSPEditor.putInt(FLASH_MODE, flashMode);
				mSPEditor.commit();
				// alreadySetFlashClose only turns on, when off (2) is picked.
				if(flashMode == 2) alreadySetFlashClose = true;
				setFlashImg(flashMode);
				// Saved locally first, then sent to the camera.
				setFlash(flashMode);
				Log.e(TAG, "flashMode = " + flashMode);
			}
		});	
		ivShowSmall.setOnClickListener(clickListener);
		rl_wait_allow = (RelativeLayout) findViewById(R.id.rl_wait_allow);
		// Enabled only when the camera reports ready through setButtonEnable(true).
		btnCapture.setEnabled(false);
		btnTimer.setEnabled(false);
		btnFlash.setEnabled(false);
		sbZoom.setEnabled(false);
		ivShowSmall.setEnabled(false);
		if(currentPageMode == PAGE_MODE_CAMERA_G2F) {
			btnFlash.setAlpha(1);
		}
	}
	
	boolean alreadySetFlashClose = false;
	/**
	 * Counts down on the main thread by reposting UI_CAPTURE_DELAY every second. With delayTime 2
	 * it shows 2, then 1, and the third call, 2 s after the press, starts capture: G2F through
	 * PreCapture, which stops the stream before shooting, GH680F through InitS1, which reads focus
	 * and memory state first.
	 */
	private void processDelay(){
		if (delayTime > 0) {
			tvTimer.setVisibility(View.VISIBLE);
			tvTimer.setText(String.valueOf(delayTime));
			delayTime--;
			uiHandler.sendEmptyMessageDelayed(UI_CAPTURE_DELAY, 1000);
		} else {
			tvTimer.setVisibility(View.GONE);
			setProgress(true);
			if(currentPageMode == PAGE_MODE_CAMERA_G2F){
				G2FControlHandler.sendEmptyMessage(PreCapture);
			}else{
				GH680FControlHandler.sendEmptyMessage(InitS1);
			}
		}
	}
	
	/**
	 * Stops live view on the calling thread. The GH680F branch polls until the camera reports pass
	 * or fail; any other status keeps it polling, for at most timeout ms. The G2F branch stops the local RTSP receiver
	 * before telling the camera and swallows errors, so the caller's exit continues.
	 */
	private void EndLiveView(){
		if (debug)
			Log.e(TAG, "mWifiFunc = " + (mWifiFunc == null ? "NULL" : "Not NULL"));
		if(mWifiFunc != null) {
			int ret = STATUS_FAIL;
			Log.e(TAG, "call WiFi_StopRTSP_CheckStatus");
			mWifiFunc.WiFi_StopRTSP();
			// With timeout 30000 the loop polls for up to 30 s; if neither pass nor fail comes by
			// then, it falls through to the final log like a fail.
			long deadline = System.currentTimeMillis() + timeout;
			while (System.currentTimeMillis() < deadline) {
				ret = mWifiFunc.WiFi_StopRTSP_CheckStatus();
				if (ret == STATUS_PASS) {
					if (debug)
						Log.e(TAG, "WiFi_StopRTSP_CheckStatus ok");
					Log.e("tracelogic", "end live view");
					return;
				} else if (ret == STATUS_FAIL) {
					if (debug)
						Log.e(TAG, "WiFi_StopRTSP_CheckStatus exception!!");
					break;
				}
			}
		} else if(mPTPIPFunc != null) {
			try{
				Log.e("tear","call stopReceivingRTSP()");
				live.stopRTSP(); 
				mPTPIPFunc.WiFiStopRTSP();
			}catch(Exception e){		
				e.printStackTrace();
			}			
		}
		Log.e("tracelogic","end live view");
	}
	
	/**
	 * Runs on the main thread from STOP_LIVE_VIEW_FOR_PREVIEW. A pass opens preview through
	 * UI_SHOW_PREVIEW; a fail or a timeout sends EXCEPTION instead.
	 */
	private void EndLiveViewForPreview(){
		if (debug)
			Log.e(TAG, "mWifiFunc = " + (mWifiFunc == null ? "NULL" : "Not NULL"));
		// Two guards end the wait: the timeoutHandler message that sets isTimeout, and the
		// deadline compared on each pass.
		timeoutHandler.sendEmptyMessageDelayed(0, timeout);
		long deadline = System.currentTimeMillis() + timeout;
		int ret = 0;
		mWifiFunc.WiFi_StopRTSP();		
		// If isWifiConnect or exception ends the loop before a pass, control falls through and
		// preview still opens.
		while (isWifiConnect && !exception) {
			ret = mWifiFunc.WiFi_StopRTSP_CheckStatus();
			if (ret == STATUS_PASS) {
				if (debug)
					Log.e(TAG, "WiFi_StopRTSP_CheckStatus ok");
				timeoutHandler.removeCallbacksAndMessages(null);
				break;
			} else if (ret == STATUS_FAIL) {
				if (debug)
					Log.e(TAG, "WiFi_StopRTSP_CheckStatus exception!!");
				timeoutHandler.removeCallbacksAndMessages(null);
				uiHandler.sendEmptyMessage(EXCEPTION);
				return;
			}
			if(isTimeout || System.currentTimeMillis() >= deadline){
				isTimeout = false;
				timeoutHandler.removeCallbacksAndMessages(null);
				if(debug) Log.e(TAG, "WiFi_StopRTSP_CheckStatus too long!!");
				uiHandler.sendEmptyMessage(EXCEPTION);
				return;
			}
		}
		uiHandler.sendEmptyMessage(UI_SHOW_PREVIEW);
	}

	/**
	 * Only 0, 2 and 10 have icons; any other value leaves the button as it was.
	 */
	private void setDelayImg(int delayTime){
		switch (delayTime) {
		case 0:
			btnTimer.setBackgroundResource(R.drawable.ic_time_off);
			break;
		case 2:
			btnTimer.setBackgroundResource(R.drawable.ic_time_2);
			break;
		case 10:
			btnTimer.setBackgroundResource(R.drawable.ic_time_10);
			break;
		default:
			break;
		}
	}
	
	/**
	 * GH680F receives the mode in arg1; the G2F SetFlash case reads the flashMode field when it
	 * runs. If both functions exist, the GH680F path is used.
	 */
	private void setFlash(int flashMode){
		if (mWifiFunc != null) {
			Message msg = GH680FControlHandler.obtainMessage(SetFlash);
			msg.arg1 = flashMode;
			GH680FControlHandler.sendMessage(msg);
		} else if(mPTPIPFunc != null) {
			G2FControlHandler.sendEmptyMessage(SetFlash);
		}
	}

	private void setFlashImg(int flashMode){
		Log.e("jasonj", "setFlashImg(), flashMode = "+flashMode);
		switch (flashMode) {
		case 0:
			btnFlash.setBackgroundResource(R.drawable.ic_flash);
			break;
		case 1:
			btnFlash.setBackgroundResource(R.drawable.ic_flash_auto);
			break;
		case 2:
			btnFlash.setBackgroundResource(R.drawable.ic_flash_close);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Swaps between the camera controls and the waiting-for-allow panel; true also disables the
	 * controls, false enables them.
	 */
	private void uiWaitForAllow(boolean wait){
		if(wait){
			setButtonEnable(false);
			btnCapture.setVisibility(View.INVISIBLE);
			btnTimer.setVisibility(View.INVISIBLE);
			btnFlash.setVisibility(View.INVISIBLE);
			ivShowSmall.setVisibility(View.INVISIBLE);
			ivMaskSmall.setVisibility(View.INVISIBLE);
			sbZoom.setVisibility(View.INVISIBLE);
			ivPlus.setVisibility(View.INVISIBLE);
			ivMinus.setVisibility(View.INVISIBLE);
			ivShow.setVisibility(View.INVISIBLE);
			rl_wait_allow.setVisibility(View.VISIBLE);
		}else{
			setButtonEnable(true);
			btnCapture.setVisibility(View.VISIBLE);
			btnTimer.setVisibility(View.VISIBLE);
			btnFlash.setVisibility(View.VISIBLE);
			ivShowSmall.setVisibility(View.VISIBLE);
			ivMaskSmall.setVisibility(View.VISIBLE);
			sbZoom.setVisibility(View.VISIBLE);
			ivPlus.setVisibility(View.VISIBLE);
			ivMinus.setVisibility(View.VISIBLE);
			ivShow.setVisibility(View.VISIBLE);
			rl_wait_allow.setVisibility(View.GONE);
		}
	}
	
	/**
	 * MainActivity's buttons are toggled first, so they change even if a view below is still null
	 * before findView and the catch swallows the NullPointerException. Disabling shows the pressed
	 * shutter image; enabling dismisses the progress dialog.
	 */
	private void setButtonEnable(boolean isButtonEnable) {
		try {
			MainActivity.setMainButtonEnable(isButtonEnable);
			btnCapture.setEnabled(isButtonEnable);
			btnTimer.setEnabled(isButtonEnable);
			btnFlash.setEnabled(isButtonEnable);
			sbZoom.setEnabled(isButtonEnable);
			ivShowSmall.setEnabled(isButtonEnable);
			if(!isButtonEnable){
				btnCapture.setBackgroundResource(R.drawable.btn_shutter_press);
			}else{
				setProgress(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(debug) Log.e(TAG, "Error setButtonEnable");
		}
			
	}

	private final OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_Capture:
					if(debug) Log.e(TAG, "capture event: isDoCapture = "+isDoCapture+" ,isCameraReady = "+isCameraReady);
					// Ignored while a capture is running or before the camera is ready.
					if (isDoCapture == false && isCameraReady) {
						isDoCapture = true;
						btnCapture.setBackgroundResource(R.drawable.btn_shutter_press);
						setButtonEnable(false);
						// Reread from preferences because processDelay counts the field down to 0.
						delayTime = mSPreferences.getInt(DELAY_TIME, 0);
						if(debug) Log.e(TAG, "delayTime = "+delayTime);
						processDelay();
					}
					break;
				case R.id.btn_timer:
					if (isTimeListShow) {
						isTimeListShow = false;
						ivTimerArrow.setVisibility(View.GONE);
						lvTimeList.setVisibility(View.GONE);
					} else {
						isTimeListShow = true;
						ivTimerArrow.setVisibility(View.VISIBLE);
						lvTimeList.setVisibility(View.VISIBLE);
						// Opening one list closes the other so they do not overlap.
						if (lvFlashList.getVisibility() == View.VISIBLE) {
							isFlashListShow = false;
							ivFlashArrow.setVisibility(View.GONE);
							lvFlashList.setVisibility(View.GONE);
						}
					}
					break;
				case R.id.btn_flash:
					if(debug) Log.e(TAG, "onclick, isFlashCoverOpen = "+isFlashCoverOpen);
					// The flash list opens only with the flash cover open; otherwise any open
					// flash list is closed.
					if(isFlashCoverOpen){
						if(isFlashListShow){
							isFlashListShow = false;
							ivFlashArrow.setVisibility(View.GONE);
							lvFlashList.setVisibility(View.GONE);
						}else{
							isFlashListShow = true;
							ivFlashArrow.setVisibility(View.VISIBLE);
							lvFlashList.setVisibility(View.VISIBLE);
							if(lvTimeList.getVisibility() == View.VISIBLE){
								isTimeListShow = false;
								ivTimerArrow.setVisibility(View.GONE);
								lvTimeList.setVisibility(View.GONE);
							}
						}
					}else{
						isFlashListShow = false;
						ivFlashArrow.setVisibility(View.GONE);
						lvFlashList.setVisibility(View.GONE);
					}
						
					break;
				// GH680F stops live view on the main thread through STOP_LIVE_VIEW_FOR_PREVIEW;
				// G2F queues a stop-RTSP job whose STOP_RSTP_OK, with currentJob
				// JOBSTATE_STOP_LIVE_FOR_PREVIEW, opens the preview.
				case R.id.iv_show_small:
					setButtonEnable(false);
					if(currentPageMode == PAGE_MODE_CAMERA){
						uiHandler.sendEmptyMessage(STOP_LIVE_VIEW_FOR_PREVIEW);
					}else{
						G2FControlHandler.sendEmptyMessage(StopLiveViewForPreview);
					}
					break;
			}
		}
	};
	
	/**
	 * Nothing is sent while dragging; the zoom command goes out once, when the finger lifts.
	 */
	private final SeekBar.OnSeekBarChangeListener mBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
	
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
	
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			zoomStartStep = seekBar.getProgress();
		}
	
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Shutter and zoom stay disabled until the zoom result re-enables them.
			sbZoom.setEnabled(false);
			btnCapture.setEnabled(false);
			zoonCurrentStep = seekBar.getProgress();
			// Smart Control , 儲存現在的 zoom step
			spSmartSontrol = getSharedPreferences("SmartControl", MODE_PRIVATE);
			spetSmartSontrol = spSmartSontrol.edit();
			spetSmartSontrol.putInt("ZoomInfo_current", zoonCurrentStep);
			spetSmartSontrol.commit();				
			// GH680F zoom gets this relative step count, G2F gets both absolute steps. Example: a
			// drag from 3 to 5 gives movement 2; from 5 to 3 gives -2.
			movement = zoonCurrentStep - zoomStartStep;
			Log.e(TAG, "onStopTrackingTouch(): zoonCurrentStep = " + zoonCurrentStep);
			if(debug) Log.e(TAG, "setZoom " + (movement));
			if(debug) Log.e(TAG, "SET_CAMERA_ZOOM");
			if (currentPageMode == PAGE_MODE_CAMERA) {
				GH680FControlHandler.sendEmptyMessage(SetZoom);
			} else if (currentPageMode == PAGE_MODE_CAMERA_G2F) {
				G2FControlHandler.sendEmptyMessage(SetZoom);
			}
		}
	};

	/**
	 * Only raises isTimeout; EndLiveViewForPreview posts and cancels it.
	 */
	Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isTimeout = true;
		}
	};

	///// BroadcastReceiver /////
	private void unregisterWifiReceiver() {
		try {
			unregisterReceiver(wifiReceiver);
			if (debug)
				Log.e(TAG, "unregisterWifiReceiver() ok");
		} catch (IllegalArgumentException e) {
		}
	}
	
	/**
	 * Turns Wi-Fi broadcasts into page changes: a new connection after start-up reruns
	 * connectionProcess through UI_WIFI_CONNECT, and losing a camera link ends the session.
	 */
	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (intentAction.equals("android.net.wifi.WIFI_STATE_CHANGED")
					|| intentAction
							.equals("android.net.wifi.STATE_CHANGE")) {
				// getParcelableExtra returns null when the broadcast carries no network info, and
				// then neither branch runs.
				NetworkInfo currentNetworkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				
				Log.e(TAG,"onReceive(); currentNetworkInfo = "+currentNetworkInfo);
				if (currentNetworkInfo != null && currentNetworkInfo.isConnected()) {
					// Wifi Connect 
					if (intent != null && !isOnCreateInitial && !isWifiConnect) {
						// Only after start-up and only when not already linked, so repeated
						// connect broadcasts do nothing.
						Log.e(TAG, "wifiReceiver to connectionProcess()");
						receiveWifiConnect(context);
					}
				} else if (currentNetworkInfo != null
						&& currentNetworkInfo.getState().equals(NetworkInfo.State.DISCONNECTED) ){
					Log.e(TAG, "DISCONNECTED !!");
					// Wifi Disconnect
					if (isWifiConnect && !exception) {
						// Cleared first so a repeated disconnect broadcast is ignored; on
						// non-camera pages only the flag changes.
						isWifiConnect = false;
						switch (currentPageMode) {
						case PAGE_MODE_CAMERA:
							Log.e(TAG, "PAGE_MODE_CAMERA DISCONNECTED !!");
							unregisterWifiReceiver();
							ssidList.clear();
							uiHandler.removeCallbacksAndMessages(null);
							timeoutHandler.removeCallbacksAndMessages(null);
							timerHandler.removeCallbacksAndMessages(null);
							clearSPCurrentMode();
							mWifiFunc.WiFi_PTPIP_Leave();
							getApplicationContext().setWiFi_Function(null);
							Intent i = new Intent(CameraActivity.this, EntranceActivity.class);
							i.putExtra("isWifiConnect", false);
							startActivity(i);
							finish();
							break;
						// G2F cleanup chains: StopLiveViewForException, then STOP_RSTP_OK with
						// that job starts END, and the END result sends EXCEPTION because the
						// screen is on.
						case PAGE_MODE_CAMERA_G2F:
							Log.e(TAG, "PAGE_MODE_CAMERA_G2F DISCONNECRED !!");
							if (mPTPIPFunc != null) {
								mPTPIPFunc.exit();
							}
							unregisterWifiReceiver();
							timerHandler.removeCallbacksAndMessages(null);
							G2FControlHandler.sendEmptyMessage(StopLiveViewForException);
							break;
						}
					}
				}
			}
		}
	};
	
	/**
	 * Wi-Fi join timeout: PAGE_WIFI_CONNECTING posts it for 30 s and pageSwitch cancels it on any
	 * page change, so it fires only if the connecting page is still up; it then exits through
	 * EXCEPTION with isPTPIPexception set.
	 */
	private final Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e(TAG, "connect wifi exceed 30000");
			unregisterWifiReceiver();				
			isPTPIPexception=true;
			uiHandler.sendEmptyMessage(EXCEPTION);
		}
	};

	
	/**
	 * Any known page, or 0 before a page is shown, gets the same teardown back to
	 * EntranceActivity; other values do nothing. EndLiveView runs on this thread and can block for
	 * up to timeout ms on GH680F.
	 */
	public void backstep(){
		switch(currentPageMode){
		case PAGE_WIFI_MESSAGE:
		case PAGE_MODE_WIFI_LIST:
		case PAGE_WIFI_SCANING:
		case PAGE_WIFI_CONNECTING:
		case PAGE_WIFI_PASSWARD:
		case PAGE_MODE_CAMERA:
		case PAGE_WIFI_CAMERA_DENY:
		case PAGE_MODE_CAMERA_G2F:
		case 0:
		{
			this.getApplicationContext().removeScreenObserver(this);
			// stop live view
			EndLiveView();
			
			if(mCheckWiFiProcess != null)
				mCheckWiFiProcess.setOnScanCompleteListener(null);
			uiHandler.removeCallbacksAndMessages(null);
			timeoutHandler.removeCallbacksAndMessages(null);
			timerHandler.removeCallbacksAndMessages(null);
			ssidList.clear();
			unregisterWifiReceiver();
			Intent i = new Intent(CameraActivity.this, EntranceActivity.class);
			startActivity(i);
			finish();
			break;
		}
		}
	}
	
	/**
	 * Main-thread UI steps. Many paths clear it with removeCallbacksAndMessages(null), which also
	 * cancels a pending countdown, wait check or delayed EXCEPTION.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case UI_CAPTURE_DELAY:
					processDelay();
					break;
				// GH680F after capture: show the scaled thumbnail, then restart live view after 1
				// s.
				case UI_SHOW_CAPTURE:
				{
					Log.e(TAG,"UI_SHOW_CAPTURE");
					if (mThumbnailBitmap != null) {
						ivShowSmall.setImageBitmap(mThumbnailBitmap);
					}
					GH680FControlHandler.sendEmptyMessageDelayed(StartLiveView, 1000);
					break;
				}
				case STOP_LIVE_VIEW_FOR_PREVIEW:
				{
					if(isWifiConnect && !exception){
						EndLiveViewForPreview();
					}
					break;
				}
				// Opens SingleCameraActivity through the parent activity, so the result returns
				// there; the receiver is dropped here and handleActivityResult registers it again
				// unless the camera link is gone or the screen is off.
				case UI_SHOW_PREVIEW:
				{
					CameraActivity.this.getApplicationContext().removeScreenObserver(CameraActivity.this);
					Intent mIntent4 = new Intent(CameraActivity.this, SingleCameraActivity.class);
					Bundle bundle4 = new Bundle();
					bundle4.putInt("currentPageMode", currentPageMode);
					mIntent4.putExtras(bundle4);
					CameraActivity.this.getParent().startActivityForResult(mIntent4, 0);
					unregisterWifiReceiver();
					break;
				}
				// Ends the GH680F start-up and post-capture chains. zoomMax is stored only when
				// none is stored yet; the shutter is re-enabled and isDoCapture cleared.
				case UI_SET_SEEKBARS:
				{
					if(zoomMax>0)
					{
					spSmartSontrol = getSharedPreferences("SmartControl",MODE_PRIVATE);
					spetSmartSontrol = spSmartSontrol.edit();
					int tempZoomMax2 = spSmartSontrol.getInt("ZoomInfo_max", -1);
					if (tempZoomMax2 < 0) {
						spetSmartSontrol.putInt("ZoomInfo_max", zoomMax);
						spetSmartSontrol.commit();
						}
					}
					Log.e(TAG,"UI_SET_SEEKBARS :zoonCurrentStep = "+zoonCurrentStep);
					sbZoom.setMax(zoomMax);
					sbZoom.setProgress(zoonCurrentStep);
					btnCapture.setBackgroundResource(R.drawable.btn_shutter);
					btnCapture.setBackgroundResource(R.drawable.btn_shutter_selector);
					setButtonEnable(true);
					isDoCapture = false;
					break;
				}
				// Persists cover state 1, rebuilds the three-choice flash list and shows the saved
				// mode, with 1 (auto) as the default.
				case FLASH_COVER_OPEN:
				{
					if(debug) Log.e(TAG, "FLASH_COVER_OPEN");
					Log.e("jasonjj","FLASH_COVER_OPEN");
					spSmartSontrol = getSharedPreferences("SmartControl",MODE_PRIVATE);
					spetSmartSontrol = spSmartSontrol.edit();
					spetSmartSontrol.putInt("Flash_cover", 1);
					spetSmartSontrol.commit();	
					isFlashCoverOpen = true;
					flashList.clear();
					for(int i = 0; i < 3; i++){
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("flash_mode", i);
						if(i == 0){
							data.put("flash_img", R.drawable.ic_flash);
						}else if(i == 1){
							data.put("flash_img", R.drawable.ic_flash_auto);
						}else if(i == 2){
							data.put("flash_img", R.drawable.ic_flash_close);
						}
						flashList.add(data);
					}
					lvFlashList.setAdapter(new SimpleAdapter(CameraActivity.this, flashList, R.layout.cell_time_list, new String[] { "flash_img" }, new int[] { R.id.iv_time }));
					btnFlash.setAlpha((float)1);
					flashMode = mSPreferences.getInt(FLASH_MODE, 1);
					if(currentPageMode == PAGE_MODE_CAMERA && flashMode == 2){
					}
					Log.e("jasonjj","FLASH_COVER_OPEN, flashMode = "+flashMode);
					setFlashImg(flashMode);
					break;
				}
				// Cover closed: only off is offered, the button is dimmed, and the flashMode field
				// is left unchanged.
				case FLASH_COVER_CLOSE:
				{
					if(debug) Log.e(TAG, "FLASH_COVER_CLOSE");
					spSmartSontrol = getSharedPreferences("SmartControl",MODE_PRIVATE);
					spetSmartSontrol = spSmartSontrol.edit();
					spetSmartSontrol.putInt("Flash_cover", 0);
					spetSmartSontrol.commit();
					isFlashCoverOpen = false;
					flashList.clear();
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("flash_mode", 2);
					data.put("flash_img", R.drawable.ic_flash_close);
					flashList.add(data);
					lvFlashList.setAdapter(new SimpleAdapter(CameraActivity.this, flashList, R.layout.cell_time_list, new String[] { "flash_img" }, new int[] { R.id.iv_time }));
					lvFlashList.setAdapter(new SimpleAdapter(CameraActivity.this, flashList, R.layout.cell_time_list, new String[] { "flash_img" }, new int[] { R.id.iv_time }));
					btnFlash.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_flash_close));
					btnFlash.setAlpha((float)0.5);
					break;
				}				
				// GH680F: focus boxes are drawn only if the camera sent any; capture follows 1 s
				// later either way.
				case UI_FOCUS_FRAME:
				{
					if (fucusFrameList.size() > 0) {
						initImageWH();
						addFocus();
						putFocus();
						ivShow.setFlag(1);
						ivShow.invalidate();
					}
					GH680FControlHandler.sendEmptyMessageDelayed(Capture, 1000);
					break;
				}
				// Single exit for failures, guarded by exception so it runs once; once set,
				// G2FControlHandler and G2FEventHandler ignore every message. Both camera families
				// are torn down here, GH680F by WiFi_PTPIP_Leave and G2F by processG2FEnd, which
				// also disconnects Wi-Fi.
				case EXCEPTION:
				{
					setProgress(false);
					if (!exception) {
						exception = true;
						uiHandler.removeCallbacksAndMessages(null);
						timeoutHandler.removeCallbacksAndMessages(null);
						timerHandler.removeCallbacksAndMessages(null);
						if (mWifiFunc != null) {
							mWifiFunc.WiFi_PTPIP_Leave();
						}
						clearSPCurrentMode();
						getApplicationContext().setWiFi_Function(null);
						processG2FEnd();

						Intent i = new Intent(CameraActivity.this,
								EntranceActivity.class);
						// The SSID and IP are only logged; the extra tells EntranceActivity what
						// kind of failure ended the session.
						if (isPTPIPexception) {
							WifiManager wm = (WifiManager) getSystemService(CameraActivity.WIFI_SERVICE);
							if (wm != null) {
								WifiInfo wi = wm.getConnectionInfo();
								if (wi != null) {
									String ssid = wi.getSSID();
									int ipAddress = wi.getIpAddress();
									Log.e("jason", "ptpip exception , ssid = "
											+ ssid + " ,ip address = "
											+ ipAddress);
								}
							}
							i.putExtra("message", "ptpip_exception");
						}
						i.putExtra("isWifiConnect", false);
						startActivity(i);
						finish();
					}
					break;
				}
				// GH680F memory full: capture is abandoned and the controls come back while live
				// view keeps running.
				case MEMORY_FULL:
				{
					if(isWifiConnect && !exception){
						Toast.makeText(CameraActivity.this, getString(R.string.text_wifi_memory_full), Toast.LENGTH_SHORT).show();
						btnCapture.setBackgroundResource(R.drawable.btn_shutter);
						btnCapture.setBackgroundResource(R.drawable.btn_shutter_selector);
						setButtonEnable(true);
						isDoCapture = false;
					}
					break;
				}
				// Ten seconds after WaitForAllow with no answer, the GH680F session is ended in
				// place and the deny page is shown.
				case CHECK_IF_STILL_WAITING:
				{
					if (isStillWaiting) {
						if (debug)
							Log.e(TAG, "wait > 10 secs ");						
						if(mCheckWiFiProcess != null)
							mCheckWiFiProcess.setOnScanCompleteListener(null);
						ssidList.clear();
						unregisterWifiReceiver();	
						if(mMessageDialog != null && mMessageDialog.isShowing()) 
							mMessageDialog.dismiss();
						isStillWaiting = false;
						uiHandler.removeCallbacksAndMessages(null);
						timeoutHandler.removeCallbacksAndMessages(null);
						timerHandler.removeCallbacksAndMessages(null);
						GH680FControlHandler.sendEmptyMessage(EndStayHere);						
						getApplicationContext().setWiFi_Function(null);
						pageSwitch(PAGE_WIFI_CAMERA_DENY);		
					}
					break;
				}
				// mBitmap is the last decoded live-view frame, so the thumbnail is that frame
				// squeezed to 100 x 100 without keeping its aspect ratio; focus marks are cleared
				// first.
				case postCapture:
				{
					Log.e(TAG,"postCapture:");
					removeFocus();
					if (mBitmap != null) {
						mThumbnailBitmap = Bitmap.createScaledBitmap(mBitmap, 100,100, false);
					}					
					uiHandler.sendEmptyMessage(UI_SHOW_CAPTURE);					
					break;
				}
				// Waiting UI only if the camera has not already answered, with a check 10 s later.
				case WaitForAllow:
				{
					if(camerarresbonce==false){
						isStillWaiting = true;
						uiWaitForAllow(true);
						uiHandler.sendEmptyMessageDelayed(CHECK_IF_STILL_WAITING, 10000);
					}
					break;
				}
				// Posted by receiveWifiConnect. A running scan is stopped first, and isResult true
				// keeps an already open camera page.
				case UI_WIFI_CONNECT:
				{
					if(debug)Log.e(TAG,"UI_WIFI_CONNECT !!");
					if (mIsScaning) {
						if (debug) Log.e(TAG, "STOP SCAN !!");
						mIsScaning = false;
						mCheckWiFiProcess.stopScan();
					}
					connectionProcess(true);
					break;
				}					
			}
		}
	};
	
	
	/**
	 * With Wi-Fi on, checks the link now while isOnCreateInitial keeps the receiver quiet. With
	 * Wi-Fi off, shows the opening message and enables Wi-Fi; the later connect broadcast arrives
	 * with isOnCreateInitial false and drives receiveWifiConnect.
	 */
	private void initChechWifi(){
		isOnCreateInitial = true;
		if(mCheckWiFiProcess.CheckWiFiEnabled()){
			wi = wm.getConnectionInfo();
			Log.e(TAG, "Create to connectionProcess()");
			connectionProcess(false); 
		}else{
			isOnCreateInitial = false;
			pageSwitch(PAGE_WIFI_MESSAGE);
			wm.setWifiEnabled(true);
		}
	}


	/**
	 * Every page switch replaces the layout and first cancels the 30 s join timer. Camera pages
	 * reuse a global camera function if one exists and otherwise start a new connect.
	 */
	private void pageSwitch(int pageMode) {
		timerHandler.removeCallbacksAndMessages(null);
		switch (pageMode) {
		case PAGE_WIFI_MESSAGE:
			if (debug)
				Log.e(TAG, "open wifi...");
			currentPageMode = PAGE_WIFI_MESSAGE;
			setContentView(R.layout.activity_wifi_message);
			tvWiFiMessage = (TextView) findViewById(R.id.tv_wifi_message);
			tvWiFiMessage.setText(R.string.msg_wifi_opening);
			tvWiFiMessageSSID = (TextView) findViewById(R.id.tv_wifi_message_ssid);
			tvWiFiMessageSSID.setVisibility(View.GONE);
			break;
		case PAGE_MODE_CAMERA:
			currentPageMode = PAGE_MODE_CAMERA;
			setContentView(R.layout.activity_camera);
			findView();
			setButtonEnable(false);
			
			if (getApplicationContext().getGlobalWiFi_Function() != null) {
				isCameraReady = true;
				GH680FControlHandler.sendEmptyMessageDelayed(NotNeedConnect, 500);
			} else {
				// Reset so WaitForAllow shows the waiting UI for this connect.
				camerarresbonce = false;
				GH680FControlHandler.sendEmptyMessage(NeedConnect);		
			}
			break;
		case PAGE_MODE_CAMERA_G2F:
			currentPageMode = PAGE_MODE_CAMERA_G2F;
			setContentView(R.layout.activity_camera);
			findView();
			setButtonEnable(false);
			
			// A stored PTPIPFunction skips the connect; otherwise the waiting panel is shown while
			// the camera is asked to allow the link.
			if (getApplicationContext().getGlobalPTPIPFunction() != null) {
				G2FControlHandler.sendEmptyMessageDelayed(NotNeedConnect, 1000);				
			} else {
				if(debug) Log.e(TAG, "G2F Need Connect");
				uiWaitForAllow(true);
				G2FControlHandler.sendEmptyMessage(NeedConnect);
			}
			break;
		case PAGE_MODE_WIFI_LIST:
			currentPageMode = PAGE_MODE_WIFI_LIST;
			setContentView(R.layout.activity_wifi_selection_list);
			tvWifiListTitle = (TextView) findViewById(R.id.tv_title_message);
			tvWifiListTitle.setText(R.string.msg_multi_camera_detected);
			lvWifiList = (ListView)findViewById(R.id.lv_wifi_list);
			lvWifiList.setAdapter(new SimpleAdapter(
					CameraActivity.this, ssidList,
					R.layout.cell_wifi_list,
					new String[] { "ssid"},
					new int[] { R.id.tv_list_title}));
			lvWifiList.setOnItemClickListener(new OnItemClickListener()
			{	
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int index, long id)
				{
					// connectToWiFi switches to the connecting page first; a false result goes on
					// to the password page.
					boolean bConnectSuccess = connectToWiFi(ssidList.get(index).get("ssid").toString());
					if (!bConnectSuccess) {
						unregisterWifiReceiver();
						pageSwitch(PAGE_WIFI_PASSWARD);
					} 
				}
			});
			
			btnRefreshWifiList =(Button)findViewById(R.id.btn_refresh_wifi_list);
			btnRefreshWifiList.setClickable(true);
			btnRefreshWifiList.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Disabled so repeated taps cannot start overlapping scans; the page the new
					// scan leads to brings its own button.
					btnRefreshWifiList.setClickable(false);
					uiHandler.removeCallbacksAndMessages(null);		
					timeoutHandler.removeCallbacksAndMessages(null);
					timerHandler.removeCallbacksAndMessages(null);
					ssidList.clear();
					initChechWifi();					
				}
			});
			
			break;
		case PAGE_WIFI_SCANING:
			if (debug)
				Log.e(TAG, "scan wifi...");
			currentPageMode = PAGE_WIFI_SCANING;
			setContentView(R.layout.activity_wifi_message);
			tvWiFiMessage = (TextView) findViewById(R.id.tv_wifi_message);
			tvWiFiMessage.setText(R.string.msg_wifi_scaning);
			tvWiFiMessageSSID = (TextView) findViewById(R.id.tv_wifi_message_ssid);
			tvWiFiMessageSSID.setVisibility(View.GONE);
			break;
		case PAGE_WIFI_CONNECTING:
			if (debug)
				Log.e(TAG, "connect wifi...");
			currentPageMode = PAGE_WIFI_CONNECTING;
			setContentView(R.layout.activity_wifi_message);
			tvWiFiMessage = (TextView) findViewById(R.id.tv_wifi_message);
			tvWiFiMessage.setText(R.string.msg_wifi_camera_connecting);
			tvWiFiMessageSSID = (TextView) findViewById(R.id.tv_wifi_message_ssid);
			tvWiFiMessageSSID.setVisibility(View.VISIBLE);
			if (ssid != null && !ssid.equals("")) {
				tvWiFiMessageSSID.setText("SSID: " + ssid);
			}
			timerHandler.sendEmptyMessageDelayed(0, 30000);
			break;
		case PAGE_WIFI_PASSWARD:
			if (debug) Log.e(TAG, "passward wifi...");
			currentPageMode = PAGE_WIFI_PASSWARD;
			uiHandler.removeCallbacksAndMessages(null);		
			timeoutHandler.removeCallbacksAndMessages(null);
			ssidList.clear();
			
			// Leaves any GH680F session before showing the password page; errors from the leave
			// are swallowed and the stored mode is cleared either way.
			if (mWifiFunc != null) { 
				try {
					mWifiFunc.WiFi_PTPIP_Leave();					
				} catch (Exception e2) {
				} finally {
					clearSPCurrentMode();
				}				
			}
			
			setContentView(R.layout.activity_wifi_passward);	  
			textWantToConnectSSID =(TextView)findViewById(R.id.text_ssid);
			textWantToConnectSSID .setText("SSID:"+ssid);
			
			btnWifiSetting = (Button)findViewById(R.id.btn_goto_wifisetting);
			btnWifiSetting.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);  
					CameraActivity.this.getParent().startActivityForResult(intent, 0); 	
				}
			});
			break;
		case PAGE_WIFI_CAMERA_DENY:
		{
			currentPageMode = PAGE_WIFI_CAMERA_DENY;
			setContentView(R.layout.actvity_wifi_camera_denify);
			btnDenyToMain = (Button)findViewById(R.id.btn_denify_to_main);
			btnDenyToMain.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// SDK 21 and above relaunch the app and kill this process; older versions
					// return to EntranceActivity.
					if(Integer.parseInt(Build.VERSION.SDK)>=21){
						connFail = false;
						finish();
						Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
						startActivity(launchIntent);
						android.os.Process.killProcess(android.os.Process.myPid());
					}else{
						Intent i = new Intent(CameraActivity.this, EntranceActivity.class);
						startActivity(i);
						finish(); 
					}
				}
			});
			break;		
		}
		default:
			break;
		}
	}

	/**
	 * ssid is stored before pageSwitch so the connecting page can show it; that page also starts
	 * the 30 s join timer.
	 */
	private boolean connectToWiFi(String ssid) {
		this.ssid = ssid;
		pageSwitch(PAGE_WIFI_CONNECTING);
		return mCheckWiFiProcess.findDesiredWifiAPAndConnect(ssid);
	}

	private void connectionProcess(boolean isResult) {// 檢查是否連上要連的無限網路並所相關初始化
		if(debug) Log.e(TAG, "connectionProcess() !!");
		// isResult true comes from a later connect broadcast: if the matching camera page is
		// already open, nothing reloads. Any other SSID type sets isWifiConnect but switches no
		// page.
		if (mCheckWiFiProcess.isConnectedToDesiredWifiAP()) {
			isWifiConnect = true;
			// 11: GH680F access point, 13: G2F access point
			if (mCheckWiFiProcess.getCurrentSSIDType() == 11) {
				if(isResult == true && currentPageMode==PAGE_MODE_CAMERA){
					
				}else{
					pageSwitch(PAGE_MODE_CAMERA);	
				}
			} else if (mCheckWiFiProcess.getCurrentSSIDType() == 13) {
				if(isResult == true && currentPageMode==PAGE_MODE_CAMERA_G2F){
					
				}else{
					pageSwitch(PAGE_MODE_CAMERA_G2F);
				}
			}
		} else {
			// Not on a camera access point: scan, and onScanCompleteListener chooses between no
			// device, one device and a list.
			isWifiConnect = false;
			isOnCreateInitial = false;
			mIsScaning = true;
			pageSwitch(PAGE_WIFI_SCANING);
			mCheckWiFiProcess.setOnScanCompleteListener(onScanCompleteListener);
			mCheckWiFiProcess.startScan();
		}
	}

	private void receiveWifiConnect(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);		
		WifiInfo wi = wm.getConnectionInfo();
		String ssid = wi.getSSID();
		int ipAddress = wi.getIpAddress();
		Log.e(TAG, "receiveWifiConnect , ssid = "+ssid+" , ipAddress = "+ipAddress);

		// Acts only on a usable link: an IP of 0 means no address has been assigned yet.
		if (ssid != null && ipAddress != 0) {
			uiHandler.sendEmptyMessage(UI_WIFI_CONNECT);
		}
	}
	
	
	/**
	 * Called with each G2F live frame; null frames are dropped. Posting moves the draw to the main
	 * thread and runs frames through G2FEventHandler's filters, so after an exception frames are
	 * dropped, and with the screen off a frame can itself trigger powerOff.
	 */
	public void UpdateLiveCallback(Bitmap aBitmap) {
		if (aBitmap != null) {
			Message msg = G2FEventHandler.obtainMessage(PREVIEW_FRAME_READY);
			msg.obj = aBitmap;
			G2FEventHandler.sendMessage(msg);
		}
	}
	
	public void redrawFrame(Bitmap aBitmap) {
		ivShow.setImageBitmap(aBitmap);
	}

	/**
	 * Drops the receiver before disconnecting, so this disconnect does not reach the disconnect
	 * handling in wifiReceiver.
	 */
	private void disconnectG2FWIfi() {
		unregisterWifiReceiver();
		WifiManager wi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE); 
		boolean result = wi.disconnect();
		Log.e("checkDisconnect","at cameraactivity,disconnectG2FWIfi()");
		Log.e("disconnectG2FWIfi", "disconnectG2FWIfi(), wi.disconnect() = "+result);
		
	}
	////////////////////////////////////////////////////////////////////////////////
	// G2F Camera Control
	////////////////////////////////////////////////////////////////////////////////
	Handler G2FControlHandler = new Handler(){
		// G2F step dispatcher. Nothing runs once exception is set. Each case records currentJob
		// and queues one job, whose result goes to G2FEventHandler.
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(exception){
				
			}else{
				Log.e(TAG, "G2FControlHandler msg.what=" + msg.what);
				switch (msg.what) {
					case NeedConnect:
						{
						// New connect: stored camera settings and the cached zoom list are
						// cleared; mPTPIPFunc may still be null here, and the connect result
						// brings the function in obj.
						mSPEditor.clear();
						mSPEditor.commit();
						currentJob = JOBSTATE_CONNECT;	
						isStillWaiting = true;
						getApplicationContext().clearG2FZoomList();
						mDoConnectDscRunnable = new DoConnectDscRunnable(mPTPIPFunc, G2FEventHandler,wm);
						addQueue(mDoConnectDscRunnable);
						break;
						}
					case NotNeedConnect:
					{
						currentJob = JOBSTATE_NOT_NEED_CONNECT;
						// Reuses the application-wide function and points its events at this
						// activity before fetching the thumbnail.
						mPTPIPFunc = getApplicationContext().getGlobalPTPIPFunction();
						mPTPIPFunc.WiFiPTPIPSetEventHandler(G2FEventHandler);
						G2FControlHandler.sendEmptyMessageDelayed(GetLastThumb, 200);
						break;
					}
					case GetLastThumb:
					{
						currentJob = JOBSTATE_LAST_PHOTO;
						setProgress(true);
						// A small picture the function already holds skips the download; otherwise
						// the thumbnail's parent folder (the path up to its last slash) is created
						// and a fetch queued.
						Bitmap bitmap = getLastestSmallPicture();
						if (bitmap != null) {
							if (debug) Log.e(TAG, "getLastestSmallPicture() != null");
							ivShowSmall.setImageBitmap(bitmap);
							G2FControlHandler.sendEmptyMessage(GetZoomMax);
						} else {
							if (debug) Log.e(TAG, "getLastestSmallPicture() == null");
							String dirPath = thumbnialPath.substring(0,thumbnialPath.lastIndexOf("/")); 
							File dir = new File(dirPath); // 這裡必須寫資料夾的路徑
							if (!dir.exists()) {
								dir.mkdirs();
							}
							boolean isAlreadyGetObjectHandlers = getApplicationContext().getIsAlreadyGetObjectHandlers();
							mGetLastThumbRunnable = new GetLastThumbRunnable(mPTPIPFunc, G2FEventHandler, thumbnialPath,isAlreadyGetObjectHandlers);
							addQueue(mGetLastThumbRunnable);
						}
						break;
					}
					case GetZoomMax:
					{
						currentJob = JOBSTATE_GET_ZOOM_MAX;
						
						// The zoom list cached from an earlier session is passed in; GetZoomMaxOK
						// stores the result back.
						mActiveFocalValueList = getApplicationContext().getG2FZoomList();
						mDoGetZoomMaxRunnable = new DoGetZoomMaxRunnable(mPTPIPFunc, G2FEventHandler,mActiveFocalValueList);
						addQueue(mDoGetZoomMaxRunnable);					
						break;
					}
					case StartLiveView:
					{
						currentJob = JOBSTATE_START_LIVE_VIEW;
						
						// start live view
						mDoLiveRunnable = new DoLiveRunnable(mPTPIPFunc, live,
								G2FEventHandler);
						addQueue(mDoLiveRunnable);
						break;
					}
					
					case PreCapture:
					{
						currentJob = JOBSTATE_CAPTURE;
						
						// Capture starts by stopping RTSP; STOP_RSTP_OK with currentJob
						// JOBSTATE_CAPTURE then queues DoCaptureRunnable.
						mDoStopRTSPRunnable = new DoStopRTSPRunnable(mPTPIPFunc, live, G2FEventHandler);
						addQueue(mDoStopRTSPRunnable);
						break;
					}
					
					case SetZoom:
					{
						Log.e("jasonbug","SetZoom");
						currentJob = JOBSTATE_SET_ZOOM;
						setButtonEnable(false);
						Log.e(TAG,"g2f set zoom: zoomStartStep = " + zoomStartStep+ " , zoonCurrentStep = " + zoonCurrentStep);
						// Both absolute steps go with the focal list that the steps index into.
						mDoSetZoomRunnable = new DoSetZoomRunnable(mPTPIPFunc,G2FEventHandler, mActiveFocalValueList,zoonCurrentStep, zoomStartStep);
						addQueue(mDoSetZoomRunnable);
						break;
					}
					
					case SetFlash:
					{
						Log.e("jasonbug","SetFlash");
						currentJob = JOBSTATE_SET_FLASH;
						setButtonEnable(false);
						mDoSetFlashRunnable = new DoSetFlashRunnable(mPTPIPFunc,G2FEventHandler, flashMode);
						addQueue(mDoSetFlashRunnable);
						break;
					}
					
					case StopLiveViewForPreview:
					{
						Log.e("jasonbug","StopLiveViewForPreview");
						currentJob = JOBSTATE_STOP_LIVE_FOR_PREVIEW;
						setButtonEnable(false);
						
						mDoStopRTSPRunnable = new DoStopRTSPRunnable(mPTPIPFunc,live, G2FEventHandler);
						addQueue(mDoStopRTSPRunnable);
						break;
					}
					case StopLiveViewForException:
					{
						Log.e("jasonbug","StopLiveViewForException");
						currentJob = JOBSTATE_STOP_LIVE_FOR_EXCEPTION;
						setButtonEnable(false);
						
						mDoStopRTSPRunnable = new DoStopRTSPRunnable(mPTPIPFunc, live,	G2FEventHandler);
						addQueue(mDoStopRTSPRunnable);
						break;
					}
					
					case END:
					{
						Log.e("jasonbug", "END");
						currentJob = JOBSTATE_END;
						setButtonEnable(false);               
						// END and EndStayHere queue the same job; currentJob decides what END_OK
						// does.
						mDoG2FEndRunnable = new DoG2FEndRunnable(mPTPIPFunc, G2FEventHandler);
						addQueue(mDoG2FEndRunnable);						
						break;
					}
					
					case powerOff:
					{
						Log.e("jasonbug","powerOff");
						currentJob = JOBSTATE_POWEROFF;
						setButtonEnable(false);
						// Queued even while a job runs; it then follows that job, whose result is
						// dropped by G2FEventHandler because currentJob is JOBSTATE_POWEROFF.
						mDoStopRTSPRunnable = new DoStopRTSPRunnable(
								mPTPIPFunc, live,
								G2FEventHandler);
						addQueue(mDoStopRTSPRunnable);
						break;
					}
					
					case EndStayHere:
					{
						Log.e("jasonbug","EndStayHere");
						currentJob = JOBSTATE_END_STAY_HERE;
						mDoG2FEndRunnable = new DoG2FEndRunnable(mPTPIPFunc, G2FEventHandler);
						addQueue(mDoG2FEndRunnable);	
						break;
					}
					
					case EndToMain:
					{
						Log.e("jasonbug","EndDenyToMain");
						currentJob = JOBSTATE_END_TO_MAIN;
						mDoG2FDenyRunnable = new DoG2FDenyRunnable(G2FEventHandler);
						addQueue(mDoG2FDenyRunnable);	
						break;
					}					
				}
			}
		}
	};
	
	
	Handler G2FEventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// After an exception nothing more is processed. While the screen is off, the incoming
			// event is discarded and replaced by a powerOff request, unless the current job is the
			// power-off, end or start-live job itself. During the power-off job only stop-RTSP
			// results are handled.
			if(exception) return;
			if (isPowerOff && currentJob == JOBSTATE_POWEROFF && msg.what != 799 && msg.what != -799) return;
			
			// stopRTSP -> end
			if (isPowerOff
					&& currentJob != JOBSTATE_POWEROFF
					&& currentJob != JOBSTATE_END
					&& currentJob != JOBSTATE_START_LIVE_VIEW) {
				Log.e(TAG, "currentJob = "+currentJob);
				G2FControlHandler.sendEmptyMessage(powerOff);
			} else {
				switch (msg.what) {
				// Live failure ends the session; the END result then exits through EXCEPTION.
				case DoLiveRunnable.LIVE_FAIL:
				{
					if(debug) Log.e(TAG, "LIVE_FAIL");
					G2FControlHandler.sendEmptyMessage(END);
					break;
				}
				
				// EndToMain goes out at once and EXCEPTION follows 1 s later.
				case DoConnectDscRunnable.CONNECT_FAIL:
				{
					if(debug) Log.e(TAG, "DoConnectDscRunnable CONNECT_FAIL");
					isStillWaiting = false;
					G2FControlHandler.sendEmptyMessage(EndToMain);
					uiHandler.sendEmptyMessageDelayed(EXCEPTION, 1000);
					break;
				}
				
				case DoStopRTSPRunnable.STOP_RSTP_FAIL:
				{
					if(debug) Log.e(TAG, "STOP_RSTP_FAIL");
					G2FControlHandler.sendEmptyMessage(END);
					break;
				}
				
				case DoSetZoomRunnable.SetZoomFail:
				{
					setButtonEnable(true);
					btnCapture.setBackgroundResource(R.drawable.btn_shutter);
					btnCapture.setBackgroundResource(R.drawable.btn_shutter_selector);
					break;
				}
				
				case DoSetFlashRunnable.SetFlashFail:
				{
					G2FControlHandler.sendEmptyMessage(StopLiveViewForException);
					break;
				}
				
				// Success and failure end alike: the function is dropped and Wi-Fi disconnected.
				// Stay-here keeps the deny page, screen-off goes to toMain, anything else exits
				// through EXCEPTION.
				case DoG2FEndRunnable.END_FAIL:
				case DoG2FEndRunnable.END_OK: // end camera power off
				{
					getApplicationContext().setPTPIPFunction(null);
					clearSPCurrentMode();
					disconnectG2FWIfi();
					if(currentJob != JOBSTATE_END_STAY_HERE){
						if(isPowerOff){
							toMain();
						} else {
							uiHandler.sendEmptyMessage(EXCEPTION);
						}
					}
					break;
				}
				
				case DoCaptureRunnable.CAPTURE_FAILED:
				{
					Toast.makeText(getApplicationContext(), "Capture Failed !", Toast.LENGTH_SHORT).show();
					btnCapture.setBackgroundResource(R.drawable.btn_shutter);
					btnCapture.setBackgroundResource(R.drawable.btn_shutter_selector);
					isDoCapture = false;
					setButtonEnable(true);
					G2FControlHandler.sendEmptyMessage(END);
					break;
				}
				
				case GetLastThumbRunnable.GET_LAST_THUMBNAIL_OK:
				{
					if(debug) Log.e(TAG, "GET_LAST_THUMBNAIL_OK");
					Bitmap smallShow = (Bitmap) msg.obj;
					Log.e(TAG, "GET_LAST_THUMBNAIL_OK...bitmap = " + smallShow);
					// Marked either way, so the next GetLastThumbRunnable is told handles were
					// already fetched.
					getApplicationContext().setIsAlreadyGetObjectHandlers(true);
					ivShowSmall.setImageBitmap(smallShow);
					G2FControlHandler.sendEmptyMessage(GetZoomMax);
					break;					
				}
				
				case GetLastThumbRunnable.GET_LAST_THUMBNAIL_FAIL:
				{
					if (debug) Log.e(TAG, "GET_LAST_THUMBNAIL_FAIL");
					getApplicationContext().setIsAlreadyGetObjectHandlers(true);
					G2FControlHandler.sendEmptyMessage(GetZoomMax);
					break;
				}
				
				case DoSetFlashRunnable.SetFlashOK:
				case DoSetZoomRunnable.SetZoomOK:
				{
					setButtonEnable(true);
					btnCapture.setBackgroundResource(R.drawable.btn_shutter);
					btnCapture.setBackgroundResource(R.drawable.btn_shutter_selector);
					break;
				}
				
				case DoGetZoomMaxRunnable.GetZoomMaxOK: // zoom list ready
				{
					mActiveFocalValueList = (ArrayList<Integer>) msg.obj;
					Log.e(TAG,"GET_ZOOM_MAX_OK , zoonCurrentStep = "+zoonCurrentStep+" ,mActiveFocalValueList.size()-1"+mActiveFocalValueList.size());
					getApplicationContext().setG2FZoomList(mActiveFocalValueList);
					// Steps are list indexes: a list of 5 focal values gives a range of 0 to 4.
					sbZoom.setMax(mActiveFocalValueList.size() - 1);	
					sbZoom.setProgress(zoonCurrentStep);
					G2FControlHandler.sendEmptyMessage(StartLiveView);
					break;
				}
				
				// Routes by the job that stopped the stream: preview, exception and power-off each
				// continue their own chain; any other currentJob, such as JOBSTATE_CAPTURE from
				// PreCapture, goes on to capture.
				case DoStopRTSPRunnable.STOP_RSTP_OK:
				{
					setButtonEnable(false);
					if (currentJob == JOBSTATE_STOP_LIVE_FOR_PREVIEW) {
						uiHandler.sendEmptyMessage(UI_SHOW_PREVIEW);
					} else if (currentJob == JOBSTATE_STOP_LIVE_FOR_EXCEPTION) {
						G2FControlHandler.sendEmptyMessage(END);
					} else if(currentJob == JOBSTATE_POWEROFF) {
						G2FControlHandler.sendEmptyMessage(END);
					} else {
						mDoCaptureRunnable = new DoCaptureRunnable(mPTPIPFunc, G2FEventHandler);
						addQueue(mDoCaptureRunnable);
					}
					break;
				}
				
				case STORE_FULL:
				{
					isStoreFull = true;
					if (debug) Log.e(TAG, "STORE_FULL...");
					G2FControlHandler.sendEmptyMessage(StartLiveView);
					break;
				}
				
				case QUICK_VIEW_READY:
				{
					if(testThumbNotStable){
						if (debug) Log.e(TAG, "QUICK_VIEW_READY, so now can get last thumb...");
						Bitmap smallpic = (Bitmap) msg.obj;
						Log.e(TAG, "QUICK_VIEW_READY...bitmap = " + smallpic);
						ivShowSmall.setImageBitmap(smallpic);
						G2FControlHandler.sendEmptyMessage(StartLiveView);
					}
					break;
				}
				
				case OBJECT_ADD_OK:
				{
					if(testThumbNotStable){
						
					}else{
						int totalObjNum = msg.arg1;
						if (debug){
							Log.e(TAG, "OBJECT_ADD_OK, so now can get last thumb...");
							Log.e(TAG, "OBJECT_ADD_OK... totalObjNum = " + totalObjNum);
						}
						G2FControlHandler.sendEmptyMessage(GetLastThumb);
					}
					break;
				}
				
				case PREVIEW_FRAME_READY:
					redrawFrame((Bitmap)msg.obj);
					break;
				
				// arg1 1 means yes: the function in obj is made global and start-up continues with
				// the thumbnail. Any other value ends the session in place and shows the deny
				// page.
				case DoConnectDscRunnable.CONNECT_DONE:
				{
					if(debug) Log.e(TAG, "DoConnectDscRunnable CONNECT_DONE");
					isStillWaiting = false;
					dismissCancelConnectDialog();
					int isPressYes = msg.arg1;
					mPTPIPFunc = (PTPIPFunction) msg.obj;
					if (isPressYes == 1) {
						uiWaitForAllow(false);
						setButtonEnable(false);
						getApplicationContext().setPTPIPFunction(mPTPIPFunc);
						G2FControlHandler.sendEmptyMessageDelayed(GetLastThumb, 200);
					} else {
						unregisterWifiReceiver();
						G2FControlHandler.sendEmptyMessage(EndStayHere);
						notAllowG2FConnect();
					}
					break;
				}
				
				// End of the G2F start-up chain: the mode is marked for the next onCreate,
				// controls come on, and the flash cover is treated as open.
				case DoLiveRunnable.LIVE_OK:
				{
					if(debug) Log.e(TAG, "LIVE_OK");
					
					setSPCurrentMode();
					setButtonEnable(true);
					uiHandler.sendEmptyMessage(FLASH_COVER_OPEN);
					btnCapture.setBackgroundResource(R.drawable.btn_shutter);
					btnCapture.setBackgroundResource(R.drawable.btn_shutter_selector);
					isCameraReady = true;
					isDoCapture = false;
					if(isStoreFull){
						isStoreFull = false;
						Toast.makeText(CameraActivity.this, getString(R.string.text_wifi_memory_full), Toast.LENGTH_SHORT).show();
					}
					break;
				}
				}
			}
		}
	};
	
	
	
	/**
	 * GH680F step dispatcher; unlike the G2F one it has no exception check. Start-up runs
	 * NeedConnect, CONNECT_OK, the camera's allow, GetLastThumb, StartLiveView, GetFlashInfo,
	 * GetZoomMax and UI_SET_SEEKBARS; capture runs InitS1, INIT_S1_OK, UI_FOCUS_FRAME, Capture,
	 * CAPTURE_OK, postCapture and StartLiveView.
	 */
	Handler GH680FControlHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);	
			switch (msg.what) {
			case NeedConnect:
			{	
				Log.e(TAG, "GH680FControlHandler: case NeedConnect");
				mSPEditor.clear();
				mSPEditor.commit();
				currentJob = JOBSTATE_CONNECT;
				mWifiFunc = new WiFi_Function();
				// A new WiFi_Function is made for each connect; VQHandler receives its frames and
				// camera notices, and CONNECT_OK publishes it globally.
				mGh680_Connect_Runnable = new Gh680_Connect_Runnable(mWifiFunc,wm,GH680FEventHandler,VQHandler);
				addQueue(mGh680_Connect_Runnable);
				break;
			}
			
			case NotNeedConnect:
			{
				Log.e(TAG, "GH680FControlHandler: case NotNeedConnect");
				currentJob = JOBSTATE_NOT_NEED_CONNECT;
				
				// A reused function gets VQHandler bound again through setGH680FHandler before the
				// thumbnail fetch.
				mWifiFunc = getApplicationContext().getGlobalWiFi_Function();	
				setGH680FHandler();
				GH680FControlHandler.sendEmptyMessage(GetLastThumb);
				break;
			}
			
			case GetLastThumb:
			{
				Log.e(TAG, "GH680FControlHandler: case GetLastThumb");
				currentJob = JOBSTATE_LAST_PHOTO;
				setProgress(true);
				makeGH680FPath();
				// Folders are created before the job that writes into them is queued.
				mGH680_LastThumb_Runnable = new GH680_LastThumb_Runnable(mWifiFunc,GH680FEventHandler,downloadPath + localSavePath + "/",thumbnialPath);
				addQueue(mGH680_LastThumb_Runnable);
				break;
			}
			
			case GetZoomMax:
			{
				Log.e(TAG, "GH680FControlHandler: case GetZoomMax");
				currentJob = JOBSTATE_GET_ZOOM_MAX;
				
				mGH680_Get_Zoom_Max_Runnable = new GH680_Get_Zoom_Max_Runnable(mWifiFunc,GH680FEventHandler,zoomMax);
				addQueue(mGH680_Get_Zoom_Max_Runnable);
				break;
			}
			
			case GetFlashInfo:
			{
				Log.e(TAG, "GH680FControlHandler: case GetFlashInfo");
				currentJob = JOBSTATE_GET_FLASH_INFO;
				
				mGH680_Get_Flash_Info_Runnable = new GH680_Get_Flash_Info_Runnable(mWifiFunc,GH680FEventHandler);
				addQueue(mGH680_Get_Flash_Info_Runnable);
				break;
			}
			
			case StartLiveView:
			{
				Log.e(TAG, "GH680FControlHandler: case StartLiveView");
				currentJob = JOBSTATE_START_LIVE_VIEW;
				
				mGH680_Start_ControlM_Runnable = new GH680_Start_ControlM_Runnable(mWifiFunc,GH680FEventHandler);
				addQueue(mGH680_Start_ControlM_Runnable);
				break;
			}
			
			case InitS1:
			{	
				Log.e(TAG, "GH680FControlHandler: case InitS1");
				currentJob = JOBSTATE_INIT_S1;
				
				mGH680_Init_S1_Runnable = new GH680_Init_S1_Runnable(mWifiFunc,GH680FEventHandler);
				addQueue(mGH680_Init_S1_Runnable);
				break;
			}
			
			case Capture:
			{	
				Log.e(TAG, "GH680FControlHandler: case Capture");
				currentJob = JOBSTATE_CAPTURE;
				
				mGH680_Capture_Runnable = new GH680_Capture_Runnable(mWifiFunc,GH680FEventHandler);
				addQueue(mGH680_Capture_Runnable);
				break;
			}
			
			case SetZoom:
			{
				Log.e(TAG, "GH680FControlHandler: case SetZoom");
				setButtonEnable(false);
				currentJob = JOBSTATE_SET_ZOOM;
				
				// Sends the relative step count from the last drag.
				mGH680_Set_Zoom_Runnable = new GH680_Set_Zoom_Runnable(mWifiFunc,GH680FEventHandler,movement);
				addQueue(mGH680_Set_Zoom_Runnable);
				break;
			}
			
			case SetFlash:
			{
				Log.e(TAG, "GH680FControlHandler: case SetFlash");
				setButtonEnable(false);
				currentJob = JOBSTATE_SET_FLASH;
				// The mode comes from arg1, where setFlash puts it, rather than from the field.
				int flashMode = msg.arg1;
				mGH680_Set_Flash_Runnable = new GH680_Set_Flash_Runnable(mWifiFunc,GH680FEventHandler,flashMode);
				addQueue(mGH680_Set_Flash_Runnable);
				break;
			}
			
			case powerOff:
			{
				Log.e(TAG, "GH680FControlHandler: case powerOff");
				currentJob = JOBSTATE_POWEROFF;
				setButtonEnable(false);
				// Queued even while a job runs; it then follows that job, whose result is
				// dropped by GH680FEventHandler because currentJob is JOBSTATE_POWEROFF.
				mGH680_Stop_RTSP_Runnable = new GH680_Stop_RTSP_Runnable(mWifiFunc,GH680FEventHandler);
				addQueue(mGH680_Stop_RTSP_Runnable);
				break;
			}
			
			case StopLiveViewForException:
			{
				Log.e(TAG, "GH680FControlHandler: case StopLiveViewForException");
				currentJob = JOBSTATE_STOP_LIVE_FOR_EXCEPTION;
				mGH680_Stop_RTSP_Runnable = new GH680_Stop_RTSP_Runnable(mWifiFunc,GH680FEventHandler);
				addQueue(mGH680_Stop_RTSP_Runnable);
				break;
			}
			
			case EndForException:
			{
				Log.e(TAG, "GH680FControlHandler: case EndForException");
				currentJob = JOBSTATE_END_FOR_EXCEPTION;
				
				// All three End steps queue the same job; currentJob, set just above, decides
				// whether END_OK exits through EXCEPTION, stays, or goes to toMain.
				mGH680_End_Runnable = new GH680_End_Runnable(mWifiFunc,GH680FEventHandler);
				addQueue(mGH680_End_Runnable);
				break;
			}
			
			case EndStayHere:
			{
				Log.e(TAG, "GH680FControlHandler: case EndStayHere");
				currentJob = JOBSTATE_END_STAY_HERE;
				
				mGH680_End_Runnable = new GH680_End_Runnable(mWifiFunc,GH680FEventHandler);
				addQueue(mGH680_End_Runnable);
				break;
			}			
			
			case EndToMain:
			{
				Log.e(TAG, "GH680FControlHandler: case EndToMain");
				currentJob = JOBSTATE_END_TO_MAIN;
				
				mGH680_End_Runnable = new GH680_End_Runnable(mWifiFunc,GH680FEventHandler);
				addQueue(mGH680_End_Runnable);
				break;
			}
			}
		}
	};
	
	
	Handler GH680FEventHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// During the power-off job only stop-RTSP results are handled.
			if (isPowerOff && currentJob == JOBSTATE_POWEROFF && msg.what != CommonData.STOP_RTSP_OK && msg.what != CommonData.STOP_RTSP_FAIL) return;
			// Screen off: a result from any job other than power-off or an End step is dropped and
			// replaced by powerOff. Example: the screen goes off during a zoom, SET_ZOOM_OK
			// arrives with JOBSTATE_SET_ZOOM, powerOff queues a stop; STOP_RTSP_OK then starts
			// EndToMain, and its END_OK leads to toMain.
			if (isPowerOff
					&& currentJob != JOBSTATE_POWEROFF
					&& currentJob != JOBSTATE_END_FOR_EXCEPTION
					&& currentJob != JOBSTATE_END_STAY_HERE
					&& currentJob != JOBSTATE_END_TO_MAIN) {
				Log.e(TAG, "currentJob = "+currentJob);
				GH680FControlHandler.sendEmptyMessage(powerOff);
			} else {		
			    switch (msg.what) {
			    	
			    	case CommonData.SET_FLASH_FAIL:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case Set_Flash_Fail");
			    		GH680FControlHandler.sendEmptyMessage(StopLiveViewForException);
			    		break;
			    	}
			    	
			    	case CommonData.SET_ZOOM_FAIL:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case Set_Zoom_Fail");
			    		setButtonEnable(true);
			    		btnCapture.setBackgroundResource(R.drawable.btn_shutter);
			    		btnCapture.setBackgroundResource(R.drawable.btn_shutter_selector);
			    		break;
			    	}
			    	
			    	case CommonData.CAPTURE_FAIL:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case Capture_Fail");
			    		GH680FControlHandler.sendEmptyMessage(EndForException);
			    		break;
			    	}
			    	
			    	case CommonData.Init_S1_FAIL:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case Init_S1_Fail");
			    		GH680FControlHandler.sendEmptyMessage(StopLiveViewForException);
			    		break;
			    	}
			    	
			    	case CommonData.GET_ZOOM_INFO_FAIL: // Get_Zoom_Max_Fail
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case Get_Zoom_Max_Fail");
			    		GH680FControlHandler.sendEmptyMessage(StopLiveViewForException);
			    		break;
			    	}
			    	
			    	// Stop results matter only for the exception and power-off jobs, where success
			    	// and failure continue alike; other jobs ignore them.
			    	case CommonData.STOP_RTSP_FAIL:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case STOP_RTSP_Fail");
			    		if (currentJob == JOBSTATE_STOP_LIVE_FOR_EXCEPTION) {
			    			GH680FControlHandler.sendEmptyMessage(EndForException);
			    		} else if (currentJob == JOBSTATE_POWEROFF) {
			    			GH680FControlHandler.sendEmptyMessage(EndToMain);
			    		}
			    		break;
			    	}
			    	
			    	case CommonData.GET_FLASH_INFO_FAIL:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case GetFlashInfo_Fail");
			    		GH680FControlHandler.sendEmptyMessage(StopLiveViewForException);
			    		break;
			    	}
			    	
			    	case CommonData.LIVE_FAIL:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case Live_Fail");
			    		GH680FControlHandler.sendEmptyMessage(EndForException);
			    		break;
			    	}
			  
			    	// The function is dropped in every case; JOBSTATE_END_STAY_HERE leaves the
			    	// deny page in place.
			    	case CommonData.END_FAIL:
			    	case CommonData.END_OK:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case End");
			    		clearSPCurrentMode();
			    		mWifiFunc = null;
			    		getApplicationContext().setWiFi_Function(mWifiFunc);
			    		if (currentJob == JOBSTATE_END_FOR_EXCEPTION) {
			    			uiHandler.sendEmptyMessage(EXCEPTION);
			    		} else if (currentJob == JOBSTATE_END_STAY_HERE) { // 何處也不去
			    			
			    		} else if (currentJob == JOBSTATE_END_TO_MAIN) {
			    			toMain();
			    		}
			    		break;
			    	}
			    	
			    	// Thumbnail failure, like success below, restarts live view 2 s later.
			    	case CommonData.LAST_THUMB_FAIL:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case LastThumb_Fail");
			    		GH680FControlHandler.sendEmptyMessageDelayed(StartLiveView, 2 * 1000);
			    		break;
			    	}
			    	
			    	// Connect failure exits with the ptpip_exception extra.
			    	case CommonData.CONNECT_FAIL:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case Connect_Fail");
			    		mWifiFunc = null;
			    		getApplicationContext().setWiFi_Function(mWifiFunc);
			    		isPTPIPexception=true;
			    		uiHandler.sendEmptyMessage(EXCEPTION);
			    		break;
			    	}
			    	
			    	// Publishes the function globally and waits for the camera's allow answer,
			    	// which arrives through VQHandler.
			    	case CommonData.CONNECT_OK:
			    	{	
			    		Log.e(TAG,  "GH680FEventHandler: case Connect_OK");
			    		mIsFromConnectToStartliveView = true;
			    		getApplicationContext().setWiFi_Function(mWifiFunc);
			    		uiHandler.sendEmptyMessage(WaitForAllow);
			    		break;
			    	}
			    	
			    	case CommonData.LAST_THUMB_OK:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case LastThumb_OK");
			    		Bitmap smallShow = (Bitmap) msg.obj;
			    		ivShowSmall.setImageBitmap(smallShow);
			    		GH680FControlHandler.sendEmptyMessageDelayed(StartLiveView, 2 * 1000);
			    		break;
			    	}
			    	
			    	case CommonData.LIVE_OK:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case Live_OK");
			    		setSPCurrentMode();
			    		GH680FControlHandler.sendEmptyMessage(GetFlashInfo);
			    		break;
			    	}

			    	// arg1 is the cover state (1 open), arg2 the camera's flash mode; zoom info is
			    	// read next.
			    	case CommonData.GET_FLASH_INFO_OK:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case GetFlashInfo_OK");
			    		int flashCover = msg.arg1;
			    		int flashMode2 = msg.arg2;
			    		Log.e(TAG, "flash cover = "+flashCover);
			    		Log.e(TAG, "flash mode = " + flashMode2);
			    		DoflashInfo(flashCover,flashMode2);
			    		GH680FControlHandler.sendEmptyMessage(GetZoomMax);
			    		break;
			    	}
			    	
			    	case CommonData.STOP_RTSP_OK:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case STOP_RTSP_OK");
			    		setButtonEnable(false);
			    		if (currentJob == JOBSTATE_STOP_LIVE_FOR_EXCEPTION) {
			    			GH680FControlHandler.sendEmptyMessage(EndForException);
			    		} else if (currentJob == JOBSTATE_POWEROFF) {
			    			GH680FControlHandler.sendEmptyMessage(EndToMain);
			    		}
			    		break;
			    	}
			    	
			    	// arg1 is the zoom maximum, applied to the seek bar by UI_SET_SEEKBARS.
			    	case CommonData.GET_ZOOM_INFO_OK: // Get_Zoom_Max_OK
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case Get_Zoom_Max_OK");
			    		zoomMax = msg.arg1;
			    		uiHandler.sendEmptyMessage(UI_SET_SEEKBARS);
			    		break;
			    	}
			    	
			    	case CommonData.INIT_S1_OK:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case Init_S1_OK");
			    		
			    		// The bundle holds the focus space size, the memory-full flag and the
			    		// focus box list; a full card stops the capture.
			    		Bundle bundle = msg.getData();
			    		focusInfo_Width = bundle.getInt("width");
			    		fucusInfo_height = bundle.getInt("height");
			    		boolean isMemoryFull = bundle.getBoolean("full");
			    		fucusFrameList = (ArrayList<HashMap<String, Integer>>) bundle.getSerializable("list");			    		
			    		checkIsMemoeyFull(isMemoryFull);
			    		break;
			    	}
			    	
			    	case CommonData.CAPTURE_OK:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case Capture_OK");
			    		uiHandler.sendEmptyMessage(postCapture);
			    		break;
			    	}
			    	
			    	case CommonData.SET_ZOOM_OK:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case Set_Zoom_OK");
			    		setButtonEnable(true);
			    		btnCapture.setBackgroundResource(R.drawable.btn_shutter);
			    		btnCapture.setBackgroundResource(R.drawable.btn_shutter_selector);
			    		break;
			    	}
			    	
			    	case CommonData.SET_FLASH_OK:
			    	{
			    		Log.e(TAG, "GH680FEventHandler: case Set_Flash_OK");
			    		setButtonEnable(true);
			    		btnCapture.setBackgroundResource(R.drawable.btn_shutter);
			    		btnCapture.setBackgroundResource(R.drawable.btn_shutter_selector);
			    		break;
			    	}
			    }
			}
		}
	};
	
	/**
	 * Receives live frames and camera notices from WiFi_Function on the main thread and turns them
	 * into UI messages or the allow and deny handling.
	 */
	Handler VQHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CommonData.MsgForLiveView: // new live view frame
				redrawGH680Frame();
				break;
			case CommonData.MsgForFlashCoverOpen: // flash cover opened
				uiHandler.sendEmptyMessage(FLASH_COVER_OPEN);
				break;
			case CommonData.MsgForFlashCoverClose: // flash cover closed
				uiHandler.sendEmptyMessage(FLASH_COVER_CLOSE);
				break;
			case CommonData.MsgForDSCAllowConnect: // camera allowed the connection
				allowGH680FConnect();
				break;
			case CommonData.MsgForDSCNotAllowConnect: // camera refused the connection
				notAllowGH680FConnect();
				break;
			}		
		}
	};
	
	
	private void dismissCancelConnectDialog() {
		if(mMessageDialog != null && mMessageDialog.isShowing())
			mMessageDialog.dismiss();
	}
	
	/**
	 * Public; does nothing unless a connect is still waiting. Yes on GH680F leaves the session and
	 * returns to EntranceActivity; on any other page it drops the receiver, disconnects Wi-Fi and
	 * interrupts the worker. The No button's listener is empty.
	 */
	public void cancelWaiting() {
		Log.e(TAG,"cancelWaiting !!!");
		if(isStillWaiting){
			mMessageDialog = new MessageDialog(this);
			mMessageDialog.setTwoButton();
			mMessageDialog.setTwoButtonText( getString(R.string.btn_text_yes), getString(R.string.btn_text_no));
			mMessageDialog.setMessageText(getString(R.string.msg_cancel_waiting_camera_allow));
			mMessageDialog.setOnLeftButtonClickListener(new MessageDialogListner() {
				@Override
				public void onButtonClick(boolean click) {
					if (click) {
						isStillWaiting = false;
						uiHandler.removeCallbacksAndMessages(null);
						timeoutHandler.removeCallbacksAndMessages(null);
						timerHandler.removeCallbacksAndMessages(null);						
						clearSPCurrentMode();															
						if (currentPageMode == PAGE_MODE_CAMERA) {
							mWifiFunc.WiFi_PTPIP_Leave();
							getApplicationContext().setWiFi_Function(null);
							Intent i = new Intent(CameraActivity.this, EntranceActivity.class);
							i.putExtra("isWifiConnect", false);
							startActivity(i);
							finish();
						} else {
							unregisterWifiReceiver();
							wm.disconnect();
							Log.e("checkDisconnect","at cameraactivity,cancelWaiting()");
							if(mWorker != null)
								mWorker.interrupt();
						}
					}
				}
			});
			mMessageDialog.setOnRightButtonClickListener(new MessageDialogListner() {
				@Override
				public void onButtonClick(boolean click) {
				}
			});
			mMessageDialog.show();
		}
	}
	
	/**
	 * Drops the G2F function and returns to EntranceActivity with isWifiConnect false.
	 */
	private void backToMain() {
		dismissCancelConnectDialog();
		getApplicationContext().setPTPIPFunction(null);
		Intent i = new Intent(CameraActivity.this, EntranceActivity.class);
		i.putExtra("isWifiConnect", false);
		startActivity(i);
		finish();
	}
	
	private void notAllowG2FConnect() {
		if(mMessageDialog != null && mMessageDialog.isShowing())
			mMessageDialog.dismiss();
		pageSwitch(PAGE_WIFI_CAMERA_DENY);
	}
	
	
	/*-----------------------------------------------------------------*/
	/*----------------------for GH680F method ---------------------------*/
	/*-----------------------------------------------------------------*/
	
	private void setGH680FHandler(){
		// Binds VQHandler to a reused function so frames and camera notices reach this activity;
		// the numbers are passed as given.
		mWifiFunc.WiFi_SetHandler(VQHandler, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008);
	}
	
	/**
	 * Decodes one live-view frame in three. liveFrameCount cycles 1, 2, 0 and the decode runs only at 2,
	 * so of calls 1 to 6 only the 2nd and 5th decode.
	 */
	private void redrawGH680Frame(){
		liveFrameCount ++;
		if (liveFrameCount > 2) {
			liveFrameCount = 0;
		}
		// isprocress keeps decodes from overlapping, and only one call in three passes the count
		// test.
		if (isprocress == false&&liveFrameCount >1) {
			isprocress = true;
			byte[] jpgBuffer = mWifiFunc.WiFi_GetLiveViewBuffer();
			int length = mWifiFunc.WiFi_GetLiveViewBufferLength();
			if (jpgBuffer != null && length > 0) {
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inJustDecodeBounds =false;
				// inSampleSize 2 halves each side: a 640 x 480 frame decodes to 320 x 240, a
				// quarter of the pixels.
				options.inSampleSize =2;
				mBitmap = BitmapFactory.decodeByteArray(jpgBuffer, 0, length,options);
				if (mBitmap != null) {
					ivShow.setImageBitmap(mBitmap);
				}
				System.gc();
			}
			isprocress = false;
		}		
	}
	
	/**
	 * Camera allowed: the 10 s check is cancelled, controls come back disabled with the progress
	 * dialog up, and the start-up chain continues at GetLastThumb.
	 */
	private void allowGH680FConnect() {
		camerarresbonce = true;
		isStillWaiting = false;		
		camerarresbonce = true;
		Log.e(TAG, "yes");
		uiHandler.removeMessages(CHECK_IF_STILL_WAITING);
		uiWaitForAllow(false);
		setButtonEnable(false);
		setProgress(true);		
		if(mMessageDialog != null && mMessageDialog.isShowing())
			mMessageDialog.dismiss();
		
		GH680FControlHandler.sendEmptyMessage(GetLastThumb);
		isCameraReady = true;
	}

	/**
	 * Camera refused: scan listener, receiver, dialog and all pending UI and timer messages are
	 * dropped, the session is ended in place, and the deny page is shown.
	 */
	private void notAllowGH680FConnect() {
		camerarresbonce = true;
		isStillWaiting = false;		
		camerarresbonce = true;
		Log.e(TAG, "no");
		uiHandler.removeMessages(CHECK_IF_STILL_WAITING);
		if(mCheckWiFiProcess != null)
			mCheckWiFiProcess.setOnScanCompleteListener(null);
		ssidList.clear();
		unregisterWifiReceiver();	
		if(mMessageDialog != null && mMessageDialog.isShowing())
			mMessageDialog.dismiss();
		uiHandler.removeCallbacksAndMessages(null);
		timeoutHandler.removeCallbacksAndMessages(null);
		timerHandler.removeCallbacksAndMessages(null);	
		GH680FControlHandler.sendEmptyMessage(EndStayHere);
		getApplicationContext().setWiFi_Function(null);
		pageSwitch(PAGE_WIFI_CAMERA_DENY);	
	}
	
	/**
	 * Creates the GH680F save folder and, as a directory, thumbnialPath.
	 */
	private void makeGH680FPath(){
		File file = new File(downloadPath+localSavePath+"/");
		if (!file.exists()) {
			file.mkdirs();
		}
		File file1 = new File(thumbnialPath);
		if (!file1.exists()) {
			file1.mkdirs();
		}
	}
	
	// maps the camera's flash mode to the list index (0 on, 1 auto, 2 off)
	private void DoflashInfo(int aFlashCover, int aFlashMode) {
		// Camera mode 3 becomes index 0, while 1 and 2 stay; any other value passes through
		// unchanged.
		switch (aFlashMode) {
			case 1:
				aFlashMode = 1;
				break;
			case 2:
				aFlashMode = 2;
				break;
			case 3:
				aFlashMode = 0;
				break;
		}
		// Only the first reading after a connect is saved, so later reads leave the stored mode
		// alone.
		if (mIsFromConnectToStartliveView) {
			mIsFromConnectToStartliveView = false;
			mSPEditor.putInt(FLASH_MODE, aFlashMode);
			mSPEditor.commit();
		}
		if (aFlashCover == 1) {
			uiHandler.sendEmptyMessage(FLASH_COVER_OPEN);
		} else {
			uiHandler.sendEmptyMessage(FLASH_COVER_CLOSE);
		}
	}
	
	/**
	 * Memory full aborts after 300 ms; otherwise the focus-frame step leads on to capture.
	 */
	private void checkIsMemoeyFull(boolean aIsMemoryFull) {
		if (aIsMemoryFull) {
			uiHandler.sendEmptyMessageDelayed(MEMORY_FULL,300);
		} else {
			uiHandler.sendEmptyMessage(UI_FOCUS_FRAME);
		}
	}
	
	/**
	 * Scales each box from focus space to view pixels, in place. Example: focus width 640 and view
	 * width 1080 give Wrate 1.6875, so x 100 becomes 168 and x 200 becomes 337; if Wspace was
	 * still 0 it becomes (337 - 168) / 3 = 56 and is kept for later boxes and captures.
	 */
	private void addFocus() {
		for (int i = 0 ; i < fucusFrameList.size() ; i++) {
			HashMap<String, Integer> hash = fucusFrameList.get(i);
			int TLx = hash.get("TopLeftX");
			int TLy = hash.get("TopLeftY");
			int BRx =hash.get("BottomRightX");
			int BRy=hash.get("BottomRightY");
			int bFS = hash.get("bFocusSuccess");
			int adjust_TLx = (int)(TLx * Wrate);
			int adjust_TLy = (int)(TLy * Hrate);
			int adjust_BRx = (int)(BRx * Wrate);
			int adjust_BRy = (int)(BRy * Hrate);
			if (Wspace == 0 || Hspace == 0) {
				Wspace = (adjust_BRx  -  adjust_TLx ) / 3;
				Hspace = (adjust_BRy  -  adjust_TLy ) / 3;
			}
			hash.put("TopLeftX", adjust_TLx);
			hash.put("TopLeftY", adjust_TLy);
			hash.put("BottomRightX", adjust_BRx);
			hash.put("BottomRightY", adjust_BRy);
			hash.put("Wspace", Wspace);
			hash.put("Hspace", Hspace);
			hash.put("bFocusSuccess", bFS);
		}
	}
	
	/**
	 * Computed once: view size and scale factors stay fixed after the first capture that reaches
	 * this.
	 */
	private void initImageWH(){
		if (ImageWidth == 0 || ImageHeight == 0) {
			ImageWidth = ivShow.getWidth();
			ImageHeight = ivShow.getHeight();
			ImageTopMargin = ivShow.getTop();
			Wrate = ((float) ImageWidth / (float) focusInfo_Width);
			Hrate = ((float) ImageHeight / (float) fucusInfo_height);
		}
	}
	
	private void putFocus(){
		ivShow.setFocusList(fucusFrameList);
	}
	
	/**
	 * Flag 2 and invalidate clear the drawn marks; the list itself is emptied too.
	 */
	private void removeFocus(){
		Log.e(TAG,"removeFocus!!!!!!!!");
		fucusFrameList.clear();
		ivShow.clearFocusList();
		ivShow.setFlag(2);
		ivShow.invalidate();		
	}
	
	/**
	 * currentmode 1 tells the next onCreate to keep the stored zoom, flash cover and delay.
	 */
	private void setSPCurrentMode() {
		spetCurrentMode.putInt("currentmode", 1);
		spetCurrentMode.commit();
	}
	
	private void clearSPCurrentMode() {
		spetCurrentMode.clear();
		spetCurrentMode.commit();
	}
	
	/*-----------------------------------------------------------------*/
	/*----------------------for G2F method ---------------------------*/
	/*-----------------------------------------------------------------*/
	
	private Bitmap getLastestSmallPicture() {
		Bitmap retult = mPTPIPFunc.getLastestSmallPicture();
		return retult;
	}
	
	/**
	 * True shows the shared progress dialog, false dismisses it; errors are logged and ignored.
	 */
	private void setProgress(boolean enable) {
		setProgress2(enable);
	}

	private void setProgress2(boolean enable) {
		if (enable) {
			startDialog();
		} else {
			finishDialog();
		}
	}

	private void startDialog() {
		try {
			if (mMyOneProgressBar == null)
				mMyOneProgressBar = new MyOneProgressBar(this);
			// Created lazily, not shown after onDestroy, and not shown twice.
			if (!isDestroy && !mMyOneProgressBar.isShowing()) {
				if (debug)
					Log.e(TAG, "setProgress true !");
				mMyOneProgressBar.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (debug)
				Log.e(TAG, "Error in startDialog()");
		}
	}

	private void finishDialog() {
		try {
			if (mMyOneProgressBar != null) {
				if (mMyOneProgressBar.isShowing()) {
					if (debug)
						Log.e(TAG, "setProgress false !");
					mMyOneProgressBar.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (debug)
				Log.e(TAG, "Error in finishDialog()");
		}

	}
	
	/**
	 * Called from EXCEPTION for both families: ends a G2F PTP/IP session if there is one, then
	 * always clears the global function and disconnects Wi-Fi.
	 */
	private void processG2FEnd() {
		Log.i(TAG, "processG2FEnd()... start");
		if (mPTPIPFunc != null) {
			try {
				mPTPIPFunc.WiFiPTPIPEnd();
			} catch (Exception e) {
				if (debug) {
					e.printStackTrace();
					Log.e(TAG, "ERROR: processG2FEnd() " + e.getClass() + " ," + e.getMessage());
				}
			} finally {				
				clearSPCurrentMode();
			}
		}
		getApplicationContext().setPTPIPFunction(null);
		disconnectG2FWIfi();
		Log.i(TAG, "processG2FEnd()... end");
	}
	
	boolean isFlashCoverOpen;
	
	/**
	 * Re-checks the screen first. After the preview page it stays put only when checkWifiState
	 * found no camera link and took over; otherwise it registers the receiver again and reruns
	 * initChechWifi, unless checkIsGPSNotify returns true.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(debug) Log.e(TAG, "handleActivityResult()");
		// screen change related
		if (checkScreenState() == false) {
			this.getApplicationContext().registerScreenObserver(this);

			if(resultCode == CameraActivity.FROM_SINGLECAMERA && checkWifiState()){
				
			} else{
				if (checkIsGPSNotify() == false) {
					isOnCreateInitial = true;
					IntentFilter filters = new IntentFilter();
					filters.addAction("android.net.wifi.WIFI_STATE_CHANGED");
					filters.addAction("android.net.wifi.STATE_CHANGE");
					CameraActivity.super.registerReceiver(wifiReceiver, filters);
					initChechWifi();
				}
			}
		}

	}
	
	private boolean checkIsGPSNotify() {
		boolean result = false;
		if(MainActivity.getIsFromGPSNotify()){
			result = true;
		}
		Log.e(TAG,"checkIsGPSNotify : "+result);
		return result;
	}

	/**
	 * Starts a worker if onDestroy removed it. A job is dropped when one of the same class is
	 * running; only the running job is compared, so two of one kind queued behind another job both
	 * run.
	 */
	private void addQueue(Runnable runnable) {
		if(runnable != null) {
			if(mWorker != null)
				Log.e(TAG, "mWorker.mCurrentRunnable="+mWorker.mCurrentRunnable);
			else 
			{
				mWorker = new MyWorkerThread();
				mWorker.start();
			}
			// skip a job of the same kind as the one that is running
			if(mWorker.mCurrentRunnable == null || !runnable.getClass().getSimpleName().equals(mWorker.mCurrentRunnable.getClass().getSimpleName() )) {
				Log.e(TAG, "addQueue="+runnable.getClass().getSimpleName());
				mJobQueue.add(runnable);
			}
		} 
	}

	/**
	 * No camera found returns with no_device; exactly one is joined directly; several show the
	 * selection list.
	 */
	private final CheckWiFiProcess.OnScanCompleteListener onScanCompleteListener = new CheckWiFiProcess.OnScanCompleteListener() {
		@Override
		public void ScanComplete() {
			Log.e(TAG, "ScanComplete()");
			mIsScaning = false;
			if(mCheckWiFiProcess != null)
				mCheckWiFiProcess.setOnScanCompleteListener(null);
			ssidList = mCheckWiFiProcess.getDesiredWifiListForSC();
			if(ssidList.size()<=0){
				unregisterWifiReceiver();
				uiHandler.removeCallbacksAndMessages(null);
				timeoutHandler.removeCallbacksAndMessages(null);
				timerHandler.removeCallbacksAndMessages(null);
				ssidList.clear();
				if (mWifiFunc != null) { 
					try {
						mWifiFunc.WiFi_PTPIP_Leave();					
					} catch (Exception e2) {
						
					} finally {
						clearSPCurrentMode();
					}
				}
				getApplicationContext().setWiFi_Function(null);
				getApplicationContext().setPTPIPFunction(null);
				Intent i = new Intent(CameraActivity.this, EntranceActivity.class);
				i.putExtra("isWifiConnect", false);
				i.putExtra("message", "no_device");
				startActivity(i);
				finish();
			} else if (ssidList.size() == 1) {
				Log.e(TAG, "ssidList.size()" + ssidList.size());
				boolean bConnectSuccess = connectToWiFi(ssidList.get(0).get("ssid").toString());
				if(!bConnectSuccess) {
					unregisterWifiReceiver();
					pageSwitch(PAGE_WIFI_PASSWARD);
				}
			} else if (ssidList.size() > 1) {
				pageSwitch(PAGE_MODE_WIFI_LIST);
			}
			isOnCreateInitial = false;
		}
	};
	
	
	boolean isDestroy = false;
	
	public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
		// 取得原始圖片的高與寬
		final int height = options.outHeight;
		final int width = options.outWidth;

		// 預設的縮放比例為1，也就是不縮放
		int inSampleSize = 1;
		// 如果圖片高或寬比要顯示的圖片大，表示要縮放
		if (height > reqHeight || width > reqWidth) {
			// 算出實際高與要顯示圖片的高的比例
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			// 算出實際寬與要顯示圖片的寬的比例
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// 使用比較小的比例，這樣才不會有因為縮放比例不夠而無法完全放入ImageView的狀況
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		// Example: a 4000 x 3000 image for 1000 x 1000 gives height ratio 3 and width ratio 4, and
		// the smaller, 3, is returned; an image within both limits returns 1.
		return inSampleSize;
	}	
	
	/**
	 * First pass reads only the size; the second decodes with the computed sample size.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String filePth,int reqWidth, int reqHeight) {
		BitmapFactory.Options options;
		Bitmap bkpicture;
		Log.e("jason", "filePath= " + filePth);
		// 將BitmapFactory.Options的inJustDecodeBounds參數設為true並讀取圖片
		options = new BitmapFactory.Options();
		
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call fills outWidth and outHeight and returns no
		// bitmap.
		bkpicture = BitmapFactory.decodeFile(filePth, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		Log.e(TAG, options.inSampleSize + "");
		options.inJustDecodeBounds = false;
		bkpicture = BitmapFactory.decodeFile(filePth, options);
		return bkpicture;
	}	
	
	/**
	 * Public teardown: stops live view on this thread, cancels pending messages, the scan listener
	 * and the receiver, then posts message 0 to aSetPageHandler.
	 */
	public void stopConnection(Handler aSetPageHandler){
		Log.e(TAG, "stopConnection!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		if(mCheckWiFiProcess != null)
			mCheckWiFiProcess.setOnScanCompleteListener(null);
		this.getApplicationContext().removeScreenObserver(this);
		// stop live view
		EndLiveView();
		uiHandler.removeCallbacksAndMessages(null);
		timeoutHandler.removeCallbacksAndMessages(null);
		timerHandler.removeCallbacksAndMessages(null);
		ssidList.clear();
		unregisterWifiReceiver();
		isCameraReady = false;
		aSetPageHandler.sendEmptyMessage(0);
	}

	/////////////////////////////////////
	// Screen and wifi related
	////////////////////////////////////
	boolean isPowerOff = false;
	
	/**
	 * Screen off sets isPowerOff, which both event handlers use to steer to power-off, and asks
	 * the active camera family to stop; G2F is chosen if both functions exist.
	 */
	@Override
	public void updateScreenState(int aScreenState) {
		// 1: screen off
		if (aScreenState == ApplicationHelper.SCREENSTATE_OFF) {
			if (debug)
				Log.d(TAG,"updateScreenState(), SCREENSTATE_OFF !");
			isPowerOff = true;
			unregisterWifiReceiver();
			if (mPTPIPFunc != null) {
				G2FControlHandler.sendEmptyMessage(powerOff);
			} else if (mWifiFunc != null) {
				GH680FControlHandler.sendEmptyMessage(powerOff);
			}
		}
	}

	@Override
	public boolean checkScreenState() {
		boolean result = false;
		if (this.getApplicationContext().getScreenState() == ApplicationHelper.SCREENSTATE_OFF) {
			result = true;
			unregisterWifiReceiver();
			toMain();
		}
		if (debug)
			Log.d(TAG, "checkScreenState(), result = " + result);
		return result;
	}
	
	class LiveViewTask extends AsyncTask<Void, Void, Bitmap>{

		@Override
		protected Bitmap doInBackground(Void... params) {
			return null;
		}
		
	}
	
	/**
	 * Cancels UI and join-timer messages and returns to EntranceActivity without ending the camera
	 * session itself.
	 */
	private void toMain(){
		uiHandler.removeCallbacksAndMessages(null);
		timerHandler.removeCallbacksAndMessages(null);
		Intent i = new Intent(CameraActivity.this, EntranceActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void updateWifiState(int aWifiState) {
	}

	@Override
	public boolean checkWifiState() {
		boolean result = false;
		if (this.getApplicationContext().getWifiState() != ApplicationHelper.WIFISTATE_CONNECT_GH680 
				&& this.getApplicationContext().getWifiState() != ApplicationHelper.WIFISTATE_CONNECT_G2F) {
			result = true;
			disconnectFromCamera();
		}
		if (debug)
			Log.d(TAG, "checkWifiState(), result = " + result);
		return result;
	}
	
	/**
	 * GH680F ends through EndForException and exits via EXCEPTION; G2F stops live view for
	 * exception, which chains to END; with no camera function it goes straight to
	 * EntranceActivity.
	 */
	private void disconnectFromCamera() {
		unregisterWifiReceiver();
		if (getApplicationContext().getGlobalWiFi_Function() != null) {
			leaveGH680();
		} else if (getApplicationContext().getGlobalPTPIPFunction() != null) {
			leaveG2F();
		} else {
			setButtonEnable(false);
			clearSPCurrentMode();
			Intent i = new Intent(CameraActivity.this,EntranceActivity.class);
			i.putExtra("isWifiConnect", false);
			startActivity(i);
			finish();
		}
	}
	
	private void leaveGH680() {
		Log.e(TAG,"leaveGH680");
		GH680FControlHandler.sendEmptyMessage(EndForException);
	}
	
	private void leaveG2F() {
		Log.e(TAG,"leaveG2F");
		timerHandler.removeCallbacksAndMessages(null);
		G2FControlHandler.sendEmptyMessage(StopLiveViewForException);
	}
}
