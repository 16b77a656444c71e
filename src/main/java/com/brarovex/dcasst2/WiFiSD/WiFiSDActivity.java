/*
 * Connects the phone to a camera or Wi-Fi SD network, then lets the user browse, select, share and
 * download that device's files. onCreate checks Wi-Fi through CheckWiFiProcess. connectionProcess
 * then either picks a device logic on ApiManager and builds the browse layout, or scans and leads
 * to an automatic connect, a network list or a password page. wifiReceiver re-enters that flow
 * when a network comes up and tears the page down when it drops. ApiManager reports back through
 * mUIListener, whose callbacks mostly post codes to uiHandler. currentPageMode, fileList, pathList
 * and isOnSelectMode are shared by the click listeners, adapters and the public share, download
 * and back entry points.
 */
package com.brarovex.dcasst2.WiFiSD;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dacsst2.apicontrol.UIListener;
import com.brarovex.dacsst2.apicontrol.onCreateThumbListener;
import com.brarovex.dcasst2.EntranceActivity;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.SNSList;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CheckWiFiProcess;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.ImageMediaScanner;
import com.brarovex.dcasst2.common.MessageDialog;
import com.brarovex.dcasst2.common.ScreenObserver;
import com.brarovex.dcasst2.common.WifiObserver;
import com.brarovex.dcasst2.devicelogic.DeviceLogicFactory;
import com.brarovex.dcasst2.task.g2f.G2fGetThumb;
import com.brarovex.dcasst2.task.gh680.Gh680getThumb;
import com.brarovex.dcasst2.task.wifisd.WifisdGetThumb;
import com.brarovex.dcasst2.thread.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class WiFiSDActivity extends Activity implements ScreenObserver, WifiObserver {

	/**
	 * Folder count reported through setwifisdFolderNum. It is subtracted from a tapped grid index
	 * so the index addresses tempList instead of fileList: with 3 folders first, tapping index 5
	 * sends choose_index 2.
	 */
	private int wifisdFolderNum;
	/**
	 * Result code checked in handleActivityResult. When it arrives and checkWifiState reports the
	 * device connection lost, no reconnect is attempted.
	 */
	public static final int FROM_SINGLECAMERA = 401;
	/**
	 * Message codes for uiHandler. They share one switch with the later codes in this block, so
	 * every value must stay distinct.
	 */
	private final int UI_PROGRESS_SHOW = 201;
	private final int UI_PROGRESS_HIDE = 202;
	private final int UI_SET_GRIDVIEW = 203;
	private final int UI_SET_WIFISD_GRIDVIEW = 205;
	private final int UI_REMOVE_WIFISD_ADAPTER = 207;
	private final int UI_WIFI_CONNECT = 208;
	private final int UI_SET_MAINBUTTON_ENABLE = 209;
	private final int UI_SET_MAINBUTTON_DISABLE = 210;
	private final int UI_TO_MAIN = 200;

	/**
	 * Page codes passed to pageSwitch and stored in currentPageMode. The listeners branch on them
	 * to choose between the camera adapter and the Wi-Fi SD adapter.
	 */
	private final int PAGE_WIFI_MESSAGE = 101;
	private final int PAGE_MODE_CAMERA = 102;
	private final int PAGE_MODE_WIFISD = 103;
	private final int PAGE_MODE_WIFI_LIST = 104;
	private final int PAGE_WIFI_SCANING = 105;
	private final int PAGE_WIFI_CONNECTING = 106;
	private final int PAGE_WIFI_PASSWARD = 107;
	private final int PAGE_WIFI_CAMERA_DENY = 108;
	private final int PAGE_MODE_CAMERA_G2F = 109;
	/**
	 * These three drive the camera-push progress panel. SET_BROWSE_MODE opens it,
	 * UI_UPDATE_PROGRESS advances it and UI_push_done closes it with a result.
	 */
	private final int SET_BROWSE_MODE = 1102;
	private final int UI_UPDATE_PROGRESS = 1103;
	private final int UI_push_done = 1104;

	/**
	 * Codes posted by mUIListener for the camera's allow or deny answer, the waiting panel, fatal
	 * errors and the progress bar reset. pushByCameraInitbar has the same name as the listener
	 * method that posts it.
	 */
	private final int MsgForDSCAllowConnect = 212;
	private final int MsgForDSCNotAllowConnect = 213;
	private final int WAIT_FOR_ALLOW = 215;
	private final int EXCEPTION = 216;
	private final int pushByCameraInitbar = 217;

	/**
	 * Set from arg2 of UI_push_done, where 1 means true. The result dialog's callbacks read it
	 * later, so it must keep that value until they fire.
	 */
	private boolean qkey ;
	/**
	 * Set the first time EXCEPTION leaves the screen, so repeated EXCEPTION messages are ignored.
	 * It also blocks the disconnect branch in wifiReceiver, and initChechWifi resets it.
	 */
	private boolean exception;
	boolean isStartSingle;
	/**
	 * True once uiConnectToDevice builds the browse layout. It gates the disconnect handling in
	 * wifiReceiver and the success dialog after a camera push.
	 */
	private boolean isWifiConnect;
	boolean isPageBrowseMode;
	/**
	 * Page last chosen by pageSwitch. connectionProcess compares it with the detected device type
	 * to skip rebuilding a page that is already showing.
	 */
	private int currentPageMode;
	int itemClickIndex;


	/**
	 * True between startScan and ScanComplete. UI_WIFI_CONNECT uses it to stop a scan still
	 * running when a connection appears.
	 */
	private boolean mIsScaning = false;
	private WifiManager wm = null;
	/**
	 * Root for original images. mLocalSavePath is appended to it for both the folder creation and
	 * ApiManager's original path.
	 */
	private final String Path = CommonData.IMAGE_ORIGIONAL_PATH;
	private final String thumbnialPath = CommonData.IMAGE_THUMBNAIL_PATH;
	private final String TAG = "WiFiSDActivity";
	private String ssid;
	/**
	 * mLocalSavePath is the relative save folder, always ending in "/". currentPath is the last
	 * directory built by getPath; it is sent to the single view for Wi-Fi SD files.
	 */
	private String mLocalSavePath = "",currentPath = "";
	private int currentNum,fileTotalNums;
	/**
	 * Filled by getDesiredWifiList when a scan completes, replacing the previous list object. The
	 * list page's adapter binds to whichever list is current when that page is built.
	 */
	private ArrayList<HashMap<String, Object>> ssidList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Replaced by ApiManager through setFileList. Each map carries keys such as folder_id,
	 * file_id, file_type, file_name, icon_url, select and fileError, which the adapters and
	 * listeners read.
	 */
	private ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Set through setTempFileList and sent as file_list when a Wi-Fi SD file is opened, together
	 * with the folder-adjusted index.
	 */
	private ArrayList<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Directory segments for the Wi-Fi SD listing. onCreate seeds it with "DCIM" and addPath
	 * appends "/name", so ["DCIM", "/100ABC"] joins to "DCIM/100ABC". backPath never removes the
	 * first segment.
	 */
	private final ArrayList<String> pathList = new ArrayList<String>();
	/**
	 * mMessageDialog holds the cancel-waiting confirmation, which dissmissCancelConnectDialog
	 * closes when the camera answers. mMessageDialog2 holds the push result dialog, which backstep
	 * dismisses first.
	 */
	private MessageDialog mMessageDialog;
	private MessageDialog mMessageDialog2;
	private CameraSDAdapter cameraAdapter;
	private WiFiSDAdapter wifiAdapter;
	/**
	 * While true, wifiReceiver ignores connected broadcasts so the startup check is not repeated.
	 * initChechWifi sets it. It is cleared when Wi-Fi is off, when no device network is connected
	 * and at the end of ScanComplete.
	 */
	private boolean isOnCreateInitial = true;
	/**
	 * Toggled only by the selection button. When true, grid taps mark items instead of opening
	 * them.
	 */
	private boolean isOnSelectMode = false;
	private final boolean debug = true;
	private ImageMediaScanner mImageMediaScanner;
	private ProgressDialog mProgressDialog;
	private ApiManager mApiManager;
	/**
	 * Handler supplied to stopConnectionForSetPage. It receives an empty message 0 when ApiManager
	 * reports blockModeDoneToOtherPage.
	 */
	private Handler mSetPageHandler;
	/**
	 * Makes the camera block for the GPS-notify case run only once, in either onPause or
	 * handleActivityResult. handleActivityResult clears it when normal flow resumes.
	 */
	private boolean isGPSNotify = false;
	/**
	 * Holds "currentmode". setSPCurrentMode writes it after browse mode is set; clearSPCurrentMode
	 * wipes it on exits and when a Wi-Fi SD connection starts.
	 */
	private SharedPreferences spCurrentMode;
	private SharedPreferences.Editor spetCurrentMode;
	/**
	 * Source of the isFromShareIntent flag. When the flag is set, onCreate skips all connection
	 * setup and wifiReceiver ignores every broadcast.
	 */
	private SharedPreferences spShareMode;
	/**
	 * True while the camera is asked to allow the connection. cancelWaiting shows its dialog only
	 * then, and the allow, deny and exit paths reset it.
	 */
	public boolean isStillWaiting;
	/**
	 * Set when the connect timeout fires, so the EXCEPTION exit adds message "ptpip_exception" to
	 * the EntranceActivity intent.
	 */
	private boolean isPtpipexception;
	private CheckWiFiProcess mCheckWiFiProcess;

	// top
	Button btnBack;
	Button btnSelection;
	TextView tvTitle;
	LinearLayout ll_wifisd_title;

	// content
	TextView textWantToConnectSSID;
	TextView tvWiFiMessage;
	TextView tvWiFiMessageSSID;
	ListView lvWifiList;
	Button btnRefreshWifiList;
	GridView gvContentList;
	Button btnWifiSetting;
	Button btnDenyToMain;

	//waitforAllow
	RelativeLayout rl_wait_allow;

	//browsmode
	RelativeLayout rl_browsemode;
	ProgressBar pb_browsemode_progress;
	TextView tv_browsemode_text;
	Button btn_browsemode_cancel;

	/**
	 * Posts only the connect timeout, sent with a 30000 ms delay by
	 * pageSwitch(PAGE_WIFI_CONNECTING). Every pageSwitch call removes it first, so leaving the
	 * connecting page cancels it. When it fires, the receiver is dropped and EXCEPTION is posted
	 * with the timeout flag set.
	 */
	private final Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e(TAG, "connect wifi exceed 30000");
			unregisterWifiReceiver();
			isPtpipexception = true;
			uiHandler.sendEmptyMessage(EXCEPTION);
		}
	};

	/**
	 * Reads Local_Save_Path from Setting_Record and stores "DCIM" when the value is missing or
	 * empty. It then appends a trailing "/" (for example "DCIM" becomes "DCIM/") and creates the
	 * folders. It must run before initApManager, which builds ApiManager's original path from
	 * mLocalSavePath.
	 */
	private void getLocalSavePath() {
		SharedPreferences SettingData = getSharedPreferences("Setting_Record",MODE_PRIVATE);
		SharedPreferences.Editor SettingDataEditor = SettingData.edit();
		mLocalSavePath = SettingData.getString("Local_Save_Path", "");
		if (mLocalSavePath == null || mLocalSavePath.equals("")) {
			SettingDataEditor.putString("Local_Save_Path", "DCIM");
			SettingDataEditor.commit();
		}

		// Read again with "DCIM" as the default, so after the commit above the value is never
		// empty.
		mLocalSavePath = SettingData.getString("Local_Save_Path", "DCIM");
		if (!mLocalSavePath.endsWith("/")) {
			mLocalSavePath += "/";
		}

		createFolderIfNeed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();

		// checkScreenState calls toMain when the screen is off, so setup runs only with the screen
		// on. Within setup, the receiver is registered before initChechWifi so a connection made
		// during the check is observed.
		if(!checkScreenState()) {//for screen observer
			getApplicationContext().registerScreenObserver(this);
			uiHandler.sendEmptyMessage(UI_SET_MAINBUTTON_DISABLE);
			boolean isFromShareIntent = spShareMode.getBoolean("isFromShareIntent", false);
			if(!isFromShareIntent){
				// Skipped entirely when started from a share intent: no save path, no receiver and
				// no ApiManager setup take place.
				getLocalSavePath();
				// Root segment of the Wi-Fi SD path. getPath starts every listing here.
				pathList.add("DCIM");
				registerWifiReceiver();
				initApManager();
				initChechWifi();
			}
		}

	}

	/**
	 * Creates the save folder, the temporary original folder and the thumbnail folder. mkdirs also
	 * creates missing parents; its return value is not checked.
	 */
	private void createFolderIfNeed() {
		File fileRealPath = new File(Path + mLocalSavePath);
		File fileTempPath = new File(CommonData.IMAGE_ORIGINAL_TEMP_PATH);
		File fileThumbPath = new File(CommonData.IMAGE_THUMBNAIL_PATH);
		if (!fileRealPath.exists()) {
			fileRealPath.mkdirs();
		}
		if (!fileTempPath.exists()) {
			fileTempPath.mkdirs();
		}
		if (!fileThumbPath.exists()) {
			fileThumbPath.mkdirs();
		}
	}

	/**
	 * Listens for both Wi-Fi state and network state broadcasts. wifiReceiver acts only on the
	 * NetworkInfo extra.
	 */
	private void registerWifiReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		super.registerReceiver(wifiReceiver, filter);
	}

	/**
	 * Must run before anything else in onCreate, because the preferences, the Wi-Fi manager and
	 * CheckWiFiProcess it creates are used by every later step.
	 */
	private void init() {
		isPtpipexception = false;
		spCurrentMode = getSharedPreferences("spCurrentMode",MODE_PRIVATE);
		spetCurrentMode = spCurrentMode.edit();
		spShareMode = getSharedPreferences("spShareMode",MODE_PRIVATE);
		mImageMediaScanner = new ImageMediaScanner(this);
		wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mCheckWiFiProcess = new CheckWiFiProcess(this);
	}

	/**
	 * Takes the shared ApiManager and routes its callbacks to mUIListener. It then gives
	 * ApiManager the save paths, which depend on getLocalSavePath having run.
	 */
	private void initApManager() {
		mApiManager = ApiManager.getIntance(getApplicationContext());
		mApiManager.setUIListener(mUIListener);
		mApiManager.setOriPath(Path + mLocalSavePath);
		mApiManager.setThumbPath(thumbnialPath);
	}

	/**
	 * Restarts the connection check. With Wi-Fi on, connectionProcess(false) forces the page for
	 * the detected device to be rebuilt. With Wi-Fi off, it shows the opening message and turns
	 * Wi-Fi on; isOnCreateInitial is false then, so the later connected broadcast drives the flow.
	 */
	private void initChechWifi() {
		isOnCreateInitial = true;
		exception = false;

		if(mCheckWiFiProcess.CheckWiFiEnabled()){
			connectionProcess(false);
		}else{//wifi off
			isOnCreateInitial = false;
			pageSwitch(PAGE_WIFI_MESSAGE);
			wm.setWifiEnabled(true);
		}
	}

	@SuppressWarnings("unchecked")
	private void pageSwitch(int _currentPageMode) {
		// Clearing here means the 30-second timeout lives only while the connecting page is shown.
		timerHandler.removeCallbacksAndMessages(null);


		switch (_currentPageMode) {
		case PAGE_WIFI_MESSAGE:
			currentPageMode = PAGE_WIFI_MESSAGE;
			setContentView(R.layout.activity_wifi_message);
			tvWiFiMessage = (TextView) findViewById(R.id.tv_wifi_message);
			tvWiFiMessage.setText(R.string.msg_wifi_opening);
			tvWiFiMessageSSID = (TextView) findViewById(R.id.tv_wifi_message_ssid);
			tvWiFiMessageSSID.setVisibility(View.GONE);
			break;
		case PAGE_MODE_CAMERA:
			currentPageMode = PAGE_MODE_CAMERA;
			uiConnectToDevice();
			break;
		case PAGE_MODE_WIFISD:
			currentPageMode = PAGE_MODE_WIFISD;
			uiConnectToDevice();
			break;
		case PAGE_MODE_WIFI_LIST:
			currentPageMode = PAGE_MODE_WIFI_LIST;
			setContentView(R.layout.activity_wifi_selection_list);
			lvWifiList = (ListView) findViewById(R.id.lv_wifi_list);
			// Each row shows the "ssid" value of its map in ssidList.
			lvWifiList.setAdapter(new SimpleAdapter(this, ssidList, R.layout.cell_wifi_list, new String[]{"ssid"}, new int[]{R.id.tv_list_title}));
			lvWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int index, long id) {
					// A tap connects to the chosen network. If findDesiredWifiAPAndConnect returns
					// false, the receiver is dropped and the password page opens. An
					// IllegalArgumentException from an unregistered receiver is only logged.
					boolean bConnectSuccess = connectToWiFi(ssidList.get(index).get("ssid").toString());
					if (!bConnectSuccess) {
						try {
							unregisterReceiver(wifiReceiver);
							Log.d(TAG, "unregisterReceiver !!");
						} catch(IllegalArgumentException e) {
							Log.e(TAG, e.getClass() + " , " + e.getMessage());
						}
						pageSwitch(PAGE_WIFI_PASSWARD);
					}
				}
			});

			btnRefreshWifiList = (Button) findViewById(R.id.btn_refresh_wifi_list);
			btnRefreshWifiList.setClickable(true);
			btnRefreshWifiList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Refresh disables itself, drops pending UI messages and the timeout, and
					// empties the list before rerunning the full check.
					btnRefreshWifiList.setClickable(false);
					uiHandler.removeCallbacksAndMessages(null);
					timerHandler.removeCallbacksAndMessages(null);
					ssidList.clear();
					initChechWifi();//refresh
				}
			});
			break;
		case PAGE_WIFI_SCANING:
			currentPageMode = PAGE_WIFI_SCANING;
			setContentView(R.layout.activity_wifi_message);
			tvWiFiMessage = (TextView) findViewById(R.id.tv_wifi_message);
			tvWiFiMessage.setText(R.string.msg_wifi_scaning);
			tvWiFiMessageSSID = (TextView) findViewById(R.id.tv_wifi_message_ssid);
			tvWiFiMessageSSID.setVisibility(View.GONE);
			break;
		case PAGE_WIFI_CONNECTING:
			currentPageMode = PAGE_WIFI_CONNECTING;
			setContentView(R.layout.activity_wifi_message);
			tvWiFiMessage = (TextView) findViewById(R.id.tv_wifi_message);
			tvWiFiMessage.setText(R.string.msg_wifi_connecting);
			tvWiFiMessageSSID = (TextView) findViewById(R.id.tv_wifi_message_ssid);
			tvWiFiMessageSSID.setVisibility(View.VISIBLE);
			if (ssid != null && !ssid.equals("")) {
				tvWiFiMessageSSID.setText("SSID: " + ssid);
			}
			// Starts the 30-second connect timeout handled by timerHandler.
			timerHandler.sendEmptyMessageDelayed(0, 30000);
			break;
		case PAGE_WIFI_PASSWARD:
			currentPageMode = PAGE_WIFI_PASSWARD;
			// The password page clears the scan results, so a later list page starts empty until
			// the next scan.
			ssidList.clear();
			setContentView(R.layout.activity_wifi_passward);
			textWantToConnectSSID = (TextView) findViewById(R.id.text_ssid);
			textWantToConnectSSID.setText("SSID:" + ssid);
			btnWifiSetting = (Button) findViewById(R.id.btn_goto_wifisetting);
			btnWifiSetting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					// Wi-Fi settings are opened from the parent activity with request code 1, so
					// the result goes to that parent rather than to this activity.
					WiFiSDActivity.this.getParent().startActivityForResult(intent, 1);
				}
			});
			break;
		case PAGE_WIFI_CAMERA_DENY:
			currentPageMode = PAGE_WIFI_CAMERA_DENY;
			setContentView(R.layout.actvity_wifi_camera_denify);
			btnDenyToMain = (Button) findViewById(R.id.btn_denify_to_main);
			btnDenyToMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leaving after a denied connection returns to EntranceActivity and closes
					// this screen.
					Intent i = new Intent(WiFiSDActivity.this, EntranceActivity.class);
					startActivity(i);
					finish();
				}
			});
			break;
		case PAGE_MODE_CAMERA_G2F:
			currentPageMode = PAGE_MODE_CAMERA_G2F;
			// G2F pages first remove Delay_time and Flash_mode from Camera_Setting, then use the
			// same browse layout as the other device modes.
			initSharePreference();
			uiConnectToDevice();
			break;
		}
	}

	/**
	 * Inflates the browse layout shared by all three device modes and binds its views. The
	 * selection button stays hidden until a grid is set, and back stays hidden. Setting
	 * isWifiConnect here arms wifiReceiver's disconnect handling.
	 */
	private void uiConnectToDevice(){
		setContentView(R.layout.activity_wifisd);
		btnSelection=(Button) findViewById(R.id.btn_selection);
		btnSelection.setVisibility(View.INVISIBLE);
		btnSelection.setOnClickListener(wifiClickListener);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(wifiClickListener);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		gvContentList = (GridView) findViewById(R.id.gv_content_list);

		ll_wifisd_title = (LinearLayout) findViewById(R.id.ll_wifisd_title);

		rl_browsemode = (RelativeLayout) findViewById(R.id.rl_browsemode);
		pb_browsemode_progress = (ProgressBar) findViewById(R.id.pb_browsemode_progress);
		tv_browsemode_text = (TextView) findViewById(R.id.tv_browsemode_text);
		btn_browsemode_cancel = (Button) findViewById(R.id.btn_browsemode_cancel);

		rl_wait_allow = (RelativeLayout) findViewById(R.id.rl_wait_allow);

		isWifiConnect = true;

		backButtonEnable(false);
	}

	/**
	 * Creates the loading dialog on first show and reuses it afterwards. Hiding before any show
	 * dereferences a null dialog; the catch only logs it.
	 */
	private void setProgress(boolean bool) {
		try {
			if (bool) {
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
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error setProgress");
		}
	}

	/**
	 * isWiFiConnect is true when called from the receiver. In that case, a device type already
	 * matching currentPageMode does nothing, so repeated connected broadcasts do not rebuild the
	 * page or reconnect. With false, the page is always rebuilt. A connected network whose type is
	 * not 11, 12 or 13 changes nothing.
	 */
	private void connectionProcess(boolean isWiFiConnect) {
		if(mCheckWiFiProcess.isConnectedToDesiredWifiAP()){
			DeviceLogicFactory.DeviceType deviceType;

			if(mCheckWiFiProcess.getCurrentSSIDType() == 11){// dsc camera
				if(!isWiFiConnect || currentPageMode != PAGE_MODE_CAMERA){
					pageSwitch(PAGE_MODE_CAMERA);
					deviceType = DeviceLogicFactory.DeviceType.gh680;
					mApiManager.setDeviceLogic(deviceType);
					// Camera modes go through ConnectIfNeed; the listener then reports
					// notNeedConnect, waitForAllow or the allow answer.
					mApiManager.ConnectIfNeed();
				}
			}
			else if(mCheckWiFiProcess.getCurrentSSIDType() == 13){// g2f
				if(!isWiFiConnect || currentPageMode != PAGE_MODE_CAMERA_G2F){
					pageSwitch(PAGE_MODE_CAMERA_G2F);
					deviceType = DeviceLogicFactory.DeviceType.g2f;
					mApiManager.setDeviceLogic(deviceType);
					mApiManager.ConnectIfNeed();
				}
			}
			else if(mCheckWiFiProcess.getCurrentSSIDType() == 12){// wifi sd
				if(!isWiFiConnect || currentPageMode != PAGE_MODE_WIFISD){
					// Wi-Fi SD clears the stored mode and lists the current directory straight
					// away instead of running a connect handshake.
					clearSPCurrentMode();

					// Posted rather than called, so the progress dialog appears after pageSwitch
					// has replaced the layout.
					uiHandler.sendEmptyMessage(UI_PROGRESS_SHOW);
					pageSwitch(PAGE_MODE_WIFISD);
					deviceType = DeviceLogicFactory.DeviceType.wifisd;
					mApiManager.setDeviceLogic(deviceType);
					refreshWifiData();
				}
			}
		}else{//unconnect
			// Not on a device network: shows the scanning page and waits for
			// onScanCompleteListener.
			isOnCreateInitial = false;

			isWifiConnect = false;
			mIsScaning = true;
			pageSwitch(PAGE_WIFI_SCANING);
			mCheckWiFiProcess.setOnScanCompleteListener(onScanCompleteListener);
			mCheckWiFiProcess.startScan();
		}
	}


	/**
	 * Remembers the SSID for the connecting and password pages. It switches pages before the
	 * attempt so the timeout is already running, and returns whether the connect request
	 * succeeded.
	 */
	private boolean connectToWiFi(String ssid) {
		this.ssid = ssid;
		pageSwitch(PAGE_WIFI_CONNECTING);
		return mCheckWiFiProcess.findDesiredWifiAPAndConnect(ssid);
	}

	/**
	 * One-shot scan handler that detaches itself first. With no matching network, it clears the
	 * application's Wi-Fi and PTP/IP functions and returns to EntranceActivity with "no_device".
	 * With exactly one, it connects directly. With several, it shows the list.
	 */
	private final CheckWiFiProcess.OnScanCompleteListener onScanCompleteListener = new CheckWiFiProcess.OnScanCompleteListener() {
		@Override
		public void ScanComplete() {
			Log.v(TAG, "ScanComplete()");
			mIsScaning = false;

			if(mCheckWiFiProcess != null){
				mCheckWiFiProcess.setOnScanCompleteListener(null);
			}

			ssidList = mCheckWiFiProcess.getDesiredWifiList();


			if (ssidList.size() <= 0) { 
				Log.v("buggygygy", "wifi scan complete!! size = 0");
				try{
					unregisterReceiver(wifiReceiver);
					Log.d(TAG, "unregisterReceiver !!");
				}catch(IllegalArgumentException e) {
					Log.e(TAG, e.getClass() + " , " + e.getMessage());
				}
				timerHandler.removeCallbacksAndMessages(null);
				ssidList.clear();
				getApplicationContext().setWiFi_Function(null);
				getApplicationContext().setPTPIPFunction(null);
				Intent i = new Intent(WiFiSDActivity.this, EntranceActivity.class);
				i.putExtra("isWifiConnect", false);
				i.putExtra("message", "no_device");
				startActivity(i);
				finish();

			} else if (ssidList.size() == 1) {
				Log.d(TAG, "ssidList.size()" + ssidList.size());
				boolean bConnectSuccess = connectToWiFi(ssidList.get(0).get("ssid").toString());
				if (!bConnectSuccess) {
					try{
						unregisterReceiver(wifiReceiver);
						Log.d(TAG, "unregisterReceiver !!");
					}catch(IllegalArgumentException e) {
						Log.e(TAG, e.getClass() + " , " + e.getMessage());
					}
					pageSwitch(PAGE_WIFI_PASSWARD);
				}
			} else if (ssidList.size() > 1) {
				pageSwitch(PAGE_MODE_WIFI_LIST);
			}
			isOnCreateInitial = false;
		}
	};

	/**
	 * Created as a field, so it runs messages on the thread that builds the activity. The
	 * ApiManager callbacks post here so view changes happen on that thread.
	 */
	private final Handler uiHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Log.e(TAG, "uiHandler what = " + msg.what);
			switch (msg.what) {
			case UI_TO_MAIN:
				toMain();
				break;
			case UI_PROGRESS_SHOW:
				setProgress(true);
				break;
			case UI_PROGRESS_HIDE:
				setProgress(false);
				break;
			// Builds a fresh camera adapter over the current fileList and scrolls to its last
			// item, index size minus 1. The main button is enabled 200 ms later.
			case UI_SET_GRIDVIEW:
				btnSelection.setVisibility(View.VISIBLE);

				cameraAdapter = new CameraSDAdapter(WiFiSDActivity.this, fileList);
				cameraAdapter.setUpdateImageListener(mUpdateImageListener);
				cameraAdapter.setOnSelectCountListener(mOnSelectCountListener);
				gvContentList.setAdapter(cameraAdapter);
				gvContentList.setEnabled(true);
				gvContentList.setOnItemClickListener(cameraItemClickListener);
				setGridPosition(fileList.size()-1);

				uiHandler.sendEmptyMessageDelayed(UI_SET_MAINBUTTON_ENABLE, 200);

				break;
			case UI_SET_WIFISD_GRIDVIEW:
				btnSelection.setVisibility(View.VISIBLE);

				wifiAdapter = new WiFiSDAdapter(WiFiSDActivity.this, fileList);
				wifiAdapter.setUpdateImageListener(mUpdateWiFiImageListener);
				wifiAdapter.setOnWiFiSelectCountlistener(mOnWiFiSelectCountlistener);
				gvContentList.setAdapter(wifiAdapter);
				gvContentList.setOnItemClickListener(WiFiItemClickListener);
				setGridPosition(fileList.size()-1);

				// Back is shown only below the root folder: pathList ["DCIM", "/a"] has size 2 and
				// shows it, while ["DCIM"] hides it.
				if(pathList.size() > 1){
					backButtonEnable(true);
				}
				else{
					backButtonEnable(false);
				}
				uiHandler.sendEmptyMessage(UI_PROGRESS_HIDE);

				uiHandler.sendEmptyMessageDelayed(UI_SET_MAINBUTTON_ENABLE, 200);
				break;
			case UI_REMOVE_WIFISD_ADAPTER:
				gvContentList.setAdapter(null);
				break;
			case UI_WIFI_CONNECT:
				// Posted by receiveWifiConnect. A scan still running is stopped before the
				// connection is evaluated with isWiFiConnect true.
				if (mIsScaning) {
					Log.e(TAG, "STOP SCAN !!");
					mCheckWiFiProcess.stopScan();
					mIsScaning = false;
				}
				connectionProcess(true);
				break;
			case UI_SET_MAINBUTTON_ENABLE:
				MainActivity.setMainButtonEnable(true);
				break;
			case UI_SET_MAINBUTTON_DISABLE:
				MainActivity.setMainButtonEnable(false);
				break;
			// The camera allowed the connection: the waiting panel and the cancel dialog are
			// closed, and a spinner shows until the file list arrives.
			case MsgForDSCAllowConnect:
				dissmissCancelConnectDialog();
				isStillWaiting = false;
				uiWaitForAllow(false);//hide waitting for allow
				uiHandler.sendEmptyMessage(UI_PROGRESS_SHOW);//show progressbar

				break;
			// Denied: the receiver and scan listener are dropped so no broadcast can leave the
			// deny page.
			case MsgForDSCNotAllowConnect:
				dissmissCancelConnectDialog();
				isStillWaiting = false;
				try{
					unregisterReceiver(wifiReceiver);
				}catch (Exception e) {
				}
				if(mCheckWiFiProcess != null){
					mCheckWiFiProcess.setOnScanCompleteListener(null);
				}
				pageSwitch(PAGE_WIFI_CAMERA_DENY);
				break;
			case WAIT_FOR_ALLOW:
				uiWaitForAllow(true);//show waitting for allow
				isStillWaiting = true;
				break;
			case EXCEPTION:

				// Only the first EXCEPTION leaves the screen; the flag stays set until
				// initChechWifi runs.
				if(!exception){
					exception = true;
					clearSPCurrentMode();
					Intent i = new Intent(WiFiSDActivity.this, EntranceActivity.class);
					if(isPtpipexception){
						i.putExtra("message", "ptpip_exception");
					}
					i.putExtra("isWifiConnect", false);
					startActivity(i);
					finish();
				}
				break;
			// Resets the bar to 0 with fileTotalNums as its maximum. pushByCameraInitbar stored
			// that total before posting this message.
			case pushByCameraInitbar:
				pb_browsemode_progress.setProgress(0);
				pb_browsemode_progress.setMax(fileTotalNums);//max
				tv_browsemode_text.setText(getResources().getString(R.string.msg_receiving_photos)+"(" + currentNum + "/" + fileTotalNums + ")");

				btn_browsemode_cancel.setOnClickListener(onBrowseCancelListener);
				break;
			case SET_BROWSE_MODE:
				cameraPushPhotos();
				break;
			case UI_UPDATE_PROGRESS:
				pb_browsemode_progress.setProgress(currentNum);
				tv_browsemode_text.setText(getResources().getString(R.string.msg_receiving_photos) + "(" + currentNum	+ "/" + fileTotalNums + ")");
				break;
			// arg1 is the push status, arg2 the qkey flag as 0 or 1, and obj the canceled Boolean
			// read back through its string form. A cancel returns before the status is examined.
			// For example, arg1=1, arg2=0 and obj=false while connected return to the grid and
			// show the downloaded count.
			case UI_push_done:
				int successState = msg.arg1;
				int isQkey = msg.arg2;

				if(isQkey==1){
					qkey =true;
				}
				else{
					qkey =false;
				}
				boolean isCancel = Boolean.parseBoolean(msg.obj.toString());

				if(isCancel){ //cancel
					// With qkey set, a cancel leaves to EntranceActivity; otherwise the browse
					// grid is restored.
					if(qkey){
						try{
							unregisterReceiver(wifiReceiver);
						}catch (Exception e) {}
						getApplicationContext().setWiFi_Function(null);
						Intent i = new Intent(WiFiSDActivity.this, EntranceActivity.class);
						startActivity(i);
						finish();
					}else{
						browseModeChangeUI(false);
					}
					return;
				}

				if(successState == 1){//successful
					// A successful push while disconnected shows nothing; the disconnect path has
					// already taken over.
					if (isWifiConnect) {
						if(qkey){
							try{
								unregisterReceiver(wifiReceiver);
							}catch (Exception e) {}
							Intent i = new Intent(WiFiSDActivity.this, EntranceActivity.class);
							startActivity(i);
							finish();
						}else{
							browseModeChangeUI(false);
							mMessageDialog2 = new MessageDialog(WiFiSDActivity.this);
							mMessageDialog2.setMessageText(currentNum+getString(R.string.msg_photo_download_success));
							mMessageDialog2.setButtonText(getString(R.string.btn_text_confirm));
							mMessageDialog2.setOnButtonClickListener(new MessageDialog.MessageDialogListner() {
								@Override
								public void onButtonClick(boolean click) {

								}
							});
							mMessageDialog2.show();

						}
					}
				}
				else if(successState == 2){//fail
					if(qkey){
						try{
							unregisterReceiver(wifiReceiver);
						}catch (Exception e) {}
					}

					// The same exit (EntranceActivity with qkey, otherwise the browse grid) is
					// attached both to the confirm button and to dismissal.
					mMessageDialog2 = new MessageDialog(WiFiSDActivity.this);
					mMessageDialog2.setMessageText(getString(R.string.msg_network_error_download_stop));
					mMessageDialog2.setButtonText(getString(R.string.btn_text_confirm));
					mMessageDialog2.setOnButtonClickListener(new MessageDialog.MessageDialogListner() {	
						@Override
						public void onButtonClick(boolean click) {
							if(click){
								if(qkey){
									getApplicationContext().setWiFi_Function(null);
									Intent i = new Intent(WiFiSDActivity.this, EntranceActivity.class);
									startActivity(i);
									finish();
								}else{
									browseModeChangeUI(false);
								}
							}

						}
					});

					mMessageDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							if(qkey){
								getApplicationContext().setWiFi_Function(null);
								Intent i = new Intent(WiFiSDActivity.this, EntranceActivity.class);
								startActivity(i);
								finish();
							}else{
								browseModeChangeUI(false);
							}
						}
					});
					mMessageDialog2.show();
				}
				break;
			}
		};
	};

	/**
	 * Switches from the spinner to the push panel with its bar sized to fileTotalNums and cancel
	 * wired to a confirmation dialog.
	 */
	private void cameraPushPhotos() {
		setProgress(false);
		browseModeChangeUI(true);
		pb_browsemode_progress.setMax(fileTotalNums);
		tv_browsemode_text.setText(getResources().getString(R.string.msg_receiving_photos) + "(" + currentNum + "/" + fileTotalNums + ")");
		btn_browsemode_cancel.setOnClickListener(onBrowseCancelListener);
	}

	/**
	 * Only visibility changes; the button stays clickable state-wise.
	 */
	private void backButtonEnable(boolean status){
		if(status){
			btnBack.setVisibility(View.VISIBLE);
		}
		else{
			btnBack.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hiding the waiting panel keeps back hidden and leaves the selection button as the grid
	 * message sets it.
	 */
	private void uiWaitForAllow(boolean isShow){
		if(isShow){
			MainActivity.setMainButtonEnable(false);
			btnSelection.setVisibility(View.INVISIBLE);
			btnBack.setVisibility(View.INVISIBLE);
			tvTitle.setVisibility(View.INVISIBLE);
			gvContentList.setVisibility(View.INVISIBLE);
			rl_wait_allow.setVisibility(View.VISIBLE);
		}
		else{
			btnBack.setVisibility(View.INVISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
			gvContentList.setVisibility(View.VISIBLE);
			rl_wait_allow.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the application as ApplicationHelper, so calls such as registerScreenObserver and
	 * setWiFi_Function reach it.
	 */
	@Override
	public ApplicationHelper getApplicationContext() {
		return (ApplicationHelper) super.getApplicationContext();
	}

	/**
	 * Leaving browse mode calls initChechWifi, which with Wi-Fi on reruns connectionProcess(false)
	 * and rebuilds the device page. mWiFiButtonControlListner must be set, since it is called
	 * without a null check.
	 */
	private void browseModeChangeUI(boolean isBrowseMode) {
		if (isBrowseMode) {
			isPageBrowseMode = true;
			ll_wifisd_title.setVisibility(View.INVISIBLE);
			gvContentList.setVisibility(View.INVISIBLE);
			mWiFiButtonControlListner.onBrowseDownloadButtonEnabled(false, isBrowseMode);
			rl_browsemode.setVisibility(View.VISIBLE);
		} else {
			initChechWifi();
			isPageBrowseMode = false;
			ll_wifisd_title.setVisibility(View.VISIBLE);
			gvContentList.setVisibility(View.VISIBLE);
			mWiFiButtonControlListner.onBrowseDownloadButtonEnabled(true, isBrowseMode);
			rl_browsemode.setVisibility(View.GONE);
		}
	}


	/**
	 * Shows a yes/cancel dialog. Yes asks ApiManager to cancel the phone download; the outcome
	 * returns through pushByCameraFinishbar with the canceled flag.
	 */
	private final View.OnClickListener onBrowseCancelListener = new View.OnClickListener() {	
		@Override
		public void onClick(View view) {

			MessageDialog mMessageDialog = new MessageDialog(WiFiSDActivity.this);
			mMessageDialog.setTwoButton();
			mMessageDialog.setTwoButtonText(getString(R.string.btn_text_yes), getString(R.string.btn_text_cancel));
			mMessageDialog.setMessageText(getString(R.string.msg_cancel_download_comfirm));
			mMessageDialog.setOnLeftButtonClickListener(new MessageDialog.MessageDialogListner() {
				@Override
				public void onButtonClick(boolean click) {
					if (click) {
						mApiManager.cancelDownloadByPhone();//cancel
					}
				}
			});
			mMessageDialog.setOnRightButtonClickListener(new MessageDialog.MessageDialogListner() {
				@Override
				public void onButtonClick(boolean click) {
				}
			});
			mMessageDialog.show();

		}
	};

	/**
	 * Starts a thumbnail task on the shared pool for the cell at position, keyed "img_" +
	 * position. The Gh680 task runs for camera pages and the G2F task for G2F pages. Any
	 * exception, such as a missing folder_id, skips that thumbnail silently.
	 */
	private final CameraSDAdapter.UpdateImageListener mUpdateImageListener = new CameraSDAdapter.UpdateImageListener() {
		@Override
		public void onUpdate(final int position, final ImageView image) {
			try {
				int folderId = (Integer) fileList.get(position).get("folder_id");
				int fileId = (Integer) fileList.get(position).get("file_id");
				if(currentPageMode==PAGE_MODE_CAMERA){
					new Gh680getThumb(mApiManager, image, "img_" + position, String.valueOf(position), onCreateThumbListener)
					.executeOnExecutor(ThreadPoolManager.getThreadPool(), folderId, fileId, position);	
				}else if(currentPageMode==PAGE_MODE_CAMERA_G2F){
					new G2fGetThumb(mApiManager, image, "img_" + position, String.valueOf(position), onCreateThumbListener)
					.executeOnExecutor(ThreadPoolManager.getThreadPool(), folderId, fileId, position);
				}
			} catch (Exception e) {}
		}
	};
	/**
	 * Enables the buttons that need a selection only when at least one item is selected.
	 */
	public CameraSDAdapter.OnSelectCountListener mOnSelectCountListener = new CameraSDAdapter.OnSelectCountListener() {
		@Override
		public void onCountChanged(int count) {
			try {
				if (count > 0) {
					mWiFiButtonControlListner.onSelectCountButtonEnabled(true);
				} else {
					mWiFiButtonControlListner.onSelectCountButtonEnabled(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Finished thumbnails go into the camera adapter's bitmap store by key. Broken ones mark
	 * fileError 1 in fileList, which later blocks selecting that item.
	 */
	private final onCreateThumbListener onCreateThumbListener = new onCreateThumbListener() {
		@Override
		public void onCreateOk(String _key, Bitmap _bitmap) {
			try {
				cameraAdapter.addBitmap(_key, _bitmap);
			} catch (Exception e) {
			}
		}
		@Override
		public void onBrokenImg(int indexInList) {
			try {
				fileList.get(indexInList).put("fileError", 1);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Outside select mode, a tap disables the grid, stops watching Wi-Fi and opens the single view
	 * at that index. In select mode, it flips the item's "select" between 0 and 1, updates the
	 * checkbox found by tag "box_" + index and recounts.
	 */
	private final AdapterView.OnItemClickListener cameraItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int index, long id) {
			if (!isOnSelectMode) {
				gvContentList.setEnabled(false);
				isStartSingle = true;
				itemClickIndex = index;

				stopConnection();

				startSingleForCamera();
			} else {
				HashMap<String, Object> hMap = (HashMap<String, Object>) arg0
						.getItemAtPosition(index);

				Object o = hMap.get("fileError");
				// Items marked broken by onBrokenImg cannot be selected.
				if (o != null && Integer.parseInt(o.toString()) == 1) {
					Log.i("robin", "this is file error !! can't select !!");
					return;
				}
				else{
					ImageView imageview = (ImageView) gvContentList.findViewWithTag("box_"+ index);
					int select = Integer.parseInt(hMap.get("select").toString());
					if (select == 1) {
						hMap.put("select", 0);
						imageview.setImageResource(R.drawable.btn_selectionbox_normal);
					} else {
						hMap.put("select", 1);
						imageview.setImageResource(R.drawable.btn_selectionbox_selected);
					}
					cameraAdapter.checkSelectCount();
				}
			}
		}
	};

	/**
	 * Requests a Wi-Fi SD thumbnail from the item's type, name and icon URL. Failures, such as a
	 * missing key, are dropped.
	 */
	private final WiFiSDAdapter.UpdateWiFiImageListener mUpdateWiFiImageListener = new WiFiSDAdapter.UpdateWiFiImageListener() {
		@Override
		public void onUpdate(int position, ImageView image) {
			try {
				String type = fileList.get(position).get("file_type").toString();
				String fileName = fileList.get(position).get("file_name").toString();
				String iconURL = fileList.get(position).get("icon_url").toString();

				new WifisdGetThumb(mApiManager, image, "img_" + position, String.valueOf(position), onwifisdThumbCreateListener)
				.executeOnExecutor(ThreadPoolManager.getThreadPool(), type,fileName,iconURL);
				
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Thumbnails arriving after the Wi-Fi SD adapter is gone are dropped. Broken images are not
	 * marked here.
	 */
	private final onCreateThumbListener onwifisdThumbCreateListener = new onCreateThumbListener() {
		@Override
		public void onCreateOk(String _key, Bitmap _bitmap) {
			try {
				if(wifiAdapter!=null){
					wifiAdapter.addBitmap(_key, _bitmap);
				}
			} catch (Exception e) {}
		}
		@Override
		public void onBrokenImg(int indexInList) {}
	};

	private final WiFiSDAdapter.OnWiFiSelectCountlistener mOnWiFiSelectCountlistener = new WiFiSDAdapter.OnWiFiSelectCountlistener() {
		@Override
		public void onCountChanged(int count) {
			try {
				if (count > 0) {
					mWiFiButtonControlListner.onSelectCountButtonEnabled(true);
				} else {
					mWiFiButtonControlListner.onSelectCountButtonEnabled(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A folder tap appends its name to pathList and relists. A file tap opens the single view with
	 * the index shifted past the folders. In select mode, only items of type "file" can be
	 * selected.
	 */
	private final AdapterView.OnItemClickListener WiFiItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int index, long id) {

			String type = fileList.get(index).get("file_type").toString();
			if (!isOnSelectMode) {
				if(type.equals("folder")){
					String FolderName = fileList.get(index).get("file_name").toString();

					addPath(FolderName);
					uiHandler.sendEmptyMessage(UI_PROGRESS_SHOW);
					refreshWifiData();
				}
				else{
					stopConnection();
					Intent i = new Intent();
					i.setClass(WiFiSDActivity.this, SingleCameraSDActivity.class);
					i.putExtra("choose_index", index - wifisdFolderNum);
					i.putExtra("file_list", tempList);
					i.putExtra("currentPath", currentPath);
					i.putExtra("currentPageMode", "PAGE_MODE_WIFISD");

					WiFiSDActivity.this.getParent().startActivityForResult(i, 1);
				}
			} else {
				if(type.equals("file")){
					wifiAdapter.addItemSelection(index);
				}
			}
		}
	};

	private final View.OnClickListener wifiClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btn_selection:

				// Toggles select mode on the device pages. Entering it hides back and disables the
				// count-dependent buttons. Leaving it clears the selection; back becomes visible
				// again only on Wi-Fi SD pages.
				if (currentPageMode == PAGE_MODE_WIFISD || currentPageMode == PAGE_MODE_CAMERA || (currentPageMode == PAGE_MODE_CAMERA_G2F)){
					if (!isOnSelectMode) {
						isOnSelectMode = true;
						btnSelection.setBackgroundResource(R.drawable.btn_select_cancel);

						if(currentPageMode==PAGE_MODE_WIFISD)
							wifiAdapter.setSelectionEnable(true);
						else if(currentPageMode==PAGE_MODE_CAMERA||currentPageMode==PAGE_MODE_CAMERA_G2F)
							cameraAdapter.setSelectionEnable(true);


						//sns list
						mWiFiButtonControlListner.onSelectCountButtonEnabled(false);
						mWiFiButtonControlListner.onButtonEnabled(true);
						btnBack.setVisibility(View.INVISIBLE);

					} else {
						isOnSelectMode = false;
						btnSelection.setBackgroundResource(R.drawable.btn_selection_selector);

						if(currentPageMode==PAGE_MODE_WIFISD){
							wifiAdapter.setSelectionEnable(false);
							wifiAdapter.resetSelectdList();
							btnBack.setVisibility(View.VISIBLE);

						}
						else if(currentPageMode==PAGE_MODE_CAMERA||currentPageMode==PAGE_MODE_CAMERA_G2F){
							cameraAdapter.clearAllSelectedInDataAndNotShowImage();
							btnBack.setVisibility(View.INVISIBLE);

						}

						//sns list
						mWiFiButtonControlListner.onButtonEnabled(false);
					}
					Log.d(TAG, "btnSelection on click status = " + isOnSelectMode);
				}
				break;

			case R.id.btn_back:

				// In select mode, back only leaves select mode.
				if(isOnSelectMode){//select mode
					btnSelection.performClick();
				}else{//camera and wifisd
					if (currentPageMode == PAGE_MODE_WIFISD) {
						// Wi-Fi SD back climbs one folder. At the root it returns to
						// EntranceActivity instead.
						boolean isLast = backPath();

						if(isLast){
							isStillWaiting = false;
							Intent i = new Intent(WiFiSDActivity.this, EntranceActivity.class);
							startActivity(i);
							finish();
						}
						else{
							uiHandler.sendEmptyMessage(UI_PROGRESS_SHOW);
							refreshWifiData();
						}
					}else if (currentPageMode == PAGE_MODE_CAMERA||currentPageMode == PAGE_MODE_CAMERA_G2F) {
						// Camera back disables the page and drops the grid. ApiManager is then
						// asked to block the camera, and it reports back through
						// blockModeDoneToMain.
						isStillWaiting = false;
						allDisable();

						stopConnection();

						gvContentList.setAdapter(null);
						if(mApiManager!=null)
							mApiManager.blockCameraBackToMain();
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");

	}

	@Override
	protected void onPause() {
		super.onPause();
		// When MainActivity reports the GPS-notify state, the grid is dropped and the camera
		// blocked, once, guarded by isGPSNotify.
		if (checkIsGPSNotify()) {
			if(!isGPSNotify){
				isGPSNotify = true;
				if(gvContentList!=null)
					gvContentList.setAdapter(null);
				if(mApiManager!=null)
					mApiManager.blockCameraForFromGpsNotify();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop");
		// Each stop hands the recorded download names to the media scanner.
		scanImageMedia();
	}

	private void scanImageMedia() {
		try {
			if (mImageMediaScanner != null) {
				mImageMediaScanner.scan();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("robinbubu", "Error scanImageMedia " + e.getMessage());
		}
	}

	private void addScanFileName(String fileName) {
		try {
			if (mImageMediaScanner != null) {
				mImageMediaScanner.addDownloadFileName(fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("robinbubu", "Error addScanFileName " + e.getMessage());
		}
	}

	/**
	 * Detaches the scan listener, cancels the timeout and unregisters the receiver. A receiver
	 * that is not registered is ignored.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if(mCheckWiFiProcess != null){
				mCheckWiFiProcess.setOnScanCompleteListener(null);
			}
			timerHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			super.unregisterReceiver(wifiReceiver);
		} catch (Exception e) {
		}    
	}

	/**
	 * Callbacks from ApiManager. UI work is posted to uiHandler; setBrowseModeDone and the connect
	 * answers also call back into ApiManager to continue its flow.
	 */
	private final UIListener mUIListener = new UIListener() {
		@Override
		public void notNeedConnect() {
			uiHandler.sendEmptyMessage(UI_PROGRESS_SHOW);
			mApiManager.setBrowseModeNotFromConnect();
		}

		@Override
		public void waitForAllow() {
			uiHandler.sendEmptyMessage(WAIT_FOR_ALLOW);
		}

		@Override
		public void userAllow() {
			uiHandler.sendEmptyMessage(MsgForDSCAllowConnect);
			mApiManager.setBrowseModeFromConnect();
		}

		@Override
		public void userNotAllow() {
			uiHandler.sendEmptyMessage(MsgForDSCNotAllowConnect);
		}

		@Override
		public void switchUIToPushByCamera() {
			uiHandler.sendEmptyMessage(SET_BROWSE_MODE);
		}

		@Override
		public void setBrowseModeDone() {
			// Records the mode, then requests the file list, which arrives through setFileList and
			// getFileListDone.
			setSPCurrentMode();
			mApiManager.getFilelist();
		}

		@Override
		public void getFileListDone() {
			uiHandler.sendEmptyMessage(UI_PROGRESS_HIDE);
			// The grid type follows currentPageMode: Wi-Fi SD pages get the folder-aware adapter
			// and all other pages the camera adapter.
			if(currentPageMode==PAGE_MODE_WIFISD){
				uiHandler.sendEmptyMessage(UI_SET_WIFISD_GRIDVIEW);
			}
			else{
				uiHandler.sendEmptyMessage(UI_SET_GRIDVIEW);
			}
		}

		@Override
		public void endDoneToMain() {
			uiHandler.sendEmptyMessage(EXCEPTION);
		}

		@Override
		public void powerOffThisPageOver() {
			// Power-off leaves directly, not through uiHandler, after disconnecting Wi-Fi.
			disconnectG2FWIfi();
			toMain();
		}

		@Override
		public void blockModeDoneToMain() {
			uiHandler.sendEmptyMessage(UI_TO_MAIN);
		}

		@Override
		public void blockModeDoneToOtherPage() {
			// Signals whoever called stopConnectionForSetPage, if it supplied a handler.
			if(mSetPageHandler!=null)
				mSetPageHandler.sendEmptyMessage(0);
		}

		@Override
		public void pushByCameraInitbar(int handleLength) {
			// Stores the total before posting, so the handler reads the new value.
			fileTotalNums = handleLength;
			uiHandler.sendEmptyMessage(pushByCameraInitbar);
		}

		@Override
		public void pushByCameraUpdatebar(int currentNum) {
			WiFiSDActivity.this.currentNum = currentNum;
			uiHandler.sendEmptyMessage(UI_UPDATE_PROGRESS);
		}

		@Override
		public void pushByCameraFinishbar(int status,int isQkey,boolean isCanceled) {
			// Hide is queued before the result, so the spinner is gone when UI_push_done runs.
			uiHandler.sendEmptyMessage(UI_PROGRESS_HIDE);

			Message msg = uiHandler.obtainMessage(UI_push_done, status, isQkey, isCanceled);
			uiHandler.sendMessage(msg);
		}

		// Download Scan
		@Override
		public void addScanFile(String filePath) {
			addScanFileName(filePath);
		}
		@Override
		public void setFileList(ArrayList<HashMap<String, Object>> _fileList) {
			// Replaces the reference only. Adapters built afterwards by the grid messages see the
			// new list.
			fileList = _fileList;
		}
		@Override
		public void setTempFileList(ArrayList<HashMap<String, Object>> fileList) {
			tempList = fileList;
		}

		@Override
		public void setwifisdFolderNum(int wifisdFolderNum) {
			WiFiSDActivity.this.wifisdFolderNum = wifisdFolderNum;
		}
	};

	/**
	 * Drops the Wi-Fi SD adapter if one exists, rebuilds currentPath from pathList and asks
	 * ApiManager to list it. The reply reaches UI_SET_WIFISD_GRIDVIEW through getFileListDone.
	 */
	private void refreshWifiData() { 
		if (wifiAdapter != null) {
			uiHandler.sendEmptyMessage(UI_REMOVE_WIFISD_ADAPTER);
		}
		currentPath = getPath();
		mApiManager.getfilelistByDirPath(currentPath);
	}
	private void addPath(String folderName) {
		pathList.add("/" + folderName);
	}
	/**
	 * Never removes the root. ["DCIM", "/a"] becomes ["DCIM"] and returns false; ["DCIM"] stays
	 * and returns true.
	 */
	private boolean backPath() {
		boolean isLast = false;
		if (pathList.size() > 1) {
			pathList.remove(pathList.size() - 1);
		} else {
			isLast = true;
		}
		return isLast;
	}
	/**
	 * Joins the segments in order, for example "DCIM" + "/a" + "/b" gives "DCIM/a/b". An empty
	 * list gives "".
	 */
	private String getPath() {
		String Path = "";
		for (int i = 0; i < pathList.size(); i++) {
			Path += pathList.get(i);
		}
		return Path;
	}

	/**
	 * Disables the main button, back, selection and grid, and drops the adapter. Exceptions, such
	 * as views not yet bound, are only logged.
	 */
	private void allDisable() {
		try {
			MainActivity.setMainButtonEnable(false);
			btnBack.setEnabled(false);
			btnSelection.setEnabled(false);
			gvContentList.setEnabled(false);
			gvContentList.setAdapter(null);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error allDisable");
		}
	}

	private void receiveWifiConnect(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		String ssid = wi.getSSID();
		int ipAddress = wi.getIpAddress();

		// Treats the network as usable only when it has an SSID and a non-zero IP address, then
		// posts UI_WIFI_CONNECT.
		if (ssid != null && ipAddress != 0) {
			uiHandler.sendEmptyMessage(UI_WIFI_CONNECT);
		}
	}

	/**
	 * Rereads the share flag on every broadcast. A connected network after the initial check leads
	 * to receiveWifiConnect. A drop while browsing, before any exception exit, marks the page
	 * disconnected, cancels the timeout and starts disconnectFromCamera. Broadcasts without
	 * EXTRA_NETWORK_INFO yield null and do nothing.
	 */
	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			spShareMode = getSharedPreferences("spShareMode",MODE_PRIVATE);
			boolean isFromShareIntent = spShareMode.getBoolean("isFromShareIntent", false);
			if(!isFromShareIntent){
				String intentAction = intent.getAction();

				if (intentAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || intentAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if ((networkInfo != null && networkInfo.isConnected())) {
						if (intent != null && isOnCreateInitial == false) {
							Log.e(TAG, "wifiReceiver to connectionProcess()");
							receiveWifiConnect(context);
						}
					} else if ((networkInfo != null && (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED))) && isWifiConnect && !exception) {
						isWifiConnect = false;
						ssidList.clear();
						timerHandler.removeCallbacksAndMessages(null);
						disconnectFromCamera();
						return;
					}
				}
			}
		}
	};

	/**
	 * Stops watching Wi-Fi, cancels the timeout and drops the grid adapter. Done before leaving
	 * for the single or download views.
	 */
	public void stopConnection() {
		try {
			unregisterReceiver(wifiReceiver);
			Log.d(TAG, "unregisterReceiver !!");
		}catch(IllegalArgumentException e) {
			Log.e(TAG, e.getClass() + " , " + e.getMessage());
		}
		timerHandler.removeCallbacksAndMessages(null);
		if(gvContentList!=null){
			gvContentList.setAdapter(null);
		}
		Log.d(TAG, "stopConnection!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}
	/**
	 * Stores the handler before asking ApiManager to block the camera, so blockModeDoneToOtherPage
	 * can signal it.
	 */
	public void stopConnectionForSetPage(Handler setPageHandler){
		allDisable();
		stopConnection();

		mSetPageHandler = setPageHandler;
		if (mApiManager != null) {
			mApiManager.blockCameraToOtherPage();
		}
	}
	/**
	 * Builds the share dialog from the current adapter's selection. The second argument is 0 for
	 * one item and 1 for several. An empty or null selection returns without a dialog.
	 */
	public void startShare(){
		SNSList dlg = null;

		if(currentPageMode==PAGE_MODE_CAMERA_G2F){
			ArrayList<HashMap<String, Object>> shareList = new ArrayList<HashMap<String, Object>>();
			shareList = cameraAdapter.getDownloadList();
			if( shareList != null && shareList.size() >0 ){
				if (shareList.size()==1) {
					dlg = new SNSList(WiFiSDActivity.this, 0, shareList.size(), false, null, shareList, "PAGE_MODE_CAMERA_G2F");
				}
				else{
					dlg = new SNSList(WiFiSDActivity.this, 1, shareList.size(), false, null, shareList, "PAGE_MODE_CAMERA_G2F");
				}
			}
			else{
				return;
			}
		}
		else if(currentPageMode==PAGE_MODE_CAMERA){
			ArrayList<HashMap<String, Object>> shareList = new ArrayList<HashMap<String, Object>>();
			shareList = cameraAdapter.getDownloadList();
			if( shareList != null && shareList.size() >0 ){
				if (shareList.size()==1) {
					dlg = new SNSList(WiFiSDActivity.this, 0, shareList.size(), false, null, shareList, "PAGE_MODE_CAMERA");
				}
				else{
					dlg = new SNSList(WiFiSDActivity.this, 1, shareList.size(), false, null, shareList, "PAGE_MODE_CAMERA");
				}
			}else{
				return;
			}

		}
		else if(currentPageMode==PAGE_MODE_WIFISD){
			ArrayList<HashMap<String, Object>> shareList = new ArrayList<HashMap<String, Object>>();
			shareList = wifiAdapter.getDownloadList();
			if( shareList != null && shareList.size() >0 ){
				if (shareList.size()==1) {
					dlg = new SNSList(WiFiSDActivity.this, 0, shareList.size(), false, null, shareList, "PAGE_MODE_WIFISD");
				}
				else{
					dlg = new SNSList(WiFiSDActivity.this, 1, shareList.size(), false, null, shareList, "PAGE_MODE_WIFISD");
				}
			}
			else{
				return;
			}
		}

		Window window = dlg.getWindow();
		window.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
		window.setWindowAnimations(R.anim.anim_rotate);
		dlg.show();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {	
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.e("mantis1908", "onDismiss");	
			}
		});
	}

	/**
	 * Toggles the selection button, which leaves select mode when it is on.
	 */
	public void snslistSelectItemEvent(){
		Log.e("mantisxxx", "snslistSelectItemEvent() ok!!!!!!!!!!!!!!!!!!!!!!");
		btnSelection.performClick();
	}

	public void unRegisterWIFI(){
		Log.v(TAG,"unRegisterWIFI()");
		try {
			unregisterReceiver(wifiReceiver);
		} catch (Exception e) {
		}  
	}

	/**
	 * Camera pages open DownloadActivity when the selection is null or non-empty; Wi-Fi SD pages
	 * always open it. Select mode is toggled at the end either way.
	 */
	public void startDownload(){
		stopConnection();

		if(currentPageMode==PAGE_MODE_CAMERA_G2F){
			ArrayList<HashMap<String, Object>> dlTemp = new ArrayList<HashMap<String, Object>>();
			dlTemp = cameraAdapter.getDownloadList();

			if(dlTemp == null || (dlTemp != null && dlTemp.size()>0)){
				Intent intent = new Intent(this, DownloadActivity.class);
				intent.putExtra("fromSNSList", false);
				intent.putExtra("Download_List", dlTemp);
				intent.putExtra("currentPageMode", "PAGE_MODE_CAMERA_G2F");

				getParent().startActivityForResult(intent, 1);
				cameraAdapter.resetSelectdList();
			}
			else{
				return;
			}
		}
		else if(currentPageMode==PAGE_MODE_CAMERA){
			ArrayList<HashMap<String, Object>> dlTemp = new ArrayList<HashMap<String, Object>>();
			dlTemp = cameraAdapter.getDownloadList();

			if(dlTemp == null || (dlTemp != null && dlTemp.size()>0)){
				Intent intent = new Intent(this, DownloadActivity.class);
				intent.putExtra("fromSNSList", false);
				intent.putExtra("Download_List", dlTemp);
				intent.putExtra("currentPageMode", "PAGE_MODE_CAMERA");

				getParent().startActivityForResult(intent, 1);
				cameraAdapter.resetSelectdList();
			}
			else{
				return;
			}
		}
		else if(currentPageMode==PAGE_MODE_WIFISD){
			ArrayList<HashMap<String, Object>> dlTemp = new ArrayList<HashMap<String, Object>>();
			dlTemp = wifiAdapter.getDownloadList();

			Intent intent = new Intent(this, DownloadActivity.class);
			intent.putExtra("fromSNSList", false);
			intent.putExtra("Download_List", dlTemp);
			intent.putExtra("currentPageMode", "PAGE_MODE_WIFISD");

			getParent().startActivityForResult(intent, 1);
			wifiAdapter.resetSelectdList();
		}
		btnSelection.performClick();

	}

	/**
	 * Opens the single view for itemClickIndex over the whole fileList, labelled with the G2F or
	 * camera mode.
	 */
	private void startSingleForCamera(){
		isStartSingle = false;
		Intent i = new Intent();
		i.setClass(WiFiSDActivity.this, SingleCameraSDActivity.class);
		i.putExtra("choose_index", itemClickIndex);
		i.putExtra("file_list", fileList);

		if(currentPageMode==PAGE_MODE_CAMERA_G2F){
			i.putExtra("currentPageMode", "PAGE_MODE_CAMERA_G2F");
			Log.i("hahaha", "#1 correct!!");
		}
		else{
			i.putExtra("currentPageMode", "PAGE_MODE_CAMERA");
		}

		getParent().startActivityForResult(i, 1);
	}

	/**
	 * Supplied from outside. It must be set before select mode or browse mode is used, since those
	 * paths call it without a null check.
	 */
	WiFiButtonControlListner mWiFiButtonControlListner;
	public void setWiFiButtonControlListner(WiFiButtonControlListner _mWiFiButtonControlListner) {
		this.mWiFiButtonControlListner = _mWiFiButtonControlListner;
	}
	public interface WiFiButtonControlListner {
		public void onBrowseDownloadButtonEnabled(boolean isEbanled,boolean isBrowseMode);
		public void onSelectCountButtonEnabled(boolean isEbanled);
		public void onButtonEnabled(boolean isEbanled);
	}

	@Override
	public void updateWifiState(int aWifiState) {
	}

	/**
	 * Returns true and starts the disconnect when the application is in none of the three
	 * connected states; otherwise it returns false.
	 */
	@Override
	public boolean checkWifiState() {
		boolean result = false;
		if(getApplicationContext().getWifiState() == ApplicationHelper.WIFISTATE_CONNECT_GH680 || getApplicationContext().getWifiState() == ApplicationHelper.WIFISTATE_CONNECT_G2F || getApplicationContext().getWifiState() == ApplicationHelper.WIFISTATE_CONNECT_WISISD){
		}
		else {
			result = true;
			disconnectFromCamera();
		}
		Log.d(TAG, "checkWifiState(), result = " + result);
		return result;
	}


	/**
	 * Only shows while waiting for the camera's answer. Yes on a camera page clears the Wi-Fi
	 * function and leaves. On other pages it unregisters the receiver and disconnects Wi-Fi.
	 */
	public void cancelWaiting(){
		Log.d(TAG, "cancelWaiting !!!");

		if(isStillWaiting){ 
			mMessageDialog = new MessageDialog(this);
			mMessageDialog.setTwoButton();
			mMessageDialog.setTwoButtonText(getString(R.string.btn_text_yes), getString(R.string.btn_text_no));
			mMessageDialog.setMessageText(getString(R.string.msg_cancel_waiting_camera_allow));
			mMessageDialog.setOnLeftButtonClickListener(new MessageDialog.MessageDialogListner() {	
				@Override
				public void onButtonClick(boolean click) {
					if (click) {
						isStillWaiting = false;
						timerHandler.removeCallbacksAndMessages(null);
						if(currentPageMode==PAGE_MODE_CAMERA){
							getApplicationContext().setWiFi_Function(null);
							Intent i = new Intent(WiFiSDActivity.this, EntranceActivity.class);
							i.putExtra("isWifiConnect", false);
							startActivity(i);
							finish();
						}
						else{
							unregisterWifiReceiver();
							wm.disconnect();
							Log.e("checkDisconnect", "at wifiSDactivity, cancelWaiting()");
						}
					}
				}
			});
			mMessageDialog.setOnRightButtonClickListener(new MessageDialog.MessageDialogListner() {
				@Override
				public void onButtonClick(boolean click) {
				}
			});
			mMessageDialog.show();
		}
	}

	/**
	 * Mirrors the back key. In browse mode, an open result dialog is dismissed first; otherwise
	 * the download cancel is offered. Elsewhere the page's back button is clicked, or the screen
	 * leaves when that button was never bound.
	 */
	public void backstep() {
		Log.i(TAG, "backstep() , isPageBrowseMode = " + isPageBrowseMode);


		if (isPageBrowseMode) {
			if (mMessageDialog2 != null && mMessageDialog2.isShowing()) {
				mMessageDialog2.dismiss();
			} else {
				btn_browsemode_cancel.performClick();
			}
		} else {
			if (btnBack != null) {
				btnBack.performClick();
			} else {
				isStillWaiting = false;
				timerHandler.removeCallbacksAndMessages(null);
				Intent i1 = new Intent(WiFiSDActivity.this, EntranceActivity.class);
				startActivity(i1);
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backstep();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With the screen on, registers the screen observer again. A single-view return with the
	 * connection lost stops here. Without the GPS-notify state, it re-registers the receiver and
	 * reruns the check with isOnCreateInitial true. With it, the camera is blocked once.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(!checkScreenState()){//for screen observer
			getApplicationContext().registerScreenObserver(this);
			if(resultCode == FROM_SINGLECAMERA && checkWifiState()){
				return ;
			}else if(!checkIsGPSNotify()){
				isGPSNotify = false;
				isOnCreateInitial = true;
				IntentFilter filter = new IntentFilter();
				filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				super.registerReceiver(wifiReceiver, filter);
				initChechWifi();
			}
			else {
				if(!isGPSNotify){
					isGPSNotify = true;
					if(gvContentList!=null)
						gvContentList.setAdapter(null);
					if(mApiManager!=null)
						mApiManager.blockCameraForFromGpsNotify();
				}
			}
		}


	}

	/**
	 * Mirrors MainActivity's GPS-notify flag and logs it.
	 */
	private boolean checkIsGPSNotify() {
		boolean result = false;
		if(MainActivity.getIsFromGPSNotify()){
			result = true;
		}
		Log.e(TAG, "checkIsGPSNotify : "+ result);
		return result;
	}

	private void initSharePreference(){
		Log.i(TAG, "initSharePreference()");

		SharedPreferences mSPreferences = getSharedPreferences("Camera_Setting",MODE_PRIVATE);
		SharedPreferences.Editor mSPEditor = mSPreferences.edit();
		mSPEditor.remove("Delay_time");
		mSPEditor.remove("Flash_mode");
		mSPEditor.commit();
	}

	private void dissmissCancelConnectDialog(){
		if(mMessageDialog != null && mMessageDialog.isShowing()){
			mMessageDialog.dismiss();
		}
	}

	/**
	 * Stores the value 2 under "currentmode".
	 */
	private void setSPCurrentMode(){
		spetCurrentMode.putInt("currentmode", 2);
		spetCurrentMode.commit();
	}

	private void clearSPCurrentMode(){
		spetCurrentMode.clear();
		spetCurrentMode.commit();
	}

	@Override
	public void updateScreenState(int aScreenState) {
		// Screen off asks ApiManager to end power-off handling when it exists.
		if(aScreenState == ApplicationHelper.SCREENSTATE_OFF && mApiManager != null){//check screen on or off
			mApiManager.endPowerOff();
		}
	}

	/**
	 * Returns true and leaves at once when the screen is off. Callers skip their setup in that
	 * case.
	 */
	@Override
	public boolean checkScreenState() {
		boolean result = false;	
		if(getApplicationContext().getScreenState() == ApplicationHelper.SCREENSTATE_OFF){
			result = true;
			toMain();
		}
		return result;
	}

	/**
	 * Unregisters, ignoring the IllegalArgumentException thrown when the receiver is not
	 * registered.
	 */
	private void unregisterWifiReceiver(){
		try {
			unregisterReceiver(wifiReceiver);
		} catch (IllegalArgumentException e) {
			//do nothing
		}
	}

	/**
	 * Common exit: clears the stored mode, stops watching Wi-Fi and the timeout, then returns to
	 * EntranceActivity.
	 */
	private void toMain(){
		clearSPCurrentMode();
		unregisterWifiReceiver();

		isStillWaiting = false;
		timerHandler.removeCallbacksAndMessages(null);
		Intent i = new Intent(WiFiSDActivity.this, EntranceActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Drops the receiver before disconnecting, so the disconnect broadcast does not start
	 * disconnectFromCamera.
	 */
	private void disconnectG2FWIfi(){
		unregisterWifiReceiver();
		WifiManager wi = (WifiManager)getSystemService(WIFI_SERVICE);
		wi.disconnect();
	}

	private void setGridPosition(int position){
		gvContentList.smoothScrollToPosition(position);
	}

	/**
	 * Locks the page and asks ApiManager to end the session and return to the main page.
	 */
	private void disconnectFromCamera(){
		allDisable();
		if(mApiManager != null){
			mApiManager.endBackToMainPage();
		}
	}

}
