/*
 * Finds, classifies and connects to Wi-Fi access points through the platform WifiManager. Scan
 * results are split by SSID into device networks and external networks. Device networks are names
 * containing an SD-card prefix, names containing the camera prefix that are longer than 18
 * characters, and "rtwap_default". External networks are deduplicated per SSID and sorted.
 * Connecting works only for networks already saved on the device: a scan match is looked up among
 * the configured networks, enabled by network id, and on success recorded in currentSSID, which
 * getCurrentSSIDType classifies. startScan registers a one-shot receiver that reports completion
 * to the listener given to setOnScanCompleteListener.
 */
package com.brarovex.dcasst2.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * CheckWiFiProcess handles all the WiFi process in this APP，including find,
 * connect and disconnect
 */

public class CheckWiFiProcess {
	static final int CONNECT_STAT_EXTERNAL = 3;
	static final int CONNECT_STAT_FAIL = 0;
	static final int CONNECT_STAT_NOWIFI = 4;
	static final int CONNECT_STAT_SUCCESS = 1;
	static final int CONNECT_STAT_WRONG_PW = 2;
	private final WifiManager wm;
	private final ConnectivityManager cm;
	/**
	 * Reused across calls: getDesiredWifiList and getDesiredWifiListForSC both clear it and return
	 * this same instance, so a list held from an earlier call is emptied and refilled.
	 */
	private final ArrayList<HashMap<String, Object>> ssidList;
	/**
	 * One map per external SSID with keys "ssid" and "bssid", rebuilt by each getExternalList
	 * call.
	 */
	private final ArrayList<HashMap<String, Object>> externalSsidList;
	private final String TAG = "CheckWiFiProcess";
	public static final String DESIRED_SSID_CAMERA_PREFIX_G2F = "benq_g2f_";
	public static final String DESIRED_SSID_CAMERA_PREFIX = "benq_";
	public static final String DESIRED_SSID_SD_PREFIX = "wlansd";
	public static final String DESIRED_SSID_SD_PREFIX_2 = "flashair";
	/**
	 * 分類WiFi名稱，是SD卡就回傳12，是Camera就回傳11
	 * 
	 */
	public static final int SSID_TYPE_CAMERA_G2F = 13;
	public static final int SSID_TYPE_WIFI_SD = 12;
	public static final int SSID_TYPE_CAMERA = 11;
	/**
	 * Stays -1 until a classification matches. getCurrentSSIDType overwrites it only on a match,
	 * so an unmatched SSID returns the last type found.
	 */
	private int currentSSIDType = -1;
	/**
	 * Set from the current connection or after a successful connect call. It starts empty, and an
	 * empty name matches no pattern.
	 */
	private String currentSSID = "";

	Context mContext;

	public CheckWiFiProcess(Context context) {
		mContext = context;
		ssidList = new ArrayList<>();
		externalSsidList = new ArrayList<>();
		wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	/**
	 * Check whether wifi is turn on in your device
	 * 
	 * @return true if wifi is turn on, false otherwise
	 */
	public boolean CheckWiFiEnabled() {
		boolean isEnabled = false;
		if (wm.isWifiEnabled()) {
			// A radio that is still turning on or off counts as not enabled.
			if (wm.getWifiState()==WifiManager.WIFI_STATE_ENABLED) {
				isEnabled = true;
			}
		}
		return isEnabled;
	}

	/**
	 * 回傳目前的wifi名稱為SD卡組或是iShot手機
	 * 
	 */
	public int getCurrentSSIDType() {

		Log.i(TAG, "getCurrentSSIDType() , currentSSID = " + currentSSID);

		// The checks run in this order and the first hit wins. The G2F test must come before the
		// plain camera test because the G2F prefix itself contains the camera prefix; swapped,
		// every G2F network would be reported as SSID_TYPE_CAMERA. With the length rule, a
		// 18-character name with the camera prefix is rejected and a 19-character one passes.
		if (currentSSID.toLowerCase().contains(DESIRED_SSID_SD_PREFIX)) {
			setCurrentSSIDType(SSID_TYPE_WIFI_SD);
		} else if (currentSSID.toLowerCase().contains(DESIRED_SSID_SD_PREFIX_2)) {
			setCurrentSSIDType(SSID_TYPE_WIFI_SD);
		} else if (currentSSID.toLowerCase().contains(DESIRED_SSID_CAMERA_PREFIX_G2F)
				&& currentSSID.length() > 18) {
			setCurrentSSIDType(SSID_TYPE_CAMERA_G2F);
		} else if (currentSSID.toLowerCase().contains(DESIRED_SSID_CAMERA_PREFIX)
				&& currentSSID.length() > 18) {
			setCurrentSSIDType(SSID_TYPE_CAMERA);
		} else if (currentSSID.toLowerCase().contains("rtwap_default")){
			setCurrentSSIDType(SSID_TYPE_CAMERA);
		}
		

		return currentSSIDType;
	}

	public void setCurrentSSIDType(int ssid) {
		this.currentSSIDType = ssid;
	}

	/**
	 * 回傳是否有連上Wifi的AP
	 * 
	 * @return true if wifi is connected, false otherwise
	 */
	public boolean isConnectedToDesiredWifiAP() {
		Log.e(TAG, "isConnectedToDesiredWifiAP() , CheckWiFiProcess.java, start");

		WifiInfo wi = wm.getConnectionInfo();
		boolean isConnected = false;
		if (wi == null) {
			Log.d(TAG, "wi==null");
		} else if (wi.getSSID() == null) {
			Log.d(TAG, "wi.getSSID()==null");
		} else if (!checkSSIDforWifiManager()) {
			currentSSID = wi.getSSID();
			Log.d(TAG, "wi.getSSID().toLowerCase().startsWith"
					+ "(DESIRED_WIFI_SSID_PREFIX)==false");
		} else if (wi.getSupplicantState() != SupplicantState.COMPLETED) {
			// on API 23+ an incomplete supplicant state is still treated as connected
			Log.d(TAG, "wi.getSupplicantState()!=SupplicantState.COMPLETED");
			// The fixed name assigned here contains the G2F prefix and is longer than 18
			// characters, so getCurrentSSIDType then reports SSID_TYPE_CAMERA_G2F.
			if (Integer.parseInt(Build.VERSION.SDK) >= 23) {
				currentSSID = "BenQ_G2F_40:2C:F4:AF:11:10";
				return true;
			}
		} else {
			// Apart from the API 23+ branch, only this path can return true. The supplicant must
			// be COMPLETED and an IPv4 address must be assigned; getIpAddress returns 0 before
			// that.
			currentSSID = wi.getSSID();
			int ipaddress = wi.getIpAddress();
			 isConnected = (ipaddress == 0) ? false : true;
			
		}
		Log.e(TAG, "isConnectedToDesiredWifiAP() = " + isConnected);
		return isConnected;

	}

	/**
	 * Repeats the device-name tests on a fresh read of the connection info. It needs no separate
	 * G2F test because a G2F name already contains the camera prefix and passes the camera test
	 * when longer than 18 characters.
	 */
	private boolean checkSSIDforWifiManager() {

		boolean isDesiredSSID = false;

		WifiInfo wi = wm.getConnectionInfo();
		if (wi != null) {
			if (wi.getSSID()!=null) {
				String sTempSSid = wi.getSSID();

				Log.v(TAG, "sTempSSid = " + sTempSSid);
				boolean isWifisd = sTempSSid.toLowerCase().contains(
						DESIRED_SSID_SD_PREFIX);
				boolean isWifisd_2 = sTempSSid.toLowerCase().contains(
						DESIRED_SSID_SD_PREFIX_2);
				boolean isCamera = false;
				if (sTempSSid.toLowerCase().contains(
						DESIRED_SSID_CAMERA_PREFIX)
						&& sTempSSid.length() > 18) {
					isCamera = true;
				}
				boolean isDefaultSSID =  sTempSSid.toLowerCase().contains("rtwap_default");
				
				
				Log.v(TAG, "isWifisd = " + isWifisd + " ,isWifisd2 = "
						+ isWifisd_2 + " , isCamera = " + isCamera + " , isDefault = " + isDefaultSSID);
				if (isWifisd || isWifisd_2 || isCamera || isDefaultSSID) {
					Log.d(TAG, "one of them is true ^^");
					isDesiredSSID = true;
				}
			}
		}
		return isDesiredSSID;
	}

	/**
	 * Filter desired Wifi AP from scan result from wifi manager, and add it in
	 * List<SSID>, return List<SSID>. Desired Wifi AP is wifi SSID or ishot
	 * series SSID.
	 * 
	 * @return List<SSID> list of desired scaned Wifi AP
	 */
	public ArrayList<HashMap<String, Object>> getDesiredWifiList() {
		ssidList.clear();
		Log.v(TAG, "getDesiredWifiList()");
		List<ScanResult> srList = wm.getScanResults();

		// getScanResults can return null. An empty list then makes the loop do nothing and the
		// result empty.
		srList = (srList == null) ? new ArrayList<ScanResult>(0) : srList;
		for (ScanResult sr : srList) {
			Log.w(TAG, "    scaned AP SSID = " + sr.SSID + " , BSSID = "
					+ sr.BSSID);
			if (sr.SSID.toLowerCase().contains(DESIRED_SSID_SD_PREFIX)
					|| sr.SSID.toLowerCase()
							.contains(DESIRED_SSID_SD_PREFIX_2)
					|| (sr.SSID.toLowerCase().contains(
							DESIRED_SSID_CAMERA_PREFIX) && sr.SSID.length() > 18)
					|| sr.SSID.toLowerCase().contains("rtwap_default")) {
				HashMap<String, Object> hash = new HashMap<>();
				hash.put("ssid", sr.SSID);
				ssidList.add(hash);
			}
		}

		return ssidList;

	}

	/**
	 * Strongest scan result seen so far for one SSID, used only to deduplicate inside
	 * getExternalList.
	 */
	class WifiPoint {
		int mLevel;
		String mSSID;
		String mBSSID;

		public WifiPoint(int level, String ssid, String bssid) {
			mLevel = level;
			mSSID = ssid;
			mBSSID = bssid;
		}

		public int getLevel() {
			return mLevel;
		}

		public void setLevel(int level) {
			this.mLevel = level;
		}

		public String getmSSID() {
			return mSSID;
		}

		public void setmSSID(String mSSID) {
			this.mSSID = mSSID;
		}

		public String getmBSSID() {
			return mBSSID;
		}

		public void setmBSSID(String mBSSID) {
			this.mBSSID = mBSSID;
		}

	}

	public ArrayList<HashMap<String, Object>> getExternalList() {
		externalSsidList.clear();
		// Keyed by the raw SSID, so scan results from several BSSIDs of the same network collapse
		// into one entry.
		HashMap<String, WifiPoint> checkMap = new HashMap<String, WifiPoint>();
		List<ScanResult> srList = wm.getScanResults();
		srList = (srList == null) ? new ArrayList<ScanResult>(0) : srList;
		for (ScanResult sr : srList) {
			Log.w(TAG, "    scaned AP SSID = " + sr.SSID + " , BSSID = "
					+ sr.BSSID);
			Log.d(TAG, "getExternalList():  scaned AP SSID = " + sr.SSID
					+ " , BSSID = " + sr.BSSID);

			boolean isNOTwifisd = sr.SSID.toLowerCase().contains(
					DESIRED_SSID_SD_PREFIX) ? false : true;
			boolean isNOTwifisd_2 = sr.SSID.toLowerCase().contains(
					DESIRED_SSID_SD_PREFIX_2) ? false : true;
			boolean isNOTcamera = true;
			if (sr.SSID.toLowerCase().contains(DESIRED_SSID_CAMERA_PREFIX)
					&& sr.SSID.length() > 18) {
				isNOTcamera = false;
			}

			boolean isNOTdefault = sr.SSID.toLowerCase().contains(
					"rtwap_default") ? false
					: true;

			Log.v(TAG, "sr.SSID =" + sr.SSID + ",");
			Log.v(TAG, "isNOTwifisd = " + isNOTwifisd + " ,isNOTwifisd_2 = "
					+ isNOTwifisd_2 + " , isNOTcamera = " + isNOTcamera + " , isNOTdefault = "+ isNOTdefault);

			// Only SSIDs that match none of the device patterns reach this branch.
			if (isNOTwifisd && isNOTwifisd_2 && isNOTcamera && isNOTdefault) {
				Log.v(TAG, "add wifilist !! sr.SSID =" + sr.SSID + ",");
				if (checkMap.get(sr.SSID) == null) {
					WifiPoint wifiPoint = new WifiPoint(sr.level, sr.SSID,
							sr.BSSID);
					checkMap.put(sr.SSID, wifiPoint);
				} else {
					WifiPoint wifiPoint = checkMap.get(sr.SSID);
					int prelevel = wifiPoint.getLevel();
					// The strict comparison keeps the first BSSID on a tie. Example: "Home" seen
					// at -70 dBm and then at -50 dBm ends with the -50 BSSID, and a later -50 does
					// not replace it.
					if (sr.level > prelevel) {
						wifiPoint.setmSSID(sr.SSID);
						wifiPoint.setmBSSID(sr.BSSID);
						wifiPoint.setLevel(sr.level);
					}

				}
			}

		}
		if (checkMap.size() > 0) {
			// The TreeSet orders entries by SSID in natural, case-sensitive String order, so the
			// output order does not depend on scan order.
			SortedSet<String> keys = new TreeSet<String>(checkMap.keySet());
			for (String key : keys) {
				WifiPoint value = checkMap.get(key);
				HashMap<String, Object> hash;
				hash = new HashMap<String, Object>();
				hash.put("ssid", value.getmSSID());
				hash.put("bssid", value.getmBSSID());
				externalSsidList.add(hash);
			}
		}

		return externalSsidList;
	}

	/**
	 * Needs an exact, case-sensitive SSID match in the latest scan results. It returns on the
	 * first match with connectWifiAP's result and never tries later entries, and false also covers
	 * the network being out of range.
	 */
	public boolean findDesiredWifiAPAndConnect(String ssid) {

		WifiManager wm = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		boolean ccc;
		List<ScanResult> srList = wm.getScanResults();
		srList = (srList == null) ? new ArrayList<ScanResult>() : srList;
		Log.i(TAG, "ssid = " + ssid);
		for (ScanResult sr : srList) {
			Log.w(TAG, "sr.SSID= " + sr.SSID + " ,ssid =" + ssid);
			Log.d("wifishare", "findDesiredWifiAPAndConnect():  sr.SSID= "
					+ sr.SSID + " ,ssid =" + ssid);
			if (sr.SSID.equals(ssid)) {
				Log.i(TAG, "sr.SSID = ssid !!");

				ccc = connectWifiAP(ssid);
				Log.i(TAG, "ccc = " + ccc);
				// currentSSID changes only when enabling succeeded, so after a failure
				// getCurrentSSIDType keeps classifying the previous name.
				if (ccc == true && sr.SSID != null) {
					currentSSID = sr.SSID;
				}

				return ccc;
			}
		}
		return false;
	}

	public boolean findDesiredExternalWifiAPAndConnect(String ssid, String bssid) {
		Log.i(TAG, "findDesiredExternalWifiAPAndConnect");
		WifiManager wm = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		boolean ccc;
		List<ScanResult> srList = wm.getScanResults();
		srList = (srList == null) ? new ArrayList<ScanResult>() : srList;
		Log.i(TAG, "ssid = " + ssid + " ,bssid = " + bssid);
		for (ScanResult sr : srList) {
			Log.w(TAG, "scaned AP SSID = " + sr.SSID + " , BSSID = " + sr.BSSID);
			Log.w(TAG, "sr.SSID= " + sr.SSID + " ,ssid =" + ssid);
			if (sr.SSID.equals(ssid)) {
				// Both the SSID and the BSSID must match one scan entry, so a bssid taken from
				// getExternalList must still appear in the latest scan.
				if (sr.BSSID.equals(bssid)) {
					Log.i(TAG, "sr.SSID = ssid && sr.BSSID = bssid !!");

					ccc = connectExternalWifiAP(ssid, bssid);
					Log.i(TAG, "ccc = " + ccc);
					if (ccc == true && sr.SSID != null) {
						currentSSID = sr.SSID;
					}

					return ccc;
				}
			}
		}
		return false;

	}

	/**
	 * Set existed wifi AP SSID to connect, if it has
	 * 
	 * @param ssid
	 *            ssid of desired wifi AP
	 * @return true if exists desired wifi AP and then set it done
	 */
	private boolean connectWifiAP(String ssid) {
		Log.d(TAG, "connectWifiAP()");
		WifiManager mWm = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		// Only saved networks are considered. A null configured-network list is reported as
		// failure.
		List<WifiConfiguration> list = mWm.getConfiguredNetworks();
		if (list == null) {
			return false;
		}

		boolean isConnectSuccess = false;
		for (final WifiConfiguration i : list) {
			Log.d(TAG, "i.SSID= " + i.SSID);
			// WifiConfiguration stores SSIDs wrapped in double quotes, so the plain name is quoted
			// before comparing.
			if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
				// if find desired ssid, disconnet first, then connect the ssid
				Log.d(TAG, "connectWifiAP(): find ssid! ");
				mWm.disconnect();
				Log.e("checkDisconnect", "at checkwifiprocess, connectWifiAP()");
				// The returned boolean says whether the enable request was accepted, not that
				// association has finished.
				isConnectSuccess = mWm.enableNetwork(i.networkId, true);
				Log.d(TAG, "isConnectSuccess= " + isConnectSuccess + " ,i.networkId= " + i.networkId);
				// Restarts association after the disconnect above; the loop stops at the first
				// saved entry with this SSID.
				mWm.reconnect();
				break;
			}
		}
		return isConnectSuccess;
	}

	/**
	 * Same flow as connectWifiAP. The saved network is picked by SSID alone, and the bssid
	 * parameter takes no part in choosing it.
	 */
	private boolean connectExternalWifiAP(String ssid, String bssid) {

		WifiManager mWm = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> list = mWm.getConfiguredNetworks();
		if (list == null) {
			return false;
		}

		boolean isConnectSuccess = false;
		for (final WifiConfiguration i : list) {
			Log.e(TAG, "i.SSID= " + i.SSID + " ,i.BSSID = " + i.BSSID);
			Log.e("fufufufufu", "i.SSID= " + i.SSID + " ,i.BSSID = " + i.BSSID);
			Log.d("wifishare", "connectWifiAP(): 曾註冊過的清單:  i.SSID = "
					+ i.SSID);
			if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
				// if find desired ssid, disconnet first, then connect the ssid
				Log.d("wifishare", "connectWifiAP(): 曾註冊過的清單: 有找到了!!");
				Log.e("fufufufufu", "曾註冊過的清單: 有找到了!!");
				mWm.disconnect();
				Log.e("checkDisconnect", "at checkwifiprocess, connectExternalWifiAP()");				
				isConnectSuccess = mWm.enableNetwork(i.networkId, true);
				Log.d(TAG, "isConnectSuccess= " + isConnectSuccess + " ,i.networkId= " + i.networkId);
				Log.d("wifishare", "connectWifiAP():  isConnectSuccess= " + isConnectSuccess + " ,i.networkId= " + i.networkId);
				mWm.reconnect();
				break;
			}
		}
		return isConnectSuccess;
	}

	/**
	 * Narrower than getDesiredWifiList: SD-card names are excluded, and only camera-prefix names
	 * longer than 18 characters and "rtwap_default" are kept.
	 */
	public ArrayList<HashMap<String, Object>> getDesiredWifiListForSC() {
		Log.v(TAG, "getDesiredWifiListForSC() ");
		ssidList.clear();

		List<ScanResult> srList = wm.getScanResults();

		srList = (srList == null) ? new ArrayList<ScanResult>(0) : srList;
		for (ScanResult sr : srList) {
			Log.w(TAG, "    scaned AP SSID = " + sr.SSID + " , BSSID = "
					+ sr.BSSID);
			if ((sr.SSID.toLowerCase().contains(
					DESIRED_SSID_CAMERA_PREFIX) && sr.SSID.length() > 18) || (sr.SSID.toLowerCase().contains("rtwap_default")
					)) {
				HashMap<String, Object> hash = new HashMap<String, Object>();
				hash.put("ssid", sr.SSID);
				ssidList.add(hash);

			}
		}

		return ssidList;

	}

	/**
	 * Notifies the caller when a wifi scan has completed.
	 */
	public interface OnScanCompleteListener {
		void ScanComplete();
	}

	private OnScanCompleteListener onScanCompleteListener;

	/**
	 * One-shot: it unregisters itself on the first scan-results broadcast. The empty catch absorbs
	 * the exception unregisterReceiver throws when stopScan has already removed it. With no
	 * listener set, the broadcast is dropped.
	 */
	BroadcastReceiver scanWifiReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				mContext.unregisterReceiver(scanWifiReceiver);
			} catch (Exception ex) {
			}
			if (onScanCompleteListener != null) {
				Log.v("CheckWiFiProcess", "scanWifiReceiver onReceive()");
				onScanCompleteListener.ScanComplete();

			}
		}
	};

	public void setOnScanCompleteListener(
			OnScanCompleteListener onScanCompleteListener) {
		this.onScanCompleteListener = onScanCompleteListener;
	}

	/**
	 * Cancels a pending scan callback. If nothing is registered, the thrown exception is ignored
	 * and the call has no effect.
	 */
	public void stopScan() {
		try {
			mContext.unregisterReceiver(scanWifiReceiver);
		} catch (Exception ex) {
		}
	}

	/**
	 * The receiver is registered before the scan is requested, so a quick results broadcast is not
	 * missed.
	 */
	public void startScan() {
		Log.v("CheckWiFiProcess", "startScan()");
		IntentFilter i = new IntentFilter();
		i.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mContext.registerReceiver(scanWifiReceiver, i);

		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);

		// The boolean from WifiManager.startScan is ignored. If the scan is refused, the receiver
		// stays registered until stopScan or a later results broadcast.
		wifiManager.startScan();

	}
}
