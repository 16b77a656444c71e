/*
 * Gets a phone onto an internet connection and then hands one or more image Uris to a chosen share
 * app. onCreate either offers a choice between Wi-Fi and mobile data or goes straight to Wi-Fi.
 * The Wi-Fi path enables the radio, scans, lists outside access points and waits for a connection
 * broadcast. The mobile path turns Wi-Fi off and waits for a connectivity broadcast. Every path
 * that succeeds goes through checkEndAPI, which closes camera sessions on a worker thread and
 * posts a code to handler. The CHECK_CANERA_JUST_SHARE code leads to Start, init and one
 * process*Intent method, which launches the matching activity and finishes.
 */
package com.brarovex.dcasst2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CheckWiFiProcess;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.MessageDialog;
import com.brarovex.dcasst2.g2f.PTPIPFunction;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each page is drawn by replacing the whole content view in pageSwitch, so the view fields below
 * only point at views of the page shown last; lvWifiList is reused by both list pages.
 */
public class SNSShare extends Activity{
	
	/* Intent Extra Data*/
	private ArrayList<Uri> patharray = new ArrayList<Uri>();
	/**
	 * Compared in init against localized string resources to pick the target app; stays null when
	 * the starting intent carries no extras.
	 */
	private String SNSType = null;
	/**
	 * 0 selects single-image ACTION_SEND and 1 selects ACTION_SEND_MULTIPLE; init does nothing for
	 * any other value.
	 */
	private int SingleOrMulti = 0;
	
	/*layout*/
    final int PAGE_WIFI_MESSAGE    = 200;
    /**
     * Page ids passed to pageSwitch and stored in currentpage; each id maps to one layout setup
     * there.
     */
    final int PAGE_WIFI_SCANING    = 201;
    final int PAGE_MODE_WIFI_LIST  = 202;
    final int PAGE_WIFI_CONNECTING = 203;
    final int PAGE_WIFI_PASSWARD   = 204;
    final int PAGE_WIFI_NO_3G        = 205;
    final int PAGE_CHOOSE_WIFI_OR_3G = 206;
    
    /**
     * Looked up again after every setContentView, because views from the previous page are gone
     * once the layout is replaced.
     */
    TextView tvWiFiMessage, tvWiFiMessageSSID, tvWiFiNoThreeG,tvWifiListTitle;
    ListView lvWifiList;
    /**
     * SSID the user tapped, kept so the password page can show it if connectToWiFi returns false.
     */
    private String ssid;
    TextView textWantToConnectSSID;
	TextView textDefaultPassword;
	Button btnWifiSetting, btnShowDLPics;
	Button btnRefreshWifiList;
	
	 /* Main page button*/
    Button btnMainCamera;
    Button btnMainWifi;
    Button btnMainLocal;
    Button btnMainMap;
    Button btnMainSetting;
    
    /* handler */
    final int CHECK_CAMERA_TO_3G = 301;
    /**
     * Codes posted by checkEndAPI once camera sessions are closed; handler turns each one into the
     * next step.
     */
    final int CHECK_CAMERA_TO_WIFI = 302;
    final int CHECK_CANERA_JUST_SHARE = 303;
    
    /* handler key */
    static final int REGISTER_3G_CONNECT = 102;
    /**
     * These share one handler with the 30x codes, so all handler codes must stay distinct.
     */
    static final int PROCESS_3G = 103;
    private static final int FROM_3G_SETTING = 401;
    /* variable instance */
    int currentpage;
    private CheckWiFiProcess mCheckWiFiProcess;
    private WifiManager mWifiManager;
    private ConnectivityManager cm;
    
    private String TAG = "SNSShare";
    /**
     * Literal action strings equal to the platform's Wi-Fi state, network state and connectivity
     * change actions; each receiver checks against these same constants.
     */
    private static final String ACTION_WIFI_STATE_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED";
	private static final String ACTION_WIFI_STATE_CHANGE = "android.net.wifi.STATE_CHANGE";
	private static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Lets connect3GReceiver start checkEndAPI once per registration even if several connectivity
	 * broadcasts arrive; registerReceiver_3GConnect resets it to false.
	 */
	private boolean is3GAlreadyReceivedOpen = false;
    /**
     * Rows for the access point list, each with "ssid" and "bssid" keys; ScanComplete swaps in a
     * new list, so the adapter has to be built after the scan.
     */
    private ArrayList<HashMap<String,Object>> externalSsidList = new ArrayList<HashMap<String,Object>>();
    /**
     * Holds two rows under the "select" key, Wi-Fi at index 0 and mobile data at index 1; the
     * click switch in the choice page depends on this order.
     */
    private ArrayList<HashMap<String, Object>> wifiOr3GList = new ArrayList<HashMap<String,Object>>();
	
	/**
	 * Set just before the system settings screen opens, then read and cleared once in onResume.
	 */
	private boolean isFrom_3G_setting = false;
	
	// Shared Preference
	SharedPreferences spShareMode;
	/**
	 * Used only by Start to write the isFromShareIntent flag.
	 */
	SharedPreferences.Editor spetShareModeEditor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on for the whole multi-step connect and share flow.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Loads the managers, extras and choice rows that every later step uses, so it must run
		// before any page is shown.
		processInitial();
		Log.e(TAG, "onCreate()");
		
		/* check if 3G is available */
		if (check3GisAvailable()) {
			// A device that reports an available mobile network gets the choice page; every other
			// device goes straight to the Wi-Fi path.
			pageSwitch(PAGE_CHOOSE_WIFI_OR_3G);
		}
		else{
			useWifiToShare();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Only a return from the screen opened by intentToSetting3G is handled; if mobile data is
		// now up, it repeats what process3GConnect does, otherwise the choice page stays.
		if (isFrom_3G_setting) {
			isFrom_3G_setting = false;
			if (check3GisEnable()) {
				pageSwitch(PAGE_WIFI_CONNECTING);
				handler.sendEmptyMessageDelayed(REGISTER_3G_CONNECT, 1000);
			}
		}
	}
	
	private void processInitial() {
		mCheckWiFiProcess = new CheckWiFiProcess(SNSShare.this);
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
    	cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	// Without extras, patharray stays empty, SNSType stays null and SingleOrMulti stays 0.
    	Bundle buns = getIntent().getExtras();
        if (buns != null) {
        	// Bundle.getParcelableArrayList returns null when the key is missing, which replaces
        	// the empty initial list.
        	patharray = buns.getParcelableArrayList("patharray");
        	SNSType = buns.getString("SNSType");
        	SingleOrMulti = buns.getInt("SingleOrMulti");
        }
    	
        initWifiOr3GList();
	}
	
	private void initWifiOr3GList() {
		// Cleared first so that calling this again does not duplicate the two rows.
		wifiOr3GList.clear();
		
		HashMap<String, Object> hMap1 = new HashMap<String, Object>();
		hMap1.put("select", getResources().getString(R.string.msg_select_list_wifi));
		wifiOr3GList.add(hMap1);
		
		HashMap<String, Object> hMap2 = new HashMap<String, Object>();
		hMap2.put("select", getResources().getString(R.string.msg_select_list_3g));
		wifiOr3GList.add(hMap2);
	}
	
	/**
	 * Reports whether a mobile network exists and is available, not whether it is connected; on a
	 * device with no mobile network info, the null dereference is caught and the result is false.
	 */
	private boolean check3GisAvailable() {
    	boolean result = false;
    	
    	try {
    		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);    		
    		NetworkInfo mobile_info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    		result = mobile_info.isAvailable();
    		Log.e(TAG, "check3GisAvailable(), result = " + result);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: check3GisAvailable() " + e.getClass() + " ," + e.getMessage());
			result = false;
		}
    	
    	return result;
    }
	
	/**
	 * Entry of the mobile path once Wi-Fi is handled: with data up, it shows the connecting page
	 * and registers the connectivity receiver 1000 later through REGISTER_3G_CONNECT; otherwise it
	 * asks the user to enable data.
	 */
	private void process3GConnect() {
		Log.e(TAG, "process3GConnect()");
		
		try {
			if (check3GisEnable()) {
				pageSwitch(PAGE_WIFI_CONNECTING);
				handler.sendEmptyMessageDelayed(REGISTER_3G_CONNECT, 1000);
			}
			else{
				showGoToSettingDialog();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: process3GConnect() " + e.getClass() + " ," + e.getMessage());
		}
	}
	
	/**
	 * Stricter than check3GisAvailable: for example, a mobile network that is available but
	 * disconnected returns true there and false here.
	 */
	private boolean check3GisEnable() {
		boolean result = false;
		
		try {
    		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);    		
    		NetworkInfo mobile_info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    		if (mobile_info.isAvailable() && mobile_info.isConnectedOrConnecting()) {
				result = true;
			}
    		
    		Log.e(TAG, "check3GisEnable(), result = " + result);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: check3GisEnable() " + e.getClass() + " ," + e.getMessage());
			result = false;
		}
    	
    	return result;
	}
	
	/**
	 * Builds one filter holding every given action; failures are logged and swallowed, so callers
	 * cannot tell whether registration took place.
	 */
	private void processRegisterReceiver(String[] str, BroadcastReceiver bReceiver) {
		try {
			// register
    		final IntentFilter filters = new IntentFilter();
    		for (String ss : str) {
    			filters.addAction(ss);
			}
    		
	    	registerReceiver(bReceiver, filters);
	    	
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: processRegisterReceiver() " + e.getClass() + " ," + e.getMessage());
		}
	}
	
	/**
	 * Swallowing the exception lets onDestroy unregister all three receivers whether or not each
	 * one was ever registered.
	 */
	private void processUnRegisterReceiver(BroadcastReceiver bReceiver) {
		try {
			unregisterReceiver(bReceiver);
		} catch (Exception e) {
			// ignored: the receiver may not be registered
		}
	}
	
	private void registerReceiver_WifiEnable() {
		Log.e(TAG, "registerReceiver_WifiEnable");
		processRegisterReceiver(new String[]{ACTION_WIFI_STATE_CHANGED, ACTION_WIFI_STATE_CHANGE}, wifiReceiverforWifiEnable);
	}
	
	private void registerReceiver_WifiConnect() {
		Log.e(TAG, "registerReceiver_WifiConnect");
		processRegisterReceiver(new String[]{ACTION_WIFI_STATE_CHANGED, ACTION_WIFI_STATE_CHANGE}, wifiReceiver);
	}
	
	private void registerReceiver_3GConnect() {
		Log.e(TAG, "registerReceiver_3GConnect");
		// Cleared before registering so the new registration can trigger one checkEndAPI call.
		is3GAlreadyReceivedOpen = false;
		processRegisterReceiver(new String[]{ACTION_CONNECTIVITY_CHANGE},connect3GReceiver);
	}
	
	private void unRegisterReceiver_WifiEnable(){
		Log.e(TAG, "unRegisterReceiver_WifiEnable");
		processUnRegisterReceiver(wifiReceiverforWifiEnable);
	}
	
	private void unRegisterReceiver_WifiConnect(){
		Log.e(TAG, "unRegisterReceiver_WifiConnect");
		processUnRegisterReceiver(wifiReceiver);
	} 
	
	private void unRegisterReceiver_3GConnect(){
		Log.e(TAG, "unRegisterReceiver_3GConnect");
		processUnRegisterReceiver(connect3GReceiver);
	} 
    
	/**
	 * The platform result is returned but callers ignore it; the actual state change is picked up
	 * by wifiReceiverforWifiEnable.
	 */
	private boolean setWifiEnable(boolean enable) {
    	Log.e(TAG, "setWifiEnable("+ enable +")");
    	return mWifiManager.setWifiEnabled(enable);
    }
	
	private void useWifiToShare(){
		// The enable receiver is registered before setWifiEnable(true) so the broadcast from that
		// request reaches it; once Wi-Fi is on, both branches continue in
		// processWhenWifiAleadyEnable.
		Log.e(TAG, "useWifiToShare()");
		//check wifi enabled
		if (mCheckWiFiProcess.CheckWiFiEnabled()) {
			//check wifi connect to outside AP
			processWhenWifiAleadyEnable();
		} else {
			//register wifi enable receiver
			registerReceiver_WifiEnable();
			//show wifi message
			pageSwitch(PAGE_WIFI_MESSAGE);
			//set wifi enable
			setWifiEnable(true);
		}
	}
	
	private void use3GToShare(){
		// Mobile path: Wi-Fi linked to the camera needs user consent first, Wi-Fi on but not
		// linked is turned off, and Wi-Fi off goes straight to process3GConnect.
		Log.e(TAG, "use3GToShare()");
		
		// check if another wifi is enable
		if (mCheckWiFiProcess.CheckWiFiEnabled()) {
			//check if wifi connect to camera
			Log.e(TAG, "use3GToShare(), wifi is enabled");
			// Asks the application object whether the current Wi-Fi link is the camera.
			if (getApplicationContext().checkConnectedToCamera()) {
				Log.e(TAG, "use3GToShare(), wifi is connected to camera");
				showLeaveCameraDialog();
			}
			else {
				Log.e(TAG, "use3GToShare(), wifi is not connected to camera");
				processDisableWifiAndDo3G();
			}
		}
		else {
			Log.e(TAG, "use3GToShare(), wifi is not enabled");
			//auto process to using 3G
			handler.sendEmptyMessage(PROCESS_3G);
		}
	}
	
	/**
	 * Two-button dialog: the left button ends the camera sessions and then turns Wi-Fi off through
	 * CHECK_CAMERA_TO_3G, and the right button does nothing more.
	 */
	private void showLeaveCameraDialog() {
		Log.e(TAG, "showLeaveCameraDialog()");
		
		try {
			MessageDialog mMessageDialog = new MessageDialog(SNSShare.this);
			mMessageDialog.setTwoButton();
			mMessageDialog.setTwoButtonText(getString(R.string.btn_text_yes), getString(R.string.btn_text_cancel));
			mMessageDialog.setMessageText(getString(R.string.msg_leave_camera_for_3g));
			mMessageDialog.setButtonText(getString(R.string.btn_text_confirm));
			mMessageDialog.setOnLeftButtonClickListener(new MessageDialog.MessageDialogListner() {
				
				@Override
				public void onButtonClick(boolean click) {
					if (click == true) {
						checkEndAPI(CHECK_CAMERA_TO_3G);
					}
				}
			});
			mMessageDialog.setOnRightButtonClickListener(new MessageDialog.MessageDialogListner() {
				
				@Override
				public void onButtonClick(boolean click) {
					
				}
			});
			mMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The list was disabled when the row was tapped; dismissing the dialog for any
					// reason makes it usable again.
					enableWifior3GList(true);
				}
			});
			mMessageDialog.show();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: showLeaveCameraDialog() " + e.getClass() + " ," + e.getMessage());
		}
	}
	
	/**
	 * process3GConnect runs 1200 after the disable request, so its check sees the network state at
	 * that later time.
	 */
	private void processDisableWifiAndDo3G() {
		setWifiEnable(false);
		handler.sendEmptyMessageDelayed(PROCESS_3G, 1200);
	}
	
	/**
	 * One-button dialog; confirming opens system settings, and any dismissal re-enables the choice
	 * list.
	 */
	private void showGoToSettingDialog() {
		Log.e(TAG, "showGoToSettingDialog()");
		
		try {
			MessageDialog mMessageDialog = new MessageDialog(SNSShare.this);
			mMessageDialog.setMessageText(getString(R.string.msg_go_to_setting_turnon_3g));
			mMessageDialog.setButtonText(getString(R.string.btn_text_confirm));
			mMessageDialog.setOnButtonClickListener(new MessageDialog.MessageDialogListner() {
				
				@Override
				public void onButtonClick(boolean click) {
					if (click == true) {
						intentToSetting3G();
					}
				}
			});
			mMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					enableWifior3GList(true);
				}
			});
			mMessageDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: showGoToSettingDialog() " + e.getClass() + " ," + e.getMessage());
		}
	}
	
	private void intentToSetting3G() {
		Log.e(TAG, "intentToSetting3G()");
		
		try {
			// Opens the general settings screen, not a mobile data page; the flag set next makes
			// onResume recheck mobile data on return.
			Intent intent_3g_setting = new Intent(android.provider.Settings.ACTION_SETTINGS);
			startActivity(intent_3g_setting);
			
			isFrom_3G_setting = true;
			// Redraws the choice page so the user can pick again if data is still off after
			// returning.
			pageSwitch(PAGE_CHOOSE_WIFI_OR_3G);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: intentToSetting3G() " + e.getClass() + " ," + e.getMessage());
		}
	}
	
	private void enableWifior3GList(boolean enable) {
		Log.e(TAG, "enableWifior3GList(" + enable + ")");
		
		try {
			// The list exists only after a list page has been drawn, so calls before that are
			// ignored.
			if (lvWifiList != null) {
				lvWifiList.setEnabled(enable);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: enableWifior3GList(" + enable + ") " + e.getClass() + " ," + e.getMessage());
		}
	}
	
	private void processWhenWifiAleadyEnable() {
		// If the phone is already on an outside AP, it ends the camera sessions and shares;
		// otherwise it scans for outside APs and shows them.
		Log.e(TAG, "processWhenWifiAleadyEnable() 2-1");
		//check wifi connected to outside AP
		if(checkWifiConnectToOutsideAP()) {
			Log.e(TAG, "processWhenWifiAleadyEnable() 2-2, has connected to outside AP");
			checkEndAPI(CHECK_CANERA_JUST_SHARE);
		}
		else {
			Log.e(TAG, "processWhenWifiAleadyEnable() 2-2, not connected to outside AP");
			externalSsidList.clear();
			//show wifi scanning
			pageSwitch(PAGE_WIFI_SCANING);
			//scan outside AP
			mCheckWiFiProcess.setOnScanCompleteListener(onScanCompleteListener);
			mCheckWiFiProcess.startScan();
		}
	}
	
	/**
	 * @function:	checkWifiConnectToOutsideAP
	 * @description: check Wifi connect to outside AP
	 * @return
	 * 		true if wifi connect to outside AP
	 * 		false if otherwise
	 */
	private boolean checkWifiConnectToOutsideAP()	{
		// SSID tests ignore case; the third exclusion applies only above 18 characters, so a
		// 12-character SSID holding that prefix still counts as outside. Wi-Fi must also be
		// enabled and its NetworkInfo connected.
		WifiInfo wi = mWifiManager.getConnectionInfo();
		if (wi.getSSID() != null
			&& !wi.getSSID().toLowerCase().contains("wlansd_")
			&& !wi.getSSID().toLowerCase().contains("flashair")				
			&& !(wi.getSSID().toLowerCase().contains("benq_") && wi.getSSID().length() > 18)
			&& mWifiManager.isWifiEnabled()			
			&& cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
			return true;
		else
			return false;
		
	}
	
	private void pageSwitch(int page)	{
		// Every case sets currentpage and calls setContentView; an unknown page id does nothing at
		// all.
		switch(page)
		{
		case PAGE_WIFI_MESSAGE:
			Log.e(TAG, "pageSwitch(): PAGE_WIFI_MESSAGE");
			
			currentpage = PAGE_WIFI_MESSAGE;
			setContentView(R.layout.activity_wifi_message);
			tvWiFiMessage = (TextView) findViewById(R.id.tv_wifi_message);
			tvWiFiMessage.setText(R.string.msg_wifi_opening);
			tvWiFiMessageSSID = (TextView) findViewById(R.id.tv_wifi_message_ssid);
			// The SSID line is hidden on every message page.
			tvWiFiMessageSSID.setVisibility(View.GONE);
			break;
		case PAGE_WIFI_SCANING:
			Log.e(TAG, "pageSwitch(): PAGE_WIFI_SCANING");
			
			currentpage = PAGE_WIFI_SCANING;
			setContentView(R.layout.activity_wifi_message);
			tvWiFiMessage = (TextView) findViewById(R.id.tv_wifi_message);
			tvWiFiMessage.setText(R.string.msg_wifi_scaning);
			tvWiFiMessageSSID = (TextView) findViewById(R.id.tv_wifi_message_ssid);
			tvWiFiMessageSSID.setVisibility(View.GONE);
			break;
		case PAGE_MODE_WIFI_LIST:
			Log.e(TAG, "pageSwitch(): PAGE_MODE_WIFI_LIST");
			
			setContentView(R.layout.activity_wifi_selection_list);
			currentpage = PAGE_MODE_WIFI_LIST;
			tvWifiListTitle = (TextView) findViewById(R.id.tv_title_message);
			tvWifiListTitle.setText(R.string.msg_select_internet);
			lvWifiList = (ListView) findViewById(R.id.lv_wifi_list);
			// Binds the "ssid" key of each row; externalSsidList must be the list from the latest
			// scan when this runs.
			lvWifiList.setAdapter(new SimpleAdapter(SNSShare.this, externalSsidList, R.layout.cell_wifi_list, new String[]{"ssid"}, new int[]{R.id.tv_list_title})); 		 
	        lvWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        	{
	            	@Override
	            	public void onItemClick(AdapterView<?> arg0, View v, int index, long id){
	            			
	            		// Blocks a second tap while a connection is attempted; the list stays
	            		// disabled until another page replaces it.
	            		enableWifior3GList(false);
	            		
	            		// Each row must hold both "ssid" and "bssid" entries, or toString throws.
	            		String ssid 	= externalSsidList.get(index).get("ssid").toString();
	            		String bssid 	= externalSsidList.get(index).get("bssid").toString();
	                	//show connecting page
	            		boolean bConnectSuccess = connectToWiFi(ssid, bssid); 
	            			
	            		// A false result swaps to the password page; a true result leaves the
	            		// connecting page up, and success is reported by wifiReceiver, registered
	            		// in ScanComplete.
	            		if(!bConnectSuccess)
	            			pageSwitch(PAGE_WIFI_PASSWARD);			
	            	}
	        	}
	        ); 
	        
	        btnRefreshWifiList = (Button) findViewById(R.id.btn_refresh_wifi_list);
	        btnRefreshWifiList.setVisibility(View.VISIBLE);
	        btnRefreshWifiList.setClickable(true);
	        btnRefreshWifiList.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stops a second tap from starting another scan before this page is replaced.
					btnRefreshWifiList.setClickable(false);
					externalSsidList.clear();
					pageSwitch(PAGE_WIFI_SCANING);
					// Re-armed because ScanComplete clears the listener after each scan.
					mCheckWiFiProcess.setOnScanCompleteListener(onScanCompleteListener);
					mCheckWiFiProcess.startScan();
				}
			});
	        break;
		case PAGE_WIFI_CONNECTING:
			Log.e(TAG, "pageSwitch(): PAGE_WIFI_CONNECTING");
			
			setContentView(R.layout.activity_wifi_message);
			currentpage = PAGE_WIFI_CONNECTING;
			tvWiFiMessage = (TextView) findViewById(R.id.tv_wifi_message);
			tvWiFiMessage.setText(R.string.msg_trans_to_ex_network);
			tvWiFiMessageSSID = (TextView) findViewById(R.id.tv_wifi_message_ssid);
			tvWiFiMessageSSID.setVisibility(View.GONE);	
			break;
		
		case PAGE_WIFI_PASSWARD:
			Log.e(TAG, "pageSwitch(): PAGE_WIFI_PASSWARD");
			
			setContentView(R.layout.activity_wifi_passward);
			currentpage = PAGE_WIFI_PASSWARD;
			textWantToConnectSSID = (TextView) findViewById(R.id.text_ssid);
			// Shows the SSID stored by connectToWiFi.
			textWantToConnectSSID.setText("SSID:"+this.ssid);
			textDefaultPassword = (TextView) findViewById(R.id.text_default_password);
			textDefaultPassword.setVisibility(View.INVISIBLE);
			btnWifiSetting = (Button) findViewById(R.id.btn_goto_wifisetting);
			btnWifiSetting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
					// onActivityResult ignores the request code and result and shows the
					// connecting page, while wifiReceiver stays registered to notice the
					// connection.
					startActivityForResult(intent,1);		
				}
			});
			break;
		case PAGE_WIFI_NO_3G: 
			Log.e(TAG, "pageSwitch(): PAGE_WIFI_NO_3G");
			setContentView(R.layout.activity_wifi_no_three_g);
			
			currentpage = PAGE_WIFI_NO_3G;
			String sTextNo3G_1 = getString(R.string.msg_no_available_internet_service);
			String sTextNo3G_2 = getString(R.string.msg_you_may_share_later);
			// Folder where images are saved, shown so the user knows where to find them for
			// sharing later.
			String savePath = getSavePath();
			
			tvWiFiNoThreeG = (TextView) findViewById(R.id.tv_no_three_g);	
			// Joins the two message parts with the folder path between them.
			tvWiFiNoThreeG.setText(sTextNo3G_1 + savePath + sTextNo3G_2);
			btnShowDLPics = (Button) findViewById(R.id.btn_goto_show_download_pics);
			
			
			btnMainCamera = (Button) findViewById(R.id.ib_camera);
	    	btnMainWifi = (Button) findViewById(R.id.ib_WiFiSD);
	    	btnMainLocal = (Button) findViewById(R.id.ib_LocalSD);
	    	btnMainMap = (Button) findViewById(R.id.ib_GPSRecord);
	    	btnMainSetting = (Button) findViewById(R.id.ib_settings);
			
			// All six buttons share one listener that records a destination and finishes this
			// activity.
			btnShowDLPics.setOnClickListener(onMainButtonClickListener);
			btnMainCamera.setOnClickListener(onMainButtonClickListener);
			btnMainWifi.setOnClickListener(onMainButtonClickListener);
			btnMainLocal.setOnClickListener(onMainButtonClickListener);
			btnMainMap.setOnClickListener(onMainButtonClickListener);
			btnMainSetting.setOnClickListener(onMainButtonClickListener);
			break;
			
		case PAGE_CHOOSE_WIFI_OR_3G:
			Log.e(TAG, "pageSwitch(): PAGE_CHOOSE_WIFI_OR_3G");
			
			setContentView(R.layout.activity_wifi_selection_list);
			currentpage = PAGE_CHOOSE_WIFI_OR_3G;
			tvWifiListTitle = (TextView) findViewById(R.id.tv_title_message);
			tvWifiListTitle.setText(R.string.msg_select_wifi_or_3g);
			lvWifiList = (ListView) findViewById(R.id.lv_wifi_list);
			// Binds the "select" key of the two fixed rows.
			lvWifiList.setAdapter(new SimpleAdapter(SNSShare.this, wifiOr3GList, R.layout.cell_wifi_list, new String[]{"select"}, new int[]{R.id.tv_list_title})); 		 
			
			lvWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View v,
						int index, long id) {
					enableWifior3GList(false);
					
					// Row 0 is Wi-Fi and row 1 is mobile data, matching the order built in
					// initWifiOr3GList.
					switch (index) {
					case 0:
						useWifiToShare();
						break;
					case 1:
						use3GToShare();
						break;
					default:
						break;
					}
				}
			});
			
			btnRefreshWifiList = (Button) findViewById(R.id.btn_refresh_wifi_list);
			// The choice page reuses the access point list layout, so its refresh button is hidden
			// here.
			btnRefreshWifiList.setVisibility(View.GONE);
			break;
		}
	}
	
	//try to connect to external Wifi 
	private boolean connectToWiFi(String ssid, String bssid){
		// The SSID is stored for the password page and the connecting page is shown before the
		// attempt; the return value is CheckWiFiProcess's own result.
		this.ssid = ssid;
		pageSwitch(PAGE_WIFI_CONNECTING);
		return mCheckWiFiProcess.findDesiredExternalWifiAPAndConnect(ssid, bssid);
	}
	
	/**
	 * Unlike checkWifiConnectToOutsideAP, this requires a nonzero IP address, so a link still
	 * waiting for its address counts as not outside; synchronized because broadcasts may run it
	 * repeatedly.
	 */
	private synchronized boolean analysisWifiConnectInfo(Context context) {
		boolean isConnectOutside = false;
		
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		
		String ssid = wi.getSSID();
        // WifiInfo reports 0 when no IPv4 address is assigned yet.
        int ipAddress = wi.getIpAddress();
        //outside AP: has an IP and the SSID is not a camera or Wi-Fi SD card AP
        if (ipAddress != 0
        		&& ssid != null
        		&& !(ssid.toLowerCase().contains("benq_g2f_") && ssid.length() > 18)
        		&& !(ssid.toLowerCase().contains("benq_") && ssid.length() > 18)
        		&& !ssid.toLowerCase().contains("wlansd")
        		&& !ssid.toLowerCase().contains("flashair"))
        {
        	isConnectOutside = true;
        }
        
		return isConnectOutside;
	}
	
	private String getSavePath(){	
		// An empty stored folder is reset to "DCIM" and used as "DCIM/"; a stored "Pictures"
		// becomes "Pictures/", so the result always ends with a slash before
		// CommonData.IMAGE_DOWNLOAD_PATH is prefixed.
		String Save_Path = "";
		SharedPreferences SettingData = getSharedPreferences("Setting_Record", 0);
		SharedPreferences.Editor SettingDataEditor = SettingData.edit();
		String localFolder = SettingData.getString("Local_Save_Path", "");
		if (localFolder == null || localFolder.equals("")) {
			SettingDataEditor.putString("Local_Save_Path", "DCIM");
			SettingDataEditor.commit();
			localFolder = "DCIM/";
		}
		else {
			if (!localFolder.endsWith("/")) 
				localFolder = localFolder + "/";
		}
		Save_Path = CommonData.IMAGE_DOWNLOAD_PATH + localFolder; 
		return Save_Path;
	}
		
	//When Wifi state change to enable and scan complete, switch to PAGE_MODE_WIFI_LIST
    private CheckWiFiProcess.OnScanCompleteListener onScanCompleteListener = new CheckWiFiProcess.OnScanCompleteListener() {
		// Clears itself first so that one scan is handled once; a refresh or a new Wi-Fi check has
		// to set it again.
		@Override
		public void ScanComplete() {
			Log.e(TAG, "ScanComplete()");
			
			if (mCheckWiFiProcess != null) {
				mCheckWiFiProcess.setOnScanCompleteListener(null);
			}
			// Replaces the field with CheckWiFiProcess's list, which the list page adapter then
			// binds.
			externalSsidList = mCheckWiFiProcess.getExternalList();
			if(externalSsidList.size() <= 0)
			{
				Log.e(TAG, "ScanComplete(), no available wifi AP, check 3G...");
				// check if 3G is connected
                NetworkInfo mobileInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(0);
                // Network type 0 is ConnectivityManager.TYPE_MOBILE; a missing NetworkInfo is
                // treated as UNKNOWN and leads to the no-internet page.
                NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();
                if (mobile.equals(NetworkInfo.State.CONNECTED) || mobile.equals(NetworkInfo.State.CONNECTING) ) {
                	Log.e(TAG, "ScanComplete(), no available wifi AP, 3G connected");
                	//no wifi, but 3G is enable
                	checkEndAPI(CHECK_CANERA_JUST_SHARE);
                }
                else {
                	Log.e(TAG, "ScanComplete(), no available wifi AP, no 3G connect");
                	//no wifi, 3G is not enable
    				pageSwitch(PAGE_WIFI_NO_3G);
                }
				
			}
			else		{
				Log.e(TAG, "ScanComplete() ,more than one wifi AP");
				
				// The connect receiver is registered before the list appears, so a connection made
				// after a tap is caught.
				registerReceiver_WifiConnect();
				pageSwitch(PAGE_MODE_WIFI_LIST);
			}
		}
	};
		
	//receiver when connect wifi succeed
	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		
		// Waits for an outside AP connection after a list tap and then starts the share exactly
		// once.
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
	
	        if (intentAction.equals(ACTION_WIFI_STATE_CHANGED) || intentAction.equals(ACTION_WIFI_STATE_CHANGE))        {
	        	// NetworkInfo comes with the network state action; on the Wi-Fi state action it is
	        	// absent, so those broadcasts are skipped.
	        	NetworkInfo mNetworkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	
	            if (mNetworkInfo != null && mNetworkInfo.isConnected() && intent != null)
	            {            	
	            	//Check if connected wifi is outside
	            	WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	            	wm.getConnectionInfo();
	            	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	       
	            	// A connection that analysisWifiConnectInfo rejects, such as the camera AP,
	            	// keeps the receiver registered for the next broadcast.
	            	if (analysisWifiConnectInfo(context))
	        		{
	            		Log.e(TAG, "wifiReceiver onReceive(), wifi connected to outside AP");
	
	            		// Unregistered before checkEndAPI so a later broadcast cannot start a
	            		// second share.
	            		unRegisterReceiver_WifiConnect();
	            		checkEndAPI(CHECK_CANERA_JUST_SHARE);
	        		}
	            }
	        }
		}
	};
	
	BroadcastReceiver wifiReceiverforWifiEnable = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
	        if (intentAction.equals(ACTION_WIFI_STATE_CHANGED) || intentAction.equals(ACTION_WIFI_STATE_CHANGE))        //注意此事件Action型態
	        {   
	        	WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	        	// Both checks must pass, so broadcasts for intermediate states such as enabling
	        	// are ignored.
	        	if (wm.isWifiEnabled() && wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
	        		Log.e(TAG, "wifiReceiverforWifiEnable , onReceive(), wifi is enabled !");
	        		processWhenWifiAleadyEnable();
	        		
	        		// Unregistered in the same main-thread callback, right after the scan is
	        		// started, so the scan starts once per enable.
	        		unRegisterReceiver_WifiEnable();
	        	}
	        }
		}
	};
    
    private BroadcastReceiver connect3GReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Counts a mobile link that is connecting as well as one fully connected.
			boolean is3GConnected = false; 
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (info != null && info.isConnectedOrConnecting()) {
            	is3GConnected = true;
            }
			
			// The flag and the unregister together make sure a burst of broadcasts starts one
			// share only.
			if (is3GConnected && !is3GAlreadyReceivedOpen) {
				Log.e(TAG, "connect3GReceiver, onReceive(), 3G is connected!");
				is3GAlreadyReceivedOpen = true;
				unRegisterReceiver_3GConnect();
				checkEndAPI(CHECK_CANERA_JUST_SHARE);
			}
		}
	};
	
	private View.OnClickListener onMainButtonClickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Disables the tapped button so a second tap is ignored before finish takes
	        	// effect.
	        	v.setClickable(false);
	        	
	        	SharedPreferences spMainGoto = getSharedPreferences("no_3g",0);
	        	SharedPreferences.Editor spetMainGoto = spMainGoto.edit();
	        	// -1 is stored when the view id matches no case.
	        	int iGoto = -1;
	            switch (v.getId()) {
	            case R.id.ib_camera:
	            	iGoto = 0;
	                break;
	            case R.id.ib_WiFiSD:
	            	iGoto = 1;
	            	break;
	            case R.id.ib_LocalSD:
	            	iGoto = 2;
	            	break;
	            case R.id.ib_GPSRecord:
	            	iGoto = 3;
	                break;
	            case R.id.ib_settings:
	            	iGoto = 4;
	                break;
	            case R.id.btn_goto_show_download_pics:
	            	iGoto = 5;
	            	break;
	            default:
	                break;
	            }
	            
	            // The destination is written synchronously under "no_3g_goto" in the "no_3g"
	            // preferences before the activity finishes.
	            spetMainGoto.putInt("no_3g_goto", iGoto);
	            spetMainGoto.commit();
	            
	            finish();
	        }
	    };
	    
	    View.OnClickListener backEvent = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e(TAG, "backEvent");
				finish();
			}
		};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result, whatever its request code or outcome, brings back the connecting page
		// while wifiReceiver waits.
		pageSwitch(PAGE_WIFI_CONNECTING);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending delayed messages, such as PROCESS_3G and REGISTER_3G_CONNECT, so they do
		// not run after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		unRegisterReceiver_WifiConnect();
		unRegisterReceiver_WifiEnable();
		unRegisterReceiver_3GConnect();
		if (mCheckWiFiProcess != null) {
			// Keeps a scan that finishes late from calling back into this destroyed activity.
			mCheckWiFiProcess.setOnScanCompleteListener(null);
		}
	}

	/********************************************************************************************/
	
	/**
	 * Marks the share mode and runs the share on a background thread.
	 */
	public void Start() {	
		
		Log.e(TAG, "Start !!!!!!!");
		
		// The flag is committed synchronously, so it is stored before the share thread starts.
		spShareMode = getSharedPreferences("spShareMode", MODE_PRIVATE);
        spetShareModeEditor = spShareMode.edit();
        
        spetShareModeEditor.putBoolean("isFromShareIntent", true);
		spetShareModeEditor.commit();
		
		/*----------------------------------------------------------------------------------*/	
		new Thread(new Runnable() {
            @Override
            public void run() {
                // init runs on this worker thread, and the process*Intent methods call
                // startActivity and finish from it.
                init();
            }
        }).start();
		
    }

	public void init() {
		
		// SNSType is compared with these localized strings, so the caller must pass the same
		// resource text; SNSType must not be null when SingleOrMulti is 0 or 1.
		String dropbox = getResources().getString(R.string.dropbox);
		String facebook = getResources().getString(R.string.facebook);
		String picasa = getResources().getString(R.string.picasa);
		
		String flickr = getResources().getString(R.string.flickr);
		String wechat = getResources().getString(R.string.wechat);
		String qq = getResources().getString(R.string.qq);
		String weibo = getResources().getString(R.string.weibo);
		String twitter = getResources().getString(R.string.twitter);
		String wblog = getResources().getString(R.string.wblog);
		String renren = getResources().getString(R.string.renren);
		String kaixin = getResources().getString(R.string.kaixin);
		String mxit = getResources().getString(R.string.mxit);
		
		// Multi-image mode supports only three targets; for example SingleOrMulti 1 with the
		// flickr string matches nothing, and the activity stays open.
		if(SingleOrMulti == 1){//multi
			if(SNSType.equals(facebook)){
				processFacebookIntent(SingleOrMulti);
			} else if(SNSType.equals(dropbox)){
				processDropboxIntent(SingleOrMulti);
			} else if(SNSType.equals(picasa)){
				processPicasaIntent(SingleOrMulti);
			}
		}else if(SingleOrMulti == 0){//single
			if(SNSType.equals(facebook)){
				processFacebookIntent(SingleOrMulti);
			} else if(SNSType.equals(dropbox)){
				processDropboxIntent(SingleOrMulti);
			} else if(SNSType.equals(picasa)){
				processPicasaIntent(SingleOrMulti);
			} else if(SNSType.equals(flickr)){
				processFlickrIntent();
			} else if(SNSType.equals(wechat)){
				processWeChatIntent();
			} else if(SNSType.equals(qq)){
				processQQIntent();
			} else if(SNSType.equals(weibo)){
				processWeiboIntent();
			} else if(SNSType.equals(twitter)){
				processTwitterIntent();
			} else if(SNSType.equals(wblog)){
				processWBlogPicasaIntent();
			} else if(SNSType.equals(renren)){
				processRenrenIntent();
			} else if(SNSType.equals(kaixin)){
				processKaixinIntent();
			} else if(SNSType.equals(mxit)){
				processMxitIntent();
			}
		}
	}

	/**
	 * Queries every activity that accepts image/jpeg for the chosen action and starts those whose
	 * class name contains the marker; if none matches, nothing starts and the activity stays open.
	 */
	public void processFacebookIntent(int SingleOrMulti) {
		
		if(SingleOrMulti == 0){//single
			PackageManager pm=getPackageManager();
	
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");

			
			List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
	
			for(final ResolveInfo app : activityList){
					if ((app.activityInfo.name).contains("com.facebook.katana")){
	
							final ActivityInfo activity = app.activityInfo;
							final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
							// Naming the component turns the chooser-style intent into an explicit
							// launch of that one activity; the new-task flag is set as well.
							shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							shareIntent.setComponent(name);
							
							// Single mode sends only the first Uri, so patharray must hold at
							// least one item.
							Uri uri = patharray.get(0);
							shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
							startActivity(shareIntent);
							finish();
					}
			}
		 }else if(SingleOrMulti == 1){//multi
			 PackageManager pm=getPackageManager();
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.setType("image/jpeg");
			
				List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
		
					for(final ResolveInfo app : activityList){
							if ((app.activityInfo.name).contains("com.facebook.katana")){
		
									final ActivityInfo activity = app.activityInfo;
									final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
									shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
									shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									shareIntent.setComponent(name);
									// Multi mode passes the whole Uri list as EXTRA_STREAM.
									shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, patharray);
									startActivity(shareIntent);
									finish();
		
							}
					}
		 
		 }
		
	}

	/**
	 * Same matching as the other senders, but it breaks after the first match, so at most one
	 * activity starts.
	 */
	public void processDropboxIntent(int SingleOrMulti) {
		if(SingleOrMulti == 0){//single
			PackageManager pm=getPackageManager();
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			
			List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
			
			for(final ResolveInfo app : activityList) {
				if ((app.activityInfo.name).contains("dropbox")){
					
							final ActivityInfo activity = app.activityInfo;
							final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
							shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							shareIntent.setComponent(name);
							
							Uri uri = patharray.get(0);
							shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
							startActivity(shareIntent);
							finish();
							break;
					}
			}
		 }else if(SingleOrMulti == 1){//multi
			 PackageManager pm=getPackageManager();
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.setType("image/jpeg");
				
				List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
				
				for(final ResolveInfo app : activityList) {
					if ((app.activityInfo.name).contains("dropbox")){
						
								final ActivityInfo activity = app.activityInfo;
								final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
								shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
								shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								shareIntent.setComponent(name);
								shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, patharray);
								startActivity(shareIntent);
								finish();
								break;
						}
				}
		 
		 }
	}

	public void processPicasaIntent(int SingleOrMulti) {
		if(SingleOrMulti == 0){//single
			PackageManager pm=getPackageManager();
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			
			List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
			
			for(final ResolveInfo app : activityList) {
					// The test is case-sensitive, so the marker must match the class name's
					// capitals.
					if (app.activityInfo.name.contains("Picasa")){
					
							final ActivityInfo activity = app.activityInfo;
							final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
							shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							shareIntent.setComponent(name);
							
							Uri uri = patharray.get(0);
							shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
							startActivity(shareIntent);
							finish();
							break;
					}
			}
		 }else if(SingleOrMulti == 1){//multi
			 PackageManager pm=getPackageManager();
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.setType("image/jpeg");
				
				List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
				
				for(final ResolveInfo app : activityList) {
				if (app.activityInfo.name.contains("Picasa")){
						
								final ActivityInfo activity = app.activityInfo;
								final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
								shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
								shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								shareIntent.setComponent(name);
								shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, patharray);
								startActivity(shareIntent);
								finish();
								break;
						}
				}
		 
		 }
	}
	
	/**
	 * Single-image only; it logs every candidate class name, which helps to check the marker when
	 * no app matches.
	 */
	public void processFlickrIntent() {
		PackageManager pm=getPackageManager();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
		Log.d(TAG, "activityList.size(): " + activityList.size());
		for(final ResolveInfo app : activityList) {
			Log.d(TAG, "app.activityInfo.name: " + app.activityInfo.name);
			
			if (app.activityInfo.name.contains("flickr")){
			
					final ActivityInfo activity = app.activityInfo;
					final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent.setComponent(name);
					
					Uri uri = patharray.get(0);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(shareIntent);
					finish();
					break;
			}
		}
	}
	
	public void processWeChatIntent() {
		PackageManager pm=getPackageManager();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
		Log.d(TAG, "activityList.size(): " + activityList.size());
		for(final ResolveInfo app : activityList) {
			Log.d(TAG, "app.activityInfo.name: " + app.activityInfo.name);
			
			// Requires an exact class name rather than a substring, so only that one activity
			// qualifies.
			if (app.activityInfo.name.equals("com.tencent.mm.ui.tools.ShareImgUI")){
				Log.d(TAG, "LLAAlalalalalallala!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					final ActivityInfo activity = app.activityInfo;
					final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent.setComponent(name);
					
					Uri uri = patharray.get(0);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(shareIntent);
					finish();
					break;
			}
		}
	}
	
	public void processQQIntent() {
		PackageManager pm=getPackageManager();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
		Log.d(TAG, "activityList.size(): " + activityList.size());
		for(final ResolveInfo app : activityList) {
			Log.d(TAG, "app.activityInfo.name: " + app.activityInfo.name);
			
			// The marker is a substring of the class name, not of the package name.
			if (app.activityInfo.name.contains("qzone")){
			
					final ActivityInfo activity = app.activityInfo;
					final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent.setComponent(name);
					
					Uri uri = patharray.get(0);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(shareIntent);
					finish();
					break;
			}
		}
	}
	
	/**
	 * Besides the image, it sends a caption taken from resources as EXTRA_TEXT.
	 */
	public void processWeiboIntent() {
		PackageManager pm=getPackageManager();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
		Log.d(TAG, "activityList.size(): " + activityList.size());
		for(final ResolveInfo app : activityList) {
			Log.d(TAG, "app.activityInfo.name: " + app.activityInfo.name);
			
			if (app.activityInfo.name.contains("sina")){
			
					final ActivityInfo activity = app.activityInfo;
					final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent.setComponent(name);
					
					Uri uri = patharray.get(0);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.text_share_to_weibo));
					startActivity(shareIntent);
					finish();
					break;
			}
		}
	}
	
	/**
	 * Two-stage match: first collect activities whose class name contains the marker, then pick
	 * one by package name in processShareToTwitter.
	 */
	public void processTwitterIntent() {
		PackageManager pm = getPackageManager();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
		Log.d(TAG, "activityList.size(): " + activityList.size());
		List<ResolveInfo> newList = new ArrayList<ResolveInfo>();
		for(final ResolveInfo app : activityList) {
			Log.d(TAG, "app.activityInfo.name: " + app.activityInfo.name);
			
			if (app.activityInfo.name.contains("twitter")){
				newList.add(app);
				Log.e("debugSnssharezz", "app.activityInfo.name = " + app.activityInfo.name);
				Log.e("debugSnssharezz", "app.activityInfo.packageName = " + app.activityInfo.packageName);
				Log.e("debugSnssharezz", "******************");
			}
		}
		
		processShareToTwitter(newList);
	}
	
	/**
	 * Builds a fresh single-image intent aimed at the chosen activity, then finishes.
	 */
	private void shareToTwitter(ResolveInfo app) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		final ActivityInfo activity = app.activityInfo;
		final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
		shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shareIntent.setComponent(name);
		
		Uri uri = patharray.get(0);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(shareIntent);
		finish();
	}
	
	private void processShareToTwitter(List<ResolveInfo> newList) {
		Log.e("debugSnssharezz", "processShareToTwitter");
		for (ResolveInfo app : newList) {
			// Compared with the same resource string that init matches against SNSType, so that
			// string must equal the target package name; the first activity with that package
			// wins.
			if (app.activityInfo.packageName.equals(getResources().getString(R.string.twitter))) {
				shareToTwitter(app);
				break;
			}
		}
	}
	
	/**
	 * Single-image only; it matches a case-sensitive class name substring.
	 */
	public void processWBlogPicasaIntent() {
		PackageManager pm=getPackageManager();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
		Log.d(TAG, "activityList.size(): " + activityList.size());
		for(final ResolveInfo app : activityList) {
			Log.d(TAG, "app.activityInfo.name: " + app.activityInfo.name);
			
			if (app.activityInfo.name.contains("WBlog")){
			
					final ActivityInfo activity = app.activityInfo;
					final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent.setComponent(name);
					
					Uri uri = patharray.get(0);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(shareIntent);
					finish();
					break;
			}
		}
	}
	
	/**
	 * Single-image only; it starts the first activity whose class name contains the marker.
	 */
	public void processRenrenIntent() {
		PackageManager pm = getPackageManager();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
		Log.d(TAG, "activityList.size(): " + activityList.size());
		for(final ResolveInfo app : activityList) {
			Log.d(TAG, "app.activityInfo.name: " + app.activityInfo.name);
			
			if (app.activityInfo.name.contains("renren")){
			
					final ActivityInfo activity = app.activityInfo;
					final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent.setComponent(name);
					
					Uri uri = patharray.get(0);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(shareIntent);
					finish();
					break;
			}
		}
	}
	
	/**
	 * Single-image only; the marker includes digits, and the match is by class name substring.
	 */
	public void processKaixinIntent() {
		PackageManager pm=getPackageManager();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
		Log.d(TAG, "activityList.size(): " + activityList.size());
		for(final ResolveInfo app : activityList) {
			Log.d(TAG, "app.activityInfo.name: " + app.activityInfo.name);
			
			if (app.activityInfo.name.contains("kaixin001")){
			
					final ActivityInfo activity = app.activityInfo;
					final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent.setComponent(name);
					
					Uri uri = patharray.get(0);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(shareIntent);
					finish();
					break;
			}
		}
	}
	
	/**
	 * Single-image only; same pattern as the other senders, ending with finish after the first
	 * match.
	 */
	public void processMxitIntent() {
		PackageManager pm=getPackageManager();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
		Log.d(TAG, "activityList.size(): " + activityList.size());
		for(final ResolveInfo app : activityList) {
			Log.d(TAG, "app.activityInfo.name: " + app.activityInfo.name);
			
			if (app.activityInfo.name.contains("mxit")){
			
					final ActivityInfo activity = app.activityInfo;
					final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent.setComponent(name);
					
					Uri uri = patharray.get(0);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(shareIntent);
					finish();
					break;
			}
		}
	}
	
	/**
	 * Runs on a new thread because closing sessions may block; the given code is posted to handler
	 * when done, so the next step runs on the main thread.
	 */
	private void checkEndAPI(final int way)
    {
    	Log.e(TAG, "checkEndAPI()");
    	
   	 	Thread thread = new Thread()
	    {
	    	@Override
	    	public void run()
	    	{
	    		super.run();
	    		//For Digital Camera
	    		if(getApplicationContext().getGlobalPTPIPFunction() != null)
		    	{	    		
					try 
					{	    		
						PTPIPFunction mPTPIPFunc;
						mPTPIPFunc = getApplicationContext().getGlobalPTPIPFunction();
						mPTPIPFunc.WiFiPTPIPEnd();	    		
					} 
					catch (Exception e) 
					{
						Log.e(TAG, "ERROR 01, SNShare.java, checkEndAPI() " + e.getClass() + " ," + e.getMessage());
					}
					finally
					{
						getApplicationContext().setPTPIPFunction(null);
					}
		    	} 	
	    		if(getApplicationContext().getGlobalWiFi_Function() != null)
		    	{	
		    		WiFi_Function mWifiFunc = getApplicationContext().getGlobalWiFi_Function();
		    		// The timeout is set to 10000 for the leave request and reset to 0 once the
		    		// request finishes.
		    		mWifiFunc.WiFi_SetTimeout(10000);
		    		mWifiFunc.WiFi_PTPIP_Leave();
		    		
		    		int status;
		    		
		    		// poll until leave finishes: 1 = success, 2 = exception
		    		for(;;)
		    		{ 
		    			status =  mWifiFunc.WiFi_PTPIP_Leave_CheckStatus();
						if(status == 1)
						{
							Log.e(TAG, "closeSession(), WiFi_PTPIP_Leave ok");
							break;
						}
						else if(status == 2)
						{
							Log.e(TAG, "closeSession(), WiFi_PTPIP_Leave exception!!");
							break;
						}
		    		}
		    		mWifiFunc.WiFi_SetTimeout(0);
		    		
		    		// Cleared so later calls, and other screens reading the application object, no
		    		// longer see this object.
		    		getApplicationContext().setWiFi_Function(null);
		    	}  
	    		
	    		// The handler was created with the activity on the main thread, so this message is
	    		// handled there.
	    		handler.sendEmptyMessage(way);
	    	}
	    };
	    thread.start();
    }
    
	//Handler
	Handler handler = new Handler() {

        // Maps each code to the next step: leaving the camera for mobile data, starting the share,
        // registering the connectivity receiver, or checking mobile data.
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            
            switch (msg.what) {
	        	case CHECK_CAMERA_TO_3G:
	        		Log.e(TAG, "handler handleMessage(), CHECK_CAMERA_TO_3G");
	        		
	        		processDisableWifiAndDo3G();
	        		break;
	        	case CHECK_CANERA_JUST_SHARE:
	        		Log.e(TAG, "handler handleMessage(), CHECK_CANERA_JUST_SHARE");
	        		
	        		Start();
	        		break;
	        	case REGISTER_3G_CONNECT:
	        		Log.e(TAG, "handler handleMessage(), REGISTER_3G_CONNECT");
	        		
	        		registerReceiver_3GConnect();
	        		break;
	        		
	        	case PROCESS_3G:
	        		Log.e(TAG, "handler handleMessage(), PROCESS_3G");
	        		
	        		process3GConnect();
	        		break;
            }
            
            
        }

    };
    
    @Override
    public ApplicationHelper getApplicationContext() 
    {
		// Casting requires the app's Application class to be ApplicationHelper, which holds the
		// global camera connection objects used above.
		return (ApplicationHelper)super.getApplicationContext();
	}
}
