/*
 * Hosts five child activities (camera, Wi-Fi SD, local SD, GPS record, settings) inside one
 * container through the local activity manager, switched by a row of tab buttons. A tab click
 * records the wanted page in currentPage, disables the tabs and calls notifyActivityToStop. The
 * switch itself happens only when mSetPageHandler gets a message, which notifyActivityToStop
 * either sends directly or hands to the camera or Wi-Fi SD page being left. While currentPage and
 * previousPage differ, a switch is pending and Back is swallowed. Activity results go to the
 * current child unless a "no_3g" preference redirects to another tab.
 */
package com.brarovex.dcasst2;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brarovex.dcasst2.Camera.CameraActivity;
import com.brarovex.dcasst2.GPSRecord.GPSRecordActivity;
import com.brarovex.dcasst2.LocalSD.LocalSDActivity;
import com.brarovex.dcasst2.Settings.SettingsActivity;
import com.brarovex.dcasst2.WiFiSD.WiFiSDActivity;
import com.brarovex.dcasst2.common.ApplicationHelper;

public class MainActivity extends ActivityGroup {
	/**
	 * Request code that onActivityResult routes to the GPS page, in the same case as
	 * pageGPSRecord.
	 */
	public static final int INTENT_LOCATION_SOURCE_REQUEST_CODE = 1111;
	/**
	 * The page numbers are also the indexes into TabButton, btnOperationImg and btnImg, and the
	 * request codes matched in onActivityResult, so all four must stay in the same order.
	 */
	public static final int pageCamera = 0;
	public static final int pageWiFiSD = 1;
	public static final int pageLocalSD = 2;
	public static final int pageGPSRecord = 3;
	public static final int pageSettings = 4;

	private Intent intent = null;
	/**
	 * Static so that setMainButtonEnable can reach the tabs without an instance; onDestroy clears
	 * the entries that belong to the instance being destroyed.
	 */
	private static Button[] TabButton = new Button[5];
	/**
	 * Backgrounds for the selected tab, indexed by page number.
	 */
	private final int[] btnOperationImg = { R.drawable.btn_smartcontrol_s,
			R.drawable.btn_camera_photo_s, R.drawable.btn_phone_photo_s,
			R.drawable.btn_gps_s, R.drawable.btn_setting_s };

	/**
	 * Selector backgrounds for tabs that are not selected, indexed by page number.
	 */
	private final int[] btnImg = { R.drawable.btn_smartcontrol_selector,
			R.drawable.btn_camera_photo_selector,
			R.drawable.btn_phone_photo_selector,
			R.drawable.btn_gps_selector, R.drawable.btn_setting_selector };

	LinearLayout container;
	LinearLayout llFileButtonGroup, llMainButtonGroup;
	Button ibCamera, ibWIFISD, ibLocalSD, ibGPSRecord, ibSetting;
	ImageButton btnShare, btnDownload;
	/**
	 * currentPage is the requested page and previousPage is the page on screen; changeButton sets
	 * previousPage, so the two differ only while a switch waits for mSetPageHandler.
	 */
	private int currentPage = pageCamera;
	private int previousPage = pageCamera;
	private final String TAG = "MainActivity";
	/**
	 * Set by processIGoTo when a redirect lands back on the local SD page; onActivityResult reads
	 * it and then clears it.
	 */
	boolean isLocalSDRecreate;
	WiFiSDActivity mWiFiSDActivity;
	LocalSDActivity mLocalSDActivity;
	/**
	 * Static flag for a GPS notification; onCreate resets it to false on every creation.
	 */
	private static boolean mIsRomGPSNotify = false;
	private SharedPreferences spShareMode;
	private SharedPreferences.Editor spetShareModeEditor;


	@Override
	protected void onStart() {
		Log.e(TAG, "onStart()");
		super.onStart();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		Log.e(TAG, "onCreate()");

		findView();
		setIsFromGPSNotify(false);
		intent = getIntent();
			if (intent != null) {
				// The "select_page" extra picks the start page and defaults to camera;
				// "fromGPSNotify" overrides it with the GPS page. Both fields are set equal, so no
				// switch is pending.
				currentPage = intent.getIntExtra("select_page", pageCamera);
				previousPage = currentPage;
				if(intent.getBooleanExtra("fromGPSNotify", false) == true){
					currentPage = pageGPSRecord;
					previousPage = currentPage;
				}
			}
		setPage(currentPage);
		changeButton(currentPage);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e(TAG, "onNewIntent()");
		if (intent != null) {
			currentPage = intent.getIntExtra("select_page", pageCamera);
			previousPage = currentPage;
			// A GPS notification takes its own path, which starts the page with reorder-to-front
			// instead of the clear-top flag that setPage uses; the return skips the setPage call
			// below.
			if(intent.getBooleanExtra("fromGPSNotify", false) == true){
				currentPage = pageGPSRecord;
				previousPage = currentPage;
				forGPSNotifysetPage();
				changeButton(currentPage);
				return;
			}
		}
		
		setPage(currentPage);
		changeButton(currentPage);
	}
	
	/**
	 * Puts the GPS page's decor view into the container under the same "GPSRecordActivity" id that
	 * setPage uses.
	 */
	private void forGPSNotifysetPage(){
		container.removeAllViews();
		container.addView(getLocalActivityManager().startActivity(
				"GPSRecordActivity", new Intent(this, GPSRecordActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
				.getDecorView());
	}
	public static boolean getIsFromGPSNotify(){
			return mIsRomGPSNotify;
	}
	
	public static void setIsFromGPSNotify(boolean isover){
		Log.e("MainActivity", "setIsFromGPSNotify : " + isover);
		mIsRomGPSNotify = isover;
	}
	
	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy()");
		super.onDestroy();
		// Clears only the tab references whose context is this instance, so the static array does
		// not keep the views of a destroyed activity, and tabs of another instance stay in place.
		for (int i = 0; i < TabButton.length; i++) {
			if (TabButton[i] != null && TabButton[i].getContext() == this) {
				TabButton[i] = null;
			}
		}
	}

	private void findView() {
		container = (LinearLayout) findViewById(R.id.containerBody);
		llFileButtonGroup = (LinearLayout) findViewById(R.id.ll_file_button_group);
		llMainButtonGroup = (LinearLayout) findViewById(R.id.ll_main_button_group);

		// The tabs fill TabButton in page order, and each lookup must return a Button, because the
		// loop below dereferences all five.
		TabButton[0] = (Button) findViewById(R.id.ib_camera);
		TabButton[1] = (Button) findViewById(R.id.ib_WiFiSD);
		TabButton[2] = (Button) findViewById(R.id.ib_LocalSD);
		TabButton[3] = (Button) findViewById(R.id.ib_GPSRecord);
		TabButton[4] = (Button) findViewById(R.id.ib_settings);
		for (Button button : TabButton) {
			button.setOnClickListener(clickListener);
		}
		
		btnShare = (ImageButton) findViewById(R.id.ib_share);
		btnDownload = (ImageButton) findViewById(R.id.ib_download);
		btnShare.setOnClickListener(funcClickListener);
		btnDownload.setOnClickListener(funcClickListener);
		
		
	}

	/**
	 * Turns a tab id into a page number. Tapping the tab already shown does nothing. For example,
	 * on the camera page (0/0), tapping GPS sets currentPage to 3, disables the tabs and asks the
	 * camera page to stop with the handler.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_camera:
				currentPage = pageCamera;
				break;
			case R.id.ib_WiFiSD:
				currentPage = pageWiFiSD;
				break;
			case R.id.ib_LocalSD:
				currentPage = pageLocalSD;
				break;
			case R.id.ib_GPSRecord:
				currentPage = pageGPSRecord;
				break;
				
				
			case R.id.ib_settings:
				currentPage = pageSettings;
				break;
			default:
				break;

			}
			Log.d(TAG, "page = " + currentPage);
			if (previousPage != currentPage) {
				//1st: stop connection, 2nd run the activity 
				MainActivity.setMainButtonEnable(false);
				notifyActivityToStop();
			}
		}
	};
	
	/**
	 * Share goes to the Wi-Fi SD or local SD page and download only to the Wi-Fi SD page; on other
	 * pages both do nothing. The two child references are those saved by setPage.
	 */
	private final View.OnClickListener funcClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_share:
				if(currentPage == pageWiFiSD){
					mWiFiSDActivity.startShare();
				}
				else if(currentPage == pageLocalSD){
					mLocalSDActivity.startShare();
				}
				break;
				
			case R.id.ib_download:
				if(currentPage == pageWiFiSD){
					mWiFiSDActivity.startDownload();
				}
				break;
				
				
			default:
				break;

			}
		}
	};
	
	/**
	 * The parameter hides the field of the same name. Each case swaps the container's content for
	 * the decor view of the child started under a fixed id. Page numbers outside 0–4 leave the
	 * container unchanged.
	 */
	private void setPage(int currentPage) {
		Log.d(TAG,"previousPage = "+ previousPage +", currentPage = " + currentPage );
		switch (currentPage) {
		case pageCamera: // 0 camera page
			container.removeAllViews();
			container.addView(getLocalActivityManager().startActivity(
					"CameraActivity", new Intent(this, CameraActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView());

			
			
			break;

		case pageWiFiSD: // 1 WifiSD page
			container.removeAllViews();
			container.addView(getLocalActivityManager().startActivity(
					"WiFiSDActivity", new Intent(this, WiFiSDActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView());

			// Keeps the child and gives it its listener, which the share and download buttons and
			// the swap between the file and main button bars depend on.
			mWiFiSDActivity = (WiFiSDActivity) getLocalActivityManager()
					.getActivity("WiFiSDActivity");
			mWiFiSDActivity.setWiFiButtonControlListner(mWiFiButtonControlListner);
			
			break;

		case pageLocalSD: // 2 LocalSD page

			container.removeAllViews();
			container
					.addView(getLocalActivityManager()
							.startActivity(
									"LocalSDActivity",
									new Intent(this, LocalSDActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
							.getDecorView());

			mLocalSDActivity = (LocalSDActivity) getLocalActivityManager()
					.getActivity("LocalSDActivity");
			mLocalSDActivity.setLocalSDButtonControlListner(mLocalSDButtonControlListner);
			break;

		case pageGPSRecord: // 3 GPSRecord page
			container.removeAllViews();
			container.addView(getLocalActivityManager().startActivity(
					"GPSRecordActivity",
					new Intent(this, GPSRecordActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView());
			break;

		case pageSettings: // 4 settings
			container.removeAllViews();
			container.addView(getLocalActivityManager().startActivity(
					"SettingsActivity",
					new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView());
			break;

		default:
			break;
		}
	}

    /**
     * Highlights tab num and resets the others. Writing previousPage here marks the switch as
     * done. If num is outside 0–4, no tab is highlighted but num is still recorded.
     */
    private void changeButton(int num) {
        for (int i = 0; i < TabButton.length; i++) {
            if (i == num) {
                TabButton[i].setBackgroundResource(btnOperationImg[i]);
            } else {
                TabButton[i].setBackgroundResource(btnImg[i]);
            }  
        }
        previousPage = num;
    }
    
	/**
	 * Returns early if the tabs have not been looked up yet or were cleared in onDestroy. Disabled
	 * tabs are drawn at half alpha.
	 */
	public static void setMainButtonEnable(boolean enable){
		if (TabButton[0] == null) {
			return;
		}
		for(int i=0; i< TabButton.length; i++){
			TabButton[i].setEnabled(enable);
		}
		
		if(enable == true){
			for(int i=0; i< TabButton.length; i++){
				TabButton[i].setAlpha(1.0f);
			}
		}
		else{
			for(int i=0; i< TabButton.length; i++){
				TabButton[i].setAlpha(0.5f);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown(); currentPage= " + currentPage);
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_BACK: // back
			// A switch is pending, so Back is consumed and does nothing until mSetPageHandler
			// finishes the switch.
			if (previousPage != currentPage) {
				return true;
			}
			// The camera, GPS and Wi-Fi SD pages first cancel a pending wait if isStillWaiting is
			// set, and otherwise step back. Each branch returns true, so the group is not closed
			// here.
			if (currentPage == pageCamera) {// on camera page
				CameraActivity mCameraActivity = (CameraActivity) getLocalActivityManager()
						.getActivity("CameraActivity");
				if (mCameraActivity.isStillWaiting == true) {
					mCameraActivity.cancelWaiting();
				} else {
					mCameraActivity.backstep();
				}
				return true;

			} else if (currentPage == pageGPSRecord) {// on GPS page
				GPSRecordActivity mGPSRecordActivity = (GPSRecordActivity) getLocalActivityManager()
						.getActivity("GPSRecordActivity");
				if (mGPSRecordActivity.isStillWaiting == true) {
					mGPSRecordActivity.cancelWaiting();
				} else {
					mGPSRecordActivity.backstep();
				}
				return true;

			} else if (currentPage == pageWiFiSD) {
				WiFiSDActivity mWiFiSDActivity = (WiFiSDActivity) getLocalActivityManager()
						.getActivity("WiFiSDActivity");
				if (mWiFiSDActivity.isStillWaiting == true) {
					mWiFiSDActivity.cancelWaiting();
				} else {
					mWiFiSDActivity.backstep();
				}
				return true;
			} else if (currentPage == pageSettings){
				SettingsActivity mSettingsActivity = (SettingsActivity) getLocalActivityManager()
						.getActivity("SettingsActivity");
				mSettingsActivity.backstep();
				return true;
			} else if (currentPage == pageLocalSD) {// on local SD page
				Log.i(TAG, "currentPage == pageLocalSD");
				LocalSDActivity mLocalSDActivity = (LocalSDActivity) getLocalActivityManager()
						.getActivity("LocalSDActivity");
				mLocalSDActivity.backstep();
				return true;
			}

		// Back on a page number that matches no branch falls through to this case and gets the
		// default handling.
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	
	/**
	 * The narrowed return type needs the application object to be an ApplicationHelper, or the
	 * cast throws ClassCastException.
	 */
	@Override
	public ApplicationHelper getApplicationContext() {
		return (ApplicationHelper) super.getApplicationContext();
	}
	
	
	/**
	 * Enabled shows the file button bar in place of the main tabs. Download is always hidden,
	 * because this page only supports share.
	 */
	LocalSDActivity.LocalSDButtonControlListner mLocalSDButtonControlListner =
			new LocalSDActivity.LocalSDButtonControlListner(){

				@Override
				public void onButtonEnabled(boolean Enabled) {
					if(Enabled == true){
						llFileButtonGroup.setVisibility(View.VISIBLE);
						llMainButtonGroup.setVisibility(View.GONE);
					}
					else{
						llFileButtonGroup.setVisibility(View.GONE);
						llMainButtonGroup.setVisibility(View.VISIBLE);
					}
					
					btnDownload.setVisibility(View.GONE);
				}

				@Override
				public void onShareButtonEnable(boolean Enabled){
					// A disabled share button is dimmed to 0.5 alpha and an enabled one is shown
					// at full alpha.
					float alpha = 1.0f;
					if(Enabled == false){
						alpha = 0.5f;
					}else if(Enabled == true){
						alpha = 1f;
					}
					btnShare.setAlpha(alpha);
					btnShare.setEnabled(Enabled);
					btnDownload.setVisibility(View.GONE);
				}
				
			};
	
	/**
	 * The same bar swap as on the local SD page, but the download button stays visible.
	 */
	WiFiSDActivity.WiFiButtonControlListner mWiFiButtonControlListner = 
			new WiFiSDActivity.WiFiButtonControlListner(){

				@Override
				public void onButtonEnabled(boolean Enabled) {

					if(Enabled == true){
						llFileButtonGroup.setVisibility(View.VISIBLE);
						llMainButtonGroup.setVisibility(View.GONE);
					}
					else{
						llFileButtonGroup.setVisibility(View.GONE);
						llMainButtonGroup.setVisibility(View.VISIBLE);
					}
					
					btnDownload.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onBrowseDownloadButtonEnabled(boolean Enabled, boolean isOnSelectMode){
					if(Enabled == true){
						if(isOnSelectMode == true){
							llFileButtonGroup.setVisibility(View.VISIBLE);
							llMainButtonGroup.setVisibility(View.GONE);
						}
						else{
							llFileButtonGroup.setVisibility(View.GONE);
							llMainButtonGroup.setVisibility(View.VISIBLE);
						}
						
						btnDownload.setVisibility(View.VISIBLE);
					}else{
						// When browsing is disabled, both bars are hidden: the file bar as
						// INVISIBLE, which keeps its space, and the main bar as GONE.
						llFileButtonGroup.setVisibility(View.INVISIBLE);
						llMainButtonGroup.setVisibility(View.GONE);
						btnDownload.setVisibility(View.GONE);
					}

				}

				@Override
				public void onSelectCountButtonEnabled(boolean Enabled){
					// Share and download are dimmed and enabled together, following the selection
					// state.
					float alpha = 1.0f;
					if(Enabled == false){
						alpha = 0.5f;
					}else if(Enabled == true){
						alpha = 1f;
					}
					btnShare.setAlpha(alpha);
					btnDownload.setAlpha(alpha);
					
					btnShare.setEnabled(Enabled);
					btnDownload.setEnabled(Enabled);
					btnDownload.setVisibility(View.VISIBLE);
				}
				
			};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.v(TAG,"onActivityResult()");
		Log.e(TAG, "mainActivity1 , resultCode = " + resultCode);
		// "no_3g_goto" holds a redirect target: -1 for none, 5 for the local SD tab, otherwise a
		// page index.
		SharedPreferences spMainGoto = getSharedPreferences("no_3g", Context.MODE_PRIVATE);
		SharedPreferences.Editor spetMainGoto =spMainGoto.edit();
	
		int iGoto = spMainGoto.getInt("no_3g_goto", -1);
		
		
		
		// For example, requestCode 2 with iGoto 2 marks a local SD recreate and runs the normal
		// flow below, while requestCode 0 with iGoto 3 skips it and clicks the GPS tab.
		boolean bRunOriginalFlow = processIGoTo(iGoto, requestCode);
		if(bRunOriginalFlow == true){
			switch (requestCode) {
			
			case pageWiFiSD:
				spShareMode = getSharedPreferences("spShareMode", Context.MODE_PRIVATE);
				spetShareModeEditor = spShareMode.edit();
				// In share mode, the Wi-Fi function is dropped, EntranceActivity is started with a
				// "share_intent" message and this group finishes, instead of handing the result to
				// the child.
				boolean isFromShareIntent = spShareMode.getBoolean("isFromShareIntent", false);
				if(isFromShareIntent == true){
					if (container != null) {
						container.removeAllViews();
					}
					getApplicationContext().setWiFi_Function(null);
					Intent intent = new Intent(MainActivity.this, EntranceActivity.class);
					intent.putExtra("isWifiConnect", false);
					intent.putExtra("message", "share_intent");
					startActivity(intent);
					finish();
					break;
				}
				else{
					// getCurrentActivity returns the child started last, so each cast below
					// assumes that child matches the request code.
					WiFiSDActivity wifiSdActivity = (WiFiSDActivity) getLocalActivityManager().getCurrentActivity();
					wifiSdActivity.handleActivityResult(requestCode, resultCode, data);
				}
				break;
			case pageLocalSD:
				// A redirect back to local SD rebuilds the page instead of passing the result to
				// the old child.
				if(isLocalSDRecreate == true){
					currentPage = pageLocalSD;
					setPage(currentPage);
					changeButton(currentPage);
				}
				else{
					Log.e("deletebug", "mainActivity2 , resultCode = " + resultCode);
					LocalSDActivity localSDActivity = (LocalSDActivity) getLocalActivityManager().getCurrentActivity();
					localSDActivity.handleActivityResult(requestCode, resultCode, data);
				}
				isLocalSDRecreate = false;

				
				break;
			case pageCamera:
				CameraActivity cameraActivity = (CameraActivity) getLocalActivityManager().getCurrentActivity();
				cameraActivity.handleActivityResult(requestCode, resultCode, data);
				break;
			case pageGPSRecord:
			// The location-source request shares the GPS handling.
			case INTENT_LOCATION_SOURCE_REQUEST_CODE:
				GPSRecordActivity gpsRecordActivity = (GPSRecordActivity) getLocalActivityManager().getCurrentActivity();
				gpsRecordActivity.handleActivityResult(requestCode, resultCode, data);
				break;
			case pageSettings:
				SettingsActivity settingsActivity = (SettingsActivity) getLocalActivityManager().getCurrentActivity();
				settingsActivity.handleActivityResult(requestCode, resultCode, data);
				break;
				
				
			}

			
		}
		else{
			// Any value other than 5 is used directly as a tab index, so it must be 0–4.
			if(iGoto != 5){
				TabButton[iGoto].performClick();
			}
			else{
				TabButton[2].performClick();
			}
		}

	}
	
	//for camera seperate, run original flow must use requestCode to check
	private boolean processIGoTo(int iGoto, int iComeFrom){
		// Every branch resets the preference, so each redirect is acted on once. -1 runs the
		// normal flow and 5 does not; any other value runs the normal flow only when it equals the
		// request code.
		boolean bRunOriginalFlow = false;
		
		if(iGoto == -1){//original
			clearSPNo3G();
			bRunOriginalFlow = true;
		}else if(iGoto == 5){//backToEntrance
			clearSPNo3G();
		}else{
			clearSPNo3G();
			//run original flow if user goes to the same page from whichuser comes 
			if(iGoto == iComeFrom){
				if(iGoto == pageLocalSD){//may recreate
					isLocalSDRecreate = true;
				}
				bRunOriginalFlow = true;				
			}		
		}
		
		return bRunOriginalFlow;
	}
	
	private void clearSPNo3G(){
		SharedPreferences spMainGoto = getSharedPreferences("no_3g", Context.MODE_PRIVATE);
		SharedPreferences.Editor spetMainGoto =spMainGoto.edit();
		// commit writes the value synchronously, so the next onActivityResult reads -1 and finds
		// no redirect.
		spetMainGoto.putInt("no_3g_goto", -1);
		spetMainGoto.commit();
	}
	
	
	/**
	 * previousPage is still the page being left at this point. Only the camera and Wi-Fi SD pages
	 * get the handler; every other page triggers the switch at once with message 0.
	 */
	private void notifyActivityToStop(){
		//if previous page is cameraPage or wifiSD page, stop connection
		if(previousPage == pageCamera){
			CameraActivity mCameraActivity = (CameraActivity) getLocalActivityManager()
					.getActivity("CameraActivity");
			mCameraActivity.stopConnection(mSetPageHandler);
		}else if(previousPage == pageWiFiSD){
			WiFiSDActivity mWiFiSDActivity = (WiFiSDActivity) getLocalActivityManager()
					.getActivity("WiFiSDActivity");
			mWiFiSDActivity.stopConnectionForSetPage(mSetPageHandler);
			
		}else{
			mSetPageHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * The handler is bound to the looper of the thread that creates the activity. It ignores the
	 * message contents and applies currentPage as it is when the message is handled, so a later
	 * change to the page wins.
	 */
	private final Handler mSetPageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e(TAG, "set page handler : current page = " + currentPage);
			setPage(currentPage);
			changeButton(currentPage);
		}
	};

}
