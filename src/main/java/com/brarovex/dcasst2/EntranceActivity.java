/*
 * Shows a four-entry launcher list and a settings button, each of which opens MainActivity with a
 * "select_page" extra. On creation it warns and offers to close when the SDK is above the
 * supported maximum, deletes cached image folders, and resets the share-intent flag. It registers
 * as a screen observer unless the screen is already off. For the first two entries on API 23+, it
 * reconnects to a stored Wi-Fi network and opens the page four seconds later through handler
 * runnables that onDestroy cancels. Back key and screen-off call leaveAPI, which tears down the
 * ApplicationHelper connection objects and clears the stored mode preferences.
 */
package com.brarovex.dcasst2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brarovex.dcasst2.Camera.CameraActivity;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.MessageDialog;
import com.brarovex.dcasst2.common.ScreenObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EntranceActivity extends Activity implements ScreenObserver {

	/**
	 * Backing list for the SimpleAdapter; each map's "image" and "title" keys must match the
	 * adapter's from-array, or that cell stays blank.
	 */
	final private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter adapter;
	private ListView lvEntranceList;
	private Button btnSettings;
	WifiManager wm;
	private final String TAG = "EntranceActivity";
	/**
	 * Indexes 0–3 follow the order getListData adds entries; pageSettings (4) has no list row and
	 * is reached only through the settings button.
	 */
	private final int pageCamera = 0;
	private final int pageWiFiSD = 1;
	private final int pageLocalSD = 2;
	private final int pageGPSRecord = 3;
	private final int pageSettings = 4;
	String thumbnialPath = CommonData.IMAGE_THUMBNAIL_PATH;
	String TempPath = CommonData.IMAGE_ORIGINAL_TEMP_PATH;
	String localScaledOriPath = CommonData.IMAGE_THUMBNAIL_LOCAL_SCALED_ORI;
	SharedPreferences mSPreferences;
	SharedPreferences.Editor mSPEditor;
    SharedPreferences spCurrentMode;
    SharedPreferences.Editor spetCurrentMode;
    SharedPreferences spShareMode;
    SharedPreferences.Editor spetShareModeEditor;
	/**
	 * Captured when the activity object is constructed; onKeyDown compares against it to ignore
	 * early back presses.
	 */
	final private long START_ACTIVITY_TIME = System.currentTimeMillis();
	MessageDialog mMessageDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.e("devtrace", "EntranceActivity, oncreate()");
		setContentView(R.layout.activity_entrance);
		// warn when the Android version is newer than the supported maximum
		Intent intent = getIntent();
		Log.i("DCAsst2", "android version=" + android.os.Build.VERSION.SDK_INT);
		String supportSDK = getString(R.string.dialog_version_max_support);
		// Integer.parseInt throws NumberFormatException if the resource string is not a plain
		// integer. The dialog only finishes on its button, so the rest of onCreate still runs
		// meanwhile.
		if (android.os.Build.VERSION.SDK_INT > Integer.parseInt(supportSDK)) {
			new AlertDialog.Builder(EntranceActivity.this)
				.setMessage(getString(R.string.dialog_version_control_desc))
				.setNegativeButton(getString(R.string.btn_text_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				}).show();
			
		}
		
		spCurrentMode = getSharedPreferences("spCurrentMode", Context.MODE_PRIVATE);
		spetCurrentMode = spCurrentMode.edit();
		
		// remove temporary original pictures downloaded from the camera
		deleteLocalScaledOriFiles();
		// Thumbnails and temp originals are kept while either connection object exists, so a live
		// session does not lose its files; the scaled originals above are always deleted.
		if(getApplicationContext().getGlobalWiFi_Function() == null && getApplicationContext().getGlobalPTPIPFunction() == null){
			deleteThumbFiles();
		    deleteTempFiles();
		}
		
		wm = (WifiManager) getSystemService(WIFI_SERVICE);
		wm.startScan();
		
		spShareMode = getSharedPreferences("spShareMode", Context.MODE_PRIVATE);
		spetShareModeEditor = spShareMode.edit();

		// commit() writes synchronously, so later readers in this launch see false.
		spetShareModeEditor.putBoolean("isFromShareIntent", false);
		spetShareModeEditor.commit();

		
		findView();
		// set screen observer
		if(!checkScreenState()){
    		getApplicationContext().registerScreenObserver(EntranceActivity.this);
    		// A missing extra defaults to true, so the alert appears only when a caller explicitly
    		// passes false.
    		boolean isWifiConnect = getIntent().getBooleanExtra("isWifiConnect", true);
    		if (!isWifiConnect) {
    			String message = intent.getStringExtra("message");
    			if (message != null) {
    				showMessageAlert(message);
    			} else {
    				showMessageAlert();	//connect error
    			}
    		}
    	}
	}

	private void findView() {
		// Settings
		btnSettings = (Button) findViewById(R.id.btn_Settings);
		btnSettings.setOnClickListener(clickListener);

		lvEntranceList = (ListView) findViewById(R.id.lv_entrance_list);
		getListData();
		adapter = new SimpleAdapter(this, data, R.layout.cell_entrance_list,
				new String[] { "image", "title" }, new int[] {
						R.id.iv_image, R.id.tv_title });
		lvEntranceList.setAdapter(adapter);
		lvEntranceList.setOnItemClickListener(itemClickListener);
	}

	private void getListData() {
		// Cleared first so calling this again rebuilds the four rows instead of appending
		// duplicates.
		if (data.size() > 0) {
			data.clear();
		}

		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("image", R.drawable.ic_first_smart);
		hash.put("title", getString(R.string.btn_text_carema));
		data.add(hash);
		
		HashMap<String, Object> hash1 = new HashMap<String, Object>();
		hash1.put("image", R.drawable.ic_first_camera);
		hash1.put("title", getString(R.string.btn_text_carema_file));
		data.add(hash1);

		HashMap<String, Object> hash2 = new HashMap<String, Object>();
		hash2.put("image", R.drawable.ic_first_phone);
		hash2.put("title", getString(R.string.btn_text_sd_file));
		data.add(hash2);

		HashMap<String, Object> hash3 = new HashMap<String, Object>();
		hash3.put("image", R.drawable.ic_first_gps);
		hash3.put("title", getString(R.string.btn_text_gps_record));
		data.add(hash3);

	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int index,
				long id) {
			// Disabled on the first tap so a second tap cannot start another activity or post a
			// second delayed runnable; every handled path finishes this activity, so it is not
			// re-enabled.
			lvEntranceList.setEnabled(false);
			Log.d( TAG, "index = " + index + ", id = " + id + "view.id = " +
			view.getId());
			entrancePageSelect(index);
		}
	};

	private void delaySelectPage(Intent intent){
		if(Integer.parseInt(android.os.Build.VERSION.SDK) >= 23){
			/** Reconnect to the camera network, then open the page after a delay */
			String networkSSID = "BenQ_G2F_40:2C:F4:AF:11:10";
			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
			boolean result;
			// Configured SSIDs are stored wrapped in double quotes, so the name is compared in
			// quoted form; only the first match is reconnected. If nothing matches, the delayed
			// start is still scheduled.
			if (list != null) for( WifiConfiguration config : list ) {
				if(config.SSID != null && config.SSID.equals("\"" + networkSSID + "\"")) {
					wifiManager.disconnect();
					wifiManager.enableNetwork(config.networkId, true);
					result = wifiManager.reconnect();
					Log.e(TAG, "dev - reconnect to BenQ_G2F_40:2C:F4:AF:11:10 result=" + result);
					break;
				}
			}
			// On API 23+ the passed intent is not started; its page number only picks which
			// runnable to post. Only 0 and 1 are handled, the only values entrancePageSelect sends
			// here.
			int type = intent.getIntExtra("select_page", -1);
			if(type == 0)
				handler.postDelayed(runCamera, 4000);
			else if(type == 1)
				handler.postDelayed(runWifi, 4000);				
		}else
		{
			// Below API 23 there is no reconnect step, so the page opens immediately.
			startActivity(intent);
	        finish();
		}
	}
	
	/**
	 * Each selection maps to the same select_page number (0–4); an out-of-range selection starts
	 * MainActivity with no extra.
	 */
	private void entrancePageSelect(int selection) {
		Intent intent = new Intent();
		intent.setClass(EntranceActivity.this, MainActivity.class);
		// main page
		if (selection == pageCamera) {
			intent.putExtra("select_page", 0);
			delaySelectPage(intent);
		}
		// wifi page
		else if (selection == pageWiFiSD) {
			intent.putExtra("select_page", 1);
			delaySelectPage(intent);
		}
		// local sd page
		else if (selection == pageLocalSD) {
			intent.putExtra("select_page", 2);
			startActivity(intent);
	        finish();
		}
		// gps record
		else if (selection == pageGPSRecord) {
			intent.putExtra("select_page", 3);
			startActivity(intent);
	        finish();
		} else if (selection == pageSettings) {
			intent.putExtra("select_page", 4);
			startActivity(intent);
	        finish();
		} else {
			startActivity(intent);
	        finish();
		}
		
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			entrancePageSelect(pageSettings);
		}

	};
	/**
	 * Created during construction on the UI thread, so posted runnables run on the main looper.
	 */
	Handler handler = new Handler();	
	/**
	 * Rebuilds the same intent entrancePageSelect made for page 0, because that intent is dropped
	 * once the delay path is taken.
	 */
	Runnable runCamera = new Runnable() {
		public void run() {	
			Intent intent = new Intent();
			intent.setClass(EntranceActivity.this, MainActivity.class);
			intent.putExtra("select_page", 0);
			Log.e(TAG, "dev - postdelay start intent");
			startActivity(intent);
			finish();
		}
	};
	Runnable runWifi = new Runnable() {
		public void run() {	
			Intent intent = new Intent();
			intent.setClass(EntranceActivity.this, MainActivity.class);
			intent.putExtra("select_page", 1);
			Log.e(TAG, "dev - postdelay start intent");
			startActivity(intent);
			finish();
		}
	};	

	// connection error dialog; on newer versions the button restarts the app
	private void showMessageAlert(){
		// Local variable that shadows the field; declared final so the click listener can dismiss
		// it.
		final MessageDialog mMessageDialog = new MessageDialog(EntranceActivity.this);
		mMessageDialog.setMessageText(getString(R.string.msg_connect_error));
		mMessageDialog.setButtonText(getString(R.string.btn_text_close));
		// Below API 21 no listener is attached, so the button does only what MessageDialog does by
		// default.
		if(Integer.parseInt(android.os.Build.VERSION.SDK) >= 21){
			mMessageDialog.setOnButtonClickListener(new MessageDialog.MessageDialogListner() {
				@Override
				public void onButtonClick(boolean click) {
					// CameraActivity.connFail is a static flag shared across activities; it is
					// reset before restarting.
					if(!CameraActivity.connFail){
						mMessageDialog.dismiss();
					}
					CameraActivity.connFail = false;
					finish();
					// Finishes, starts the package's launch intent, then kills the current
					// process, so the relaunch begins in a fresh process with static state reset.
					Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
					startActivity(intent);
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
		}			
		mMessageDialog.show();
	}

	private void showMessageAlert(String message){
		MessageDialog mMessageDialog = new MessageDialog(EntranceActivity.this);		
		// The caller has already checked for null; any unrecognised value falls through to the
		// generic connect-error text.
		if (message.equals("no_device")) {
			mMessageDialog.setMessageText(getString(R.string.msg_no_device));
			mMessageDialog.setButtonText(getString(R.string.btn_text_confirm));
		} else if (message.equals("share_intent")) {
			mMessageDialog.setMessageText(getString(R.string.msg_share_intent_continue));
			mMessageDialog.setButtonText(getString(R.string.btn_text_close));
		} else if (message.equals("ptpip_exception")) {
			mMessageDialog.setMessageText(getString(R.string.msg_socket_occupied));
			mMessageDialog.setButtonText(getString(R.string.btn_text_close));
		} else {
			mMessageDialog.setMessageText(getString(R.string.msg_connect_error));
			mMessageDialog.setButtonText(getString(R.string.btn_text_confirm));
		}
		mMessageDialog.show();
	}
	
	/**
	 * Covariant override so callers reach ApplicationHelper methods directly; throws
	 * ClassCastException if the application class is something else.
	 */
	public ApplicationHelper getApplicationContext() {
    	return (ApplicationHelper)super.getApplicationContext();
    }
	
	// back key leaves the camera API and closes the activity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A back press within 800 ms of construction is consumed and ignored; for example, a
			// press at 500 ms returns true without leaving or finishing.
			if(System.currentTimeMillis()-START_ACTIVITY_TIME > 800){
				leaveAPI();
		        this.finish();	        
	        }
			return true;			
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops any pending delayed start so MainActivity is not launched after this activity has
		// gone.
		handler.removeCallbacks(runCamera);
		handler.removeCallbacks(runWifi);
		getApplicationContext().removeScreenObserver(this);
		super.onDestroy();
	}

	// G2F termination: PTPIP
	private void processG2FEnd(){
		Log.i(TAG, "processG2FEnd()... start");
		// The finally block runs even if WiFiPTPIPEnd throws, so the global is cleared, the mode
		// preferences are wiped, and Wi-Fi is disconnected regardless.
		if(getApplicationContext().getGlobalPTPIPFunction() != null){
			try{
				Log.e("devtrace", "EntranceActivity, processG2FEnd()");
				getApplicationContext().getGlobalPTPIPFunction().WiFiPTPIPEnd();
	    	}catch(Exception e){
	    		e.printStackTrace();
	    		Log.e(TAG,"ERROR: processG2FEnd() " + e.getClass()+" ," + e.getMessage());  
	    	}finally{
	    		Log.e(TAG, "getApplicationContext().setPTPIPFunction(null);");
	    		getApplicationContext().setPTPIPFunction(null);

	    		clearSPCurrentMode();
	    		disconnectG2FWIfi();
	    	}
		}
		Log.i(TAG, "processG2FEnd()... end");
	}
	
	@Override
	public void updateScreenState(int aScreenState) {
		// Only the OFF state acts; other states are ignored.
		if (aScreenState == ApplicationHelper.SCREENSTATE_OFF) {
			leaveAPI();
		}
	}
	@Override
	public boolean checkScreenState() {
		boolean result = false;
		if(getApplicationContext().getScreenState() == ApplicationHelper.SCREENSTATE_OFF){
			result = true;
			leaveAPI();
		}
		return result;
	}	
	
	/**
	 * Removes two camera-setting keys, ends the Wi-Fi function while swallowing its exceptions,
	 * then ends the PTP/IP function through processG2FEnd. Both globals are set to null
	 * unconditionally afterwards, even when they were already null.
	 */
	private void leaveAPI(){
		mSPreferences = getSharedPreferences("Camera_Setting", MODE_PRIVATE);
    	mSPEditor = mSPreferences.edit();
	    mSPEditor.remove("Delay_time");
	    mSPEditor.remove("Flash_mode");	            
	    mSPEditor.commit();
    	
    	if(getApplicationContext().getGlobalWiFi_Function()!=null){
    		try {
    			getApplicationContext().getGlobalWiFi_Function().WiFi_PTPIP_Leave();
	    	} catch (Exception ex) {
	    	} finally{
	    		clearSPCurrentMode();
	    	}
    	}
    	getApplicationContext().setWiFi_Function(null);

    	// leave the G2F API as well
    	if(getApplicationContext().getGlobalPTPIPFunction()!=null){
    		Log.e(TAG, "mPTPIPFunc != null");
    		processG2FEnd();
    	}
		getApplicationContext().setPTPIPFunction(null);
    	
    	getApplicationContext().setScreeaStateInit();
    }
	
	private void clearSPCurrentMode(){
		// clear() on the editor removes every key in spCurrentMode when committed; the editor is
		// assigned in onCreate before any caller can reach here.
		spetCurrentMode.clear();
		spetCurrentMode.commit();
	}
	
	private void disconnectG2FWIfi(){
		WifiManager wi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// disconnect() returns whether the request was accepted, not whether the link has dropped
		// yet.
		boolean result = wi.disconnect();
		Log.e("checkDisconnect","at entranceactivity, disconnectG2FWIfi()");
		Log.e("disconnectG2FWIfi", "disconnectG2FWIfi(), wi.disconnect() = " + result);
	}

    /**
     * A missing path or a non-directory is skipped; only direct children are deleted, and deleting
     * a non-empty subdirectory fails silently.
     */
    private void deleteThumbFiles(){
        File dir = new File(thumbnialPath);
        if (dir.isDirectory()){
            String[] children = dir.list();
            for (String element : children) {
                new File(dir, element).delete();
            }
        }
    }
    
    private void deleteTempFiles(){
        File dir = new File(TempPath);
        if (dir.isDirectory()){
            String[] children = dir.list();
            for (String element : children) {
                new File(dir, element).delete();
            }
        }
    }    
      
    // remove temporary original pictures downloaded from the camera
    private void deleteLocalScaledOriFiles(){
        File dir = new File(localScaledOriPath);
        if (dir.isDirectory()){
            String[] children = dir.list();
            for (String element : children) {
                new File(dir, element).delete();
            }
        }
    }    

}
