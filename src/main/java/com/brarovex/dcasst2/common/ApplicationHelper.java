/*
 * Keeps process-wide state for the app: the Wi-Fi and PTP/IP function objects, a zoom list, and
 * the current Wi-Fi and screen states. onCreate clears some stored preferences and registers three
 * broadcast receivers. Wi-Fi broadcasts go through analysisWifiConnectInfo, which sorts the
 * connected SSID into a WIFISTATE_* value and passes it to the most recently registered
 * WifiObserver. A screen-off broadcast, but only while connected to a G2F or GH680 SSID, sets the
 * screen state and notifies the latest ScreenObserver once, until setScreeaStateInit re-arms it.
 */
package com.brarovex.dcasst2.common;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.brarovex.dcasst2.g2f.PTPIPFunction;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import java.util.ArrayList;

public class ApplicationHelper extends Application {

	private static String TAG = "ApplicationHelper";
	/**
	 * Static, so the Wi-Fi and PTP/IP objects are shared across instances; the getters return
	 * whatever was last set, which may be null.
	 */
	private static WiFi_Function mWifiFunc = null;
	private static PTPIPFunction mPTPIPFunc = null;
	private boolean mIsAlreadyGetObjectHandlers;
	
	/**
	 * Stays -1, which matches no WIFISTATE_* constant, until the first connect or disconnect
	 * broadcast is analysed.
	 */
	private int mWifiState = -1;
	private ArrayList<WifiObserver> mWifiObservers;
	private int mScreenState = SCREENSATTE_INIT;
	private ArrayList<ScreenObserver> mScreenObservers;
	
	public static final int WIFISTATE_CONNECT_GH680 = 0;
	public static final int WIFISTATE_CONNECT_G2F = 1;
	public static final int WIFISTATE_CONNECT_WISISD = 2;
	public static final int WIFISTATE_CONNECT_OUTSIDE = 3;
	public static final int WIFISTATE_DISCONNECT = 4;
	
	public static final int SCREENSATTE_INIT = -1;
	public static final int SCREENSTATE_OFF = 1;
	
	
	
	/**
	 * Set by notifyScreenObserver so that only the first screen-off notification after a reset is
	 * delivered.
	 */
	private boolean isReadyNotified = false;
	
	public int getWifiState() {
		return mWifiState;
	}
	
	/**
	 * Re-arms notifyScreenObserver and puts the screen state back to its initial value.
	 */
	public void setScreeaStateInit() {
		Log.i(TAG, "setScreeaStateInit()");
		isReadyNotified = false;
		mScreenState = SCREENSATTE_INIT;
	}
	public int getScreenState() {
		return mScreenState;
	}
	
	static final String SYSTEM_HOME_KEY = "homekey";
	static final String SYSTEM_RECENT_APPS = "recentapps";
	static final String SYSTEM_REASON = "reason";
	static final int STATUS_PASS = 1;
	static final int STATUS_FAIL = 2;

	private ArrayList<Integer> mG2FZoomList = new ArrayList<Integer>();
	
	public void setG2FZoomList(ArrayList<Integer> aG2FZoomList) {
		mG2FZoomList = aG2FZoomList;
	}
	
	public ArrayList<Integer>getG2FZoomList() {
		return mG2FZoomList;
	}
	
	public void clearG2FZoomList() {
		mG2FZoomList = new ArrayList<Integer>();
	}
	
	public void setIsAlreadyGetObjectHandlers(boolean aIsAlreadyGet) {
		mIsAlreadyGetObjectHandlers = aIsAlreadyGet;
	}
	
	public boolean getIsAlreadyGetObjectHandlers() {
		return mIsAlreadyGetObjectHandlers;
	}
	
	public void clearIsAlreadyGetObjectHandlers() {
		mIsAlreadyGetObjectHandlers = false;
	}
	
	public WiFi_Function getGlobalWiFi_Function() {
		return mWifiFunc;
	}
	
	public PTPIPFunction getGlobalPTPIPFunction() {
		return mPTPIPFunc;
	}
	
	public void setWiFi_Function(WiFi_Function aWiFi_Function) {
		mWifiFunc = aWiFi_Function;
	}
	
	public void setPTPIPFunction(PTPIPFunction aPTPIPFunc) {
		mPTPIPFunc = aPTPIPFunc;
		// Dropping the PTP/IP object also clears the handler flag, so a later session starts with
		// it false.
		if(aPTPIPFunc == null) {
			clearIsAlreadyGetObjectHandlers();
		}
	}
	
	
	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();

	        // When the broadcast carries no network info, info is null and neither branch below
	        // runs.
	        if(intentAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
	        		|| intentAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				
				// Only a connected or fully DISCONNECTED state is acted on; intermediate states
				// such as connecting are ignored.
				if ((info != null) && info.isConnected()) {
					
					analysisWifiConnectInfo(context, true);
					
				} else if ((info != null) && info.getState().equals(NetworkInfo.State.DISCONNECTED)) {

					analysisWifiConnectInfo(context, false);
					
				}
	        
	        }
		}
		
	};
	
	private final BroadcastReceiver ScreenOffReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {


			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				
				if (checkConnectedToCamera()) {
					Log.i(TAG, "Intent.ACTION_SCREEN_OFF & connect to camera");
					mScreenState = SCREENSTATE_OFF;
					notifyScreenObserver();
				}
				
			}	
		 
		}
		
	};
	
	private final BroadcastReceiver HomeEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();

		 
		    if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
		         
		        String reason = intent.getStringExtra(SYSTEM_REASON);
		        
		        if (reason != null) {
		                    
		            if (reason.equals(SYSTEM_HOME_KEY)) {
		                // call HOME event, do nothing
		            } else if (reason.equals(SYSTEM_RECENT_APPS)) {
		                // long press HOME, do nothing
		            }
		        }
		    }
		}
	
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate !");
		
		// Runs on every process start, before the receivers are registered.
		initSharePreference();
		
		// The observer lists are created before their receivers are registered, because the
		// receivers notify through them.
		mWifiObservers = new ArrayList<WifiObserver>();
		IntentFilter filters = new IntentFilter();
		filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, filters);
		
		
		mScreenObservers = new ArrayList<ScreenObserver>();
		IntentFilter filters2 = new IntentFilter();
		filters2.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(ScreenOffReceiver, filters2);
		
		IntentFilter filter3 = new IntentFilter();
		filter3.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(HomeEventReceiver, filter3);
	}
	
	private void initSharePreference() {
		// Removes only two keys from "Camera_Setting" but wipes all of "spCurrentMode"; commit
		// writes synchronously.
		SharedPreferences mSPreferences = getSharedPreferences("Camera_Setting", MODE_PRIVATE);
		SharedPreferences.Editor mSPEditor = mSPreferences.edit();
		mSPEditor.remove("Delay_time");
		mSPEditor.remove("Flash_mode");
		mSPEditor.commit();
		
		SharedPreferences spCurrentMode = getSharedPreferences("spCurrentMode", MODE_PRIVATE);
		SharedPreferences.Editor spetCurrentMode = spCurrentMode.edit();
		spetCurrentMode.clear();
		spetCurrentMode.commit();
	}
	
	
	// Only the most recently registered observer is kept.
	public void registerWifiObserver(WifiObserver o) {
		mWifiObservers.add(o);
		while (mWifiObservers.size() > 1) {
			mWifiObservers.remove(0);
		}
	}

	public void removeWifiObserver(WifiObserver o) {
		// Removing an observer that is not registered does nothing.
		int i = mWifiObservers.indexOf(o);
		if (i >= 0) {
			Log.i(TAG, "remove WifiObserver success");
			mWifiObservers.remove(i);
		}
	}

	
	private void notifyWifiObservers() {
		if (mWifiObservers.size() > 0) {
			// Registration keeps at most one observer, so this last element is the only one.
			WifiObserver w = mWifiObservers.get( mWifiObservers.size() -1);
			w.updateWifiState(mWifiState);
		}
	}
	
	

	/**
	 * Synchronized so that overlapping broadcasts do not interleave the state update and
	 * notification.
	 */
	private synchronized void analysisWifiConnectInfo(Context context, boolean aConnect) {

		if (aConnect) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			String ssid = wi.getSSID();
			int ipAddress = wi.getIpAddress();
			boolean isConnected = false;
			// An IP address of 0 or a null SSID leaves the state unchanged and sends no
			// notification.
			if((ipAddress != 0) && (ssid != null)) {
				// The match ignores case, and "benq_g2f_" must be tested before "benq_" because
				// every G2F SSID also contains "benq_". A length of more than 18 means, for
				// example, that "BENQ_G2F_" (9 characters) needs at least 10 more; any quotes
				// around the returned SSID count toward the length.
				if(ssid.toLowerCase().contains("benq_g2f_") && (ssid.length() > 18)){
					isConnected = true;
					mWifiState = WIFISTATE_CONNECT_G2F;
				} else if (ssid.toLowerCase().contains("benq_") && (ssid.length() > 18)){
					isConnected = true;
					mWifiState = WIFISTATE_CONNECT_GH680;
				} else if(ssid.toLowerCase().contains("wlansd")) {
					isConnected = true;
					mWifiState = WIFISTATE_CONNECT_WISISD;
				} else if(ssid.toLowerCase().contains("flashair")) {
					isConnected = true;
					mWifiState = WIFISTATE_CONNECT_WISISD;
				} else {
					isConnected = true;
					mWifiState = WIFISTATE_CONNECT_OUTSIDE;
				}
			}  
			
			if(isConnected) {
				Log.e(TAG, "connect , ipAddress = " + ipAddress + " ,mWifiState = " + mWifiState);
				notifyWifiObservers();
			}
			
		} else {
			// A disconnect always notifies and then calls exit on any held PTP/IP object.
			mWifiState = WIFISTATE_DISCONNECT;
			Log.e(TAG, "disconnect ");
			notifyWifiObservers();
			if(mPTPIPFunc != null) {
				mPTPIPFunc.exit();
			}
		}
	}
	
	
	public void registerScreenObserver(ScreenObserver s) {
		Log.i(TAG, "registerScreenObserver s = " + s);
		mScreenObservers.add(s);
		// As with Wi-Fi observers, only the newest screen observer is kept.
		while (mScreenObservers.size() > 1) {
			mScreenObservers.remove(0);
		}
	}

	public void removeScreenObserver(ScreenObserver s) {
		int i = mScreenObservers.indexOf(s);
		if (i >= 0) {
			// The index check only avoids a pointless call; removal is by object.
			mScreenObservers.remove(s);
		}
	}

	public void notifyScreenObserver() {
		Log.i(TAG, "notifyScreenObserver , isReadyNotified = " + isReadyNotified + "mScreenObservers.size() = " + mScreenObservers.size());
		// Once delivered, later calls are ignored until setScreeaStateInit resets the flag, even
		// if the observer changes.
		if ((isReadyNotified == false) && (mScreenObservers.size() > 0)) {
			isReadyNotified = true;
			ScreenObserver s = mScreenObservers.get( mScreenObservers.size() -1);
			s.updateScreenState(mScreenState);
		}
	}
	
	/**
	 * True only for the G2F and GH680 states; WISISD, OUTSIDE, DISCONNECT and the initial -1 all
	 * give false.
	 */
	public boolean checkConnectedToCamera() {
		boolean result = false;
		if ((mWifiState == WIFISTATE_CONNECT_G2F) || (mWifiState == WIFISTATE_CONNECT_GH680)) {
			result = true;
		}
		return result;
	}
	
	
}
