/*
 * Implements a settings screen that swaps between three layouts inside one activity: the main
 * list, the GPS record-mode page and the file-saving-path page. Messages to uiHandler select the
 * layout, and pageFlag records the page for the Back key. Preferences live in the Setting_Record
 * SharedPreferences and get defaults on first launch. The upload account is kept in UploadDB and
 * edited through a login dialog, which starts AutoUploadService or ChangeToLoginService; their
 * progress comes back through AutoUploadUIHandler while the activity is between onResume and
 * onStop. The screen also exports recorded GPS points from MyDB to a timestamped GPX file, and it
 * leaves for EntranceActivity when the application helper reports the screen off.
 */
package com.brarovex.dcasst2.Settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovex.dcasst2.EntranceActivity;
import com.brarovex.dcasst2.HelpActivity;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.GpsDesDialog;
import com.brarovex.dcasst2.common.LoginDialog;
import com.brarovex.dcasst2.common.MessageDialog;
import com.brarovex.dcasst2.common.MyDB;
import com.brarovex.dcasst2.common.ScreenObserver;
import com.brarovex.dcasst2.common.UploadDB;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements ScreenObserver so the application helper can push screen-off events into
 * updateScreenState; onCreate registers the activity and onDestroy removes it.
 */
public class SettingsActivity extends Activity implements ScreenObserver {
	
	/**
	 * Message what codes understood by AutoUploadUIHandler: 101 carries a pending-upload count in
	 * arg1, 102 a last-upload time in obj, 103 a login status tag in arg1.
	 */
	public static final int AUTO_UPDATE_COUNT = 101;
	public static final int AUTO_UPDATE_LAST_TIME = 102;
	public static final int AUTO_UPDATE_SHOW_ACCOUNT_TAG = 103;
	
	/**
	 * Message codes for uiHandler that pick a layout; pageFlag stores the shown page as 0, 1 or 2,
	 * not as these values.
	 */
	final int PAGE_MAIN = 1;
	final int PAGE_GPS_MODE = 2;
	final int PAGE_EXPORT_GPS_FILE = 3;
	final int PAGE_FILE_SAVING_PATH = 4;
	
	/**
	 * Every write through the editor below ends with commit, so each value is stored synchronously
	 * before any later read of the same key.
	 */
	private SharedPreferences SettingData;
	private SharedPreferences.Editor SettingDataEditor;

	ListView lvSettingList;
	SettingListAdapter mSettingListAdapter = null;
	GPSModeListAdapter mGpsModeListAdapter = null;
	/**
	 * One backing list shared by whichever adapter is current; setTitleList and setGPSModeList
	 * clear and refill it, which is why the main click handler matches rows by title text.
	 */
	ArrayList<String> settingList = new ArrayList<String>();
	TextView etDistence, tvMesage, tvMessageTailForEnglish;
	TextView tvPathPrefix;
	EditText etEnterPath;
	Button btnBack, btnSave, btnSend;
	/**
	 * Set only in uiHandler and read by backstep to decide whether Back leaves the activity or
	 * returns to the main page.
	 */
	private int pageFlag;
	
	private String TAG = "SettingsActivity";
	private MyDB db = null;
	private UploadDB mUploadDB = null;
	/**
	 * Snapshot of the stored upload user, taken once in onCreate; it is an empty map when no row
	 * exists or the read threw.
	 */
	HashMap<String, Object> mUserInfo = null;
	
	LoginDialog mLoginDialog;
	GpsDesDialog mGpsDesDialog;
	
	MessageDialog mLoginErrorMessageDialog;
	
	/**
	 * Credentials prefilled into the login dialog; replaced whenever a login submission with a
	 * non-empty account and password is accepted.
	 */
	String mStrAccount = "";
	String mStrPassWord = "";
	AutoUpload mAutoUpLoadListener;
	
	SharedPreferences mSPreferences;
	SharedPreferences.Editor mSPEditor;
	
	/**
	 * Filled from MyDB just before an export; if that query throws, it keeps the value from the
	 * previous export.
	 */
	boolean isGPSHasRecored;
	/**
	 * Captured each time the main page is built; startUploadService also logs initialPath.
	 */
	int initialMode, initialPreView;
	String initialPath;
	
	/**
	 * Every exported file starts with these two lines, then the track written by
	 * writeSimplePoints, then the closing gpx tag.
	 */
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	private static final String TAG_GPX = "<gpx xmlns=\"http://www.vendor.example/GPX/1/1\" " +
			"version=\"1.1\" creator=\"VENDOR\" " +
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			"xsi:schemaLocation=\"Taipei\">";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the display awake for as long as this activity's window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		
		// checkScreenState returns true after calling toMain when the screen is already off; in
		// that case no preferences, listeners or page are set up.
		if (!checkScreenState()) {
			getApplicationContext().registerScreenObserver(this);
			
			MainActivity.setMainButtonEnable(true);
			mAutoUpLoadListener = new AutoUpload();
			SettingData = this.getSharedPreferences("Setting_Record", Activity.MODE_PRIVATE);
			SettingDataEditor = SettingData.edit();
			
			// A non-empty map is expected to contain account and password entries, since both are
			// read without a null check.
			mUserInfo = getUserInfo();
			if (mUserInfo.size() > 0) {
				mStrAccount = mUserInfo.get("account").toString();
				mStrPassWord = mUserInfo.get("password").toString();
			}
			
			// A default of -1 or null marks a key that was never written, so the first launch
			// stores walk mode 0 with 5 meters, DCIM as the save folder and preview on (1).
			int temp = SettingData.getInt("GPS_Mode", -1);
			String tempPath = SettingData.getString("Local_Save_Path", null);
			int tempPreView = SettingData.getInt("Camera_Preview", -1);
			
			if(temp == -1){
				SettingDataEditor.putInt("GPS_Mode", 0);
				SettingDataEditor.putInt("GPS_Distence", 5);
				SettingDataEditor.commit();
			}
			
			if(tempPath == null){
				SettingDataEditor.putString("Local_Save_Path", "DCIM");
				SettingDataEditor.commit();
			}
			
			if(tempPreView == -1){
				SettingDataEditor.putInt("Camera_Preview", 1);
				SettingDataEditor.commit();
			}
			
			// Acts only when both fields are non-empty: it updates the existing user row or
			// inserts a new one. If upload was already on, the service is started or asked to log
			// in again. If upload was off, the switch is turned on in the adapter only, and no
			// service is started here.
			aLoginButtonClick = new LoginDialog.loginButtonListener() {
				
				@Override
				public void onClick(boolean isClick, String account, String password) {
					if (isClick && account.length() > 0 && password.length() > 0) {
						if (getUserInfo().size() > 0) {
							updateUserInfo(1, account, password, -1, -1, -1);
						} else {
							insertUserInfo(account, password);
						}
						
						if (mSettingListAdapter.getmIsUploadOpen() == 1) {
							mSettingListAdapter.setmAccount(account);
							mSettingListAdapter.setmShowAccountTag(0);
							mStrAccount = account;
							mStrPassWord = password;
							updateUIAccount(0);
							startUploadService();
						} else {
							mSettingListAdapter.setmIsUploadOpen(1);
							mSettingListAdapter.setmAccount(account);
							mSettingListAdapter.setmShowAccountTag(0);
							mStrAccount = account;
							mStrPassWord = password;
							updateUIUploadSwitch(1);
							updateUIAccount(0);
						}
					}
				}
			};
			
			// Input that is not an integer leaves the value at 0, and 0 or negative input is
			// ignored. A positive value such as "20" is shown in etDistence and saved as GPS_Mode
			// 3 with GPS_Distence 20; this is the only place mode 3 gets stored.
			aGpsDesButtonListener = new GpsDesDialog.GpsDesButtonListener() {
				
				@Override
				public void onClick(boolean isClick, String gpsDes) {
					int DistenceNum = 0;
					try{
					DistenceNum = Integer.parseInt(gpsDes);
					}catch(NumberFormatException e) {}
					
					if (DistenceNum > 0) {
						etDistence.setText(String.valueOf(DistenceNum));
						SettingDataEditor.putInt("GPS_Mode", 3);
						SettingDataEditor.putInt("GPS_Distence", DistenceNum);
						SettingDataEditor.commit();
					}
				}
			};
			
			// The main page is built through the handler, so the layout setup runs on a later pass
			// of the message loop, not inside onCreate.
			uiHandler.sendEmptyMessage(PAGE_MAIN);
		}
		
	} // end of onCreate();
	
	/**
	 * The same handler is given to both upload services in onResume and taken back in onStop, so
	 * status updates reach this UI only in between.
	 */
	Handler AutoUploadUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i(TAG, "AutoUploadUIHandler.. what = " + msg.what);
			switch(msg.what) {
			case AUTO_UPDATE_COUNT:
				int count = msg.arg1;
				updateUIUploadCount(count);
				break;
				
			case AUTO_UPDATE_LAST_TIME:
				// The time arrives as an object and is parsed from its string form, so the
				// object's toString must be a decimal millisecond count.
				long lastTime = Long.parseLong(msg.obj.toString());
				updateUILastUploadTime(lastTime);
				break;
				
			case AUTO_UPDATE_SHOW_ACCOUNT_TAG:
				int tag = msg.arg1;
				updateUIAccount(tag);
				// The tag rewrites the account subtitle and, for tags 1 to 4, also opens an error
				// dialog.
				showLoginFailDialog(tag);
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		AutoUploadService.setUiHandler(AutoUploadUIHandler);
		ChangeToLoginService.setUiHandler(AutoUploadUIHandler);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AutoUploadService.setUiHandler(null);
		ChangeToLoginService.setUiHandler(null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the most recent helper instances obtained, if any.
		if (this.db != null) {
			this.db.close();
		}
		
		if (mUploadDB != null) {
			mUploadDB.close();
		}
		
		// Dismisses any showing dialog so that it does not stay attached to a window that is being
		// destroyed.
		if (mLoginDialog != null) {
			if (mLoginDialog.isShowing()) {
				mLoginDialog.dismiss();
			}
		}
		
		if (mGpsDesDialog != null) {
			if (mGpsDesDialog.isShowing()) {
				mGpsDesDialog.dismiss();
			}
		}
		
		getApplicationContext().removeScreenObserver(this);
	}
	
	/**
	 * Rebuilds the main list from scratch on every visit. It refills the titles, then creates a
	 * new SettingListAdapter seeded with the saved GPS mode, save path, preview flag, the upload
	 * listener and the stored user's fields.
	 */
	private void setMainContent(){
		setContentView(R.layout.activity_settings);
		setTitleList();
		initialMode = SettingData.getInt("GPS_Mode", 0);
		initialPath = SettingData.getString("Local_Save_Path", "");
		initialPreView = SettingData.getInt("Camera_Preview", 1);

		lvSettingList = (ListView)findViewById(R.id.lv_setting_list);
		mSettingListAdapter = new SettingListAdapter(this, settingList);
		mSettingListAdapter.setGPSMode(initialMode);
		mSettingListAdapter.setSaavingPath(initialPath);
		mSettingListAdapter.setPreView(initialPreView);
		mSettingListAdapter.setAutoUploadListener(mAutoUpLoadListener);
		initUserInfoForAdapter();
		lvSettingList.setAdapter(mSettingListAdapter);
		lvSettingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index, long id) {
				// Rows are identified by their title string, so the GPS, camera and about header
				// titles match no branch and do nothing when tapped.
				String title = settingList.get(index);
				
				if (title.equals(getString(R.string.text_setting_gps_record_type))) {
					uiHandler.sendEmptyMessage(PAGE_GPS_MODE);
					
				}	else if(title.equals(getString(R.string.text_setting_export_gps_file))) {
					// Opens MyDB only to ask whether any GPS point exists and closes it again;
					// writeSimplePoints reopens it for the actual read.
					try{
						initialDB();
						isGPSHasRecored = db.isGPSHasRecord();
					} catch (Exception e) {
						Log.e(TAG, e.getClass() + " , " +  e.getMessage());
					} finally {
						if (db != null) {
							db.close();
						}
					}
					
					if (isGPSHasRecored) {
						saveToGPX();
					} else {
						MessageDialog mMessageDialog = new MessageDialog(SettingsActivity.this);
						mMessageDialog.setMessageText(getString(R.string.msg_gps_no_record_can_export));
						mMessageDialog.setButtonText(getString(R.string.btn_text_confirm));
						
						mMessageDialog.setOnButtonClickListener(new MessageDialog.MessageDialogListner() {

							@Override
							public void onButtonClick(boolean click) {
							}
						});

						mMessageDialog.show();
					}
					
				}	else if(title.equals(getString(R.string.text_setting_file_saving_path))) {
					uiHandler.sendEmptyMessage(PAGE_FILE_SAVING_PATH);
					
				}	else if(title.equals(getString(R.string.text_setting_photo_preview))) {
					
					// Flips the flag between 1 and 0 and saves it; a missing key reads as 0 here,
					// so the first tap would store 1.
					if(SettingData.getInt("Camera_Preview", 0) == 1){
						mSettingListAdapter.setPreView(0);
						SettingDataEditor.putInt("Camera_Preview", 0);
						SettingDataEditor.commit();
					} else {
						mSettingListAdapter.setPreView(1);
						SettingDataEditor.putInt("Camera_Preview", 1);
						SettingDataEditor.commit();
					}
					
					mSettingListAdapter.notifyDataSetChanged();
				} else if(title.equals(getString(R.string.text_setting_help))) {
					Intent intent = new Intent(SettingsActivity.this, HelpActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("Path", "Setting");
					intent.putExtras(bundle);
					// Starts the activity through the parent activity with request code 4, so this
					// assumes the activity runs embedded in a parent; getParent returns null
					// otherwise.
					getParent().startActivityForResult(intent, 4);
				} else if(title.equals(getString(R.string.text_setting_version_update))) {
					
					// Opens the store listing for this package through a market URI.
					Intent intent = new Intent("android.intent.action.VIEW",Uri.parse("market://details?id=com.brarovex.dcasst2"));
					startActivity(intent);
					
				} else if(title.equals(getString(R.string.text_setting_account))) {
					
					showLoginDialog();
				} else if(title.equals(getString(R.string.text_setting_privacy_policy))) {
					
					Intent privacyIntent = new Intent("android.intent.action.VIEW");
					privacyIntent.setData(Uri.parse(getString(R.string.text_setting_privacy_policy_url)));
					startActivity(privacyIntent);
				}
			}
		});
	}
	
	/**
	 * Shown when creating or writing the GPX file throws an IOException; because the listener is
	 * empty, confirming has no further effect.
	 */
	private void sdcardNoSpace() {
		try {
			
			MessageDialog mMessageDialog = new MessageDialog(this);
			mMessageDialog.setMessageText(getString(R.string.sdcard_no_space));
			mMessageDialog.setButtonText(getString(R.string.btn_text_confirm));
			
			mMessageDialog.setOnButtonClickListener(new MessageDialog.MessageDialogListner() {

				@Override
				public void onButtonClick(boolean click) {
				}
			});

			mMessageDialog.show();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies each stored user field into the adapter only when it is present. A last_update_time
	 * of 0 or less leaves the time text unset. The pending count comes from AutoUploadService's
	 * static list size and is read only when a user exists.
	 */
	private void initUserInfoForAdapter() {
		if (mUserInfo.size() > 0) {
			if (mUserInfo.get("account") != null) {
				String account = mUserInfo.get("account").toString();
				mSettingListAdapter.setmAccount(account);
			}
			
			if (mUserInfo.get("show_account_tag") != null) {
				int showAccountTag = Integer.parseInt(mUserInfo.get("show_account_tag").toString());
				mSettingListAdapter.setmShowAccountTag(showAccountTag);
			}
			
			if (mUserInfo.get("is_upload_open") != null) {
				int isUploadOpen = Integer.parseInt(mUserInfo.get("is_upload_open").toString());
				mSettingListAdapter.setmIsUploadOpen(isUploadOpen);
			}
			
			if (mUserInfo.get("last_update_time") != null) {
				long lastUpdateTime = Long.parseLong(mUserInfo.get("last_update_time").toString());
				if (lastUpdateTime > 0) {
					String strLastupdateTime = convertFromLongToString(lastUpdateTime);
					mSettingListAdapter.setmStrLastUpdateTime(strLastupdateTime);
				}
			}
			
			int uploadCount = AutoUploadService.getmUploadlistSize();
			mSettingListAdapter.setmUploadCount(uploadCount);
		}
	}
	
	/**
	 * The order of these additions decides the row order of the main list.
	 */
	private void setTitleList(){
		settingList.clear();
		//gps
		settingList.add(getString(R.string.text_setting_gps));
		//gps record
		settingList.add(getString(R.string.text_setting_gps_record_type));
		//export gps
		settingList.add(getString(R.string.text_setting_export_gps_file));
		//camera
		settingList.add(getString(R.string.text_setting_camera));
		//保存路徑
		settingList.add(getString(R.string.text_setting_file_saving_path));
		//about
		settingList.add(getString(R.string.text_setting_about));
		//更新
		settingList.add(getString(R.string.text_setting_version_update));
		//help
		settingList.add(getString(R.string.text_setting_help));
		//Privacy policy
		settingList.add(getString(R.string.text_setting_privacy_policy));
	}
	
	/**
	 * Modes 0, 1 and 2 are preset distances of 5, 10 and 15 meters, and mode 3 is custom. For a
	 * preset, the message shows the stored distance and the edit field is hidden; for custom, the
	 * stored distance goes into the field.
	 */
	private void setGPSRecordModeContent(){
		setContentView(R.layout.activity_gps_mode);
		etDistence = (TextView)findViewById(R.id.et_distance);
		tvMesage = (TextView)findViewById(R.id.tv_message);
		tvMessageTailForEnglish = (TextView)findViewById(R.id.tv_message_tail_for_english);
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(btnBackClick);
		
		// This local initialMode shadows the field and is used only to set up this page.
		int initialMode = SettingData.getInt("GPS_Mode", 0);
		int initialDistence = SettingData.getInt("GPS_Distence", 5);
		Log.d(TAG, "mode = " + initialMode + ", Distence = " + initialDistence);
		
		setGPSModeList();
		lvSettingList = (ListView)findViewById(R.id.lv_gps_mode_list);
		mGpsModeListAdapter = new GPSModeListAdapter(this, settingList);
		lvSettingList.setAdapter(mGpsModeListAdapter);
		
		if(initialMode == 0 || initialMode == 1 || initialMode == 2 ) {
			etDistence.setVisibility(View.GONE);
			tvMessageTailForEnglish.setVisibility(View.GONE);
			
			// Word order depends on the language. Chinese puts the number before the message text;
			// other languages put it after and append the meters string, so a distance of 10 reads
			// message, 10, meters.
			if (isZHLanguage()){
				tvMesage.setText(initialDistence + getString(R.string.text_setting_to_record)); 
			}else{
				tvMesage.setText(getString(R.string.text_setting_to_record) + initialDistence + getString(R.string.text_meters));
			}
			
		} else if(initialMode == 3) {
			etDistence.setVisibility(View.VISIBLE);
			
			if (!isZHLanguage()) {
				tvMessageTailForEnglish.setVisibility(View.VISIBLE);
			}
			
			etDistence.setText(String.valueOf(initialDistence));
			tvMesage.setText(getString(R.string.text_setting_to_record));
		}
		
		mGpsModeListAdapter.setSelection(initialMode);
		
		// Each preset row writes its mode and its fixed distance together. Row 3 only shows the
		// field with the saved distance; mode 3 is stored later, when the distance dialog returns
		// a positive number.
		lvSettingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index, long id) {
				switch(index) {
				case 0:
					etDistence.setVisibility(View.GONE);
					tvMessageTailForEnglish.setVisibility(View.GONE);
					if (isZHLanguage()) {
						tvMesage.setText("5" + getString(R.string.text_setting_to_record));
					} else {
						tvMesage.setText(getString(R.string.text_setting_to_record) + "5" + getString(R.string.text_meters));
					}
					SettingDataEditor.putInt("GPS_Mode", 0);
					SettingDataEditor.putInt("GPS_Distence", 5);
					SettingDataEditor.commit();
					mGpsModeListAdapter.setSelection(0);
					break;
					
				case 1:
					etDistence.setVisibility(View.GONE);
					tvMessageTailForEnglish.setVisibility(View.GONE);
					if (isZHLanguage()) {
						tvMesage.setText("10" + getString(R.string.text_setting_to_record));
					} else {
						tvMesage.setText(getString(R.string.text_setting_to_record) + "10" + getString(R.string.text_meters));
					}
					SettingDataEditor.putInt("GPS_Mode", 1);
					SettingDataEditor.putInt("GPS_Distence", 10);
					SettingDataEditor.commit();
					mGpsModeListAdapter.setSelection(1);
					break;
					
				case 2:
					etDistence.setVisibility(View.GONE);
					tvMessageTailForEnglish.setVisibility(View.GONE);
					if (isZHLanguage()) {
						tvMesage.setText("15" + getString(R.string.text_setting_to_record));
					} else {
						tvMesage.setText(getString(R.string.text_setting_to_record) + "15" + getString(R.string.text_meters));
					}
					SettingDataEditor.putInt("GPS_Mode", 2);
					SettingDataEditor.putInt("GPS_Distence", 15);
					SettingDataEditor.commit();
					mGpsModeListAdapter.setSelection(2);
					break;
					
				case 3:
					etDistence.setVisibility(View.VISIBLE);
					if (!isZHLanguage()) {
						tvMessageTailForEnglish.setVisibility(View.VISIBLE);
					}
					tvMesage.setText(getString(R.string.text_setting_to_record)); 
					int Distence = SettingData.getInt("GPS_Distence", 5);
					etDistence.setText(String.valueOf(Distence));
					mGpsModeListAdapter.setSelection(3);
					break;
				}
			}
		});
		
		
	  // Tapping the distance field opens the dialog instead of editing in place, and the dialog
	  // starts with the field's current trimmed text.
	  etDistence.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGpsDesDialog();
			}
	  });
	}
	
	private void setGPSModeList(){
		settingList.clear();
		//walk
		settingList.add(getString(R.string.text_setting_gps_walk));
		//bike
		settingList.add(getString(R.string.text_setting_gps_bike));
		//car
		settingList.add(getString(R.string.text_setting_gps_car));
		//custom
		settingList.add(getString(R.string.text_setting_gps_custom));
	}
	
	/**
	 * Names the file gpslog_ followed by the four-digit year and the zero-padded month, day, hour
	 * and minute; month 3, day 7, hour 9 and minute 5 give the digits 03070905 after the year. A
	 * second export in the same minute reuses the name, and FileWriter truncates the existing
	 * file.
	 */
	private void saveToGPX() {
		int mon, day, Hour, mimute; 
		String mon_s, day_s, Hour_s, mimute_s;
		Calendar mCalendar = Calendar.getInstance();
		// Calendar months count from 0, so 1 is added before padding.
		mon =  (mCalendar.get(Calendar.MONTH)) + 1;
		
		mon_s = "" + mon;
		if(mon < 10){
			mon_s = "0" + mon_s;
		}
		
		day = mCalendar.get(Calendar.DAY_OF_MONTH);
		day_s = "" + day;
		if(day < 10){
			day_s = "0" + day_s;
		}
		
		Hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		Hour_s = "" + Hour;
		if(Hour < 10){
			Hour_s = "0" + Hour_s;
		}
		
		mimute = mCalendar.get(Calendar.MINUTE);
		mimute_s = "" + mimute;
		if(mimute < 10){
			mimute_s = "0" + mimute_s;
		}
		
		String filePath = CommonData.GPX_STORAGE_PATH + "gpslog_" + mCalendar.get(Calendar.YEAR)
				+ mon_s + day_s + Hour_s + mimute_s + ".gpx";
		
		File dir = new File(CommonData.GPX_STORAGE_PATH);
		// The result of mkdirs is not checked; a directory that cannot be made shows up as an
		// IOException from createNewFile, which opens the no-space dialog.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		File file = new File(filePath);
		try {
			file.createNewFile();
			writeGpxFile(file);
			
			Toast.makeText(this, getString(R.string.text_setting_gpx_export_to) + " " + filePath, Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			sdcardNoSpace();
			e.printStackTrace();
		}
	}
	
	/**
	 * The writer is closed in finally, so the file handle is released even when a write throws;
	 * the exception still propagates to saveToGPX.
	 */
	private void writeGpxFile(File target) throws IOException {
		Writer writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(target));
			writer.write(XML_HEADER + "\n");
			writer.write(TAG_GPX + "\n");
			writeSimplePoints(writer);
			writer.write("</gpx>");
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	/**
	 * Writes the track opener, then one trkpt per row of queryForWriteGPX, then the segment and
	 * track closers. Columns are read by position: 0 longitude, 1 latitude, 2 altitude, 3 record
	 * time. Any exception inside the read loop is logged and swallowed, the closing tags are still
	 * written, and the cursor and MyDB are closed in finally.
	 */
	private void writeSimplePoints(Writer fw) throws IOException {
		StringBuffer out = null;
		
		StringBuffer trk_sb = new StringBuffer();
		trk_sb.append("\t<trk>\n");
		trk_sb.append("\t\t<name>"+getString(R.string.app_name)+" Track</name>\n");
		trk_sb.append("\t<trkseg>\n");
		fw.write(trk_sb.toString());
		
		Cursor user = null;
		
		try {
			initialDB();
			user = db.queryForWriteGPX();
			if(user.getCount() > 0) {
				user.moveToFirst();
				
				for(int i = 0; i < user.getCount(); i++ ) {
					out = new StringBuffer();
					String lon = user.getString(0);
					String lat = user.getString(1);
					String alt = user.getString(2);
					String rec_time = user.getString(3);
					
					out.append("\t<trkpt lat=\"" + lat+ "\" lon=\"" + lon + "\">\n");
					out.append("\t\t<ele>" + alt + "</ele>\n");
					// The record time is stored as a millisecond string; a non-numeric value
					// throws, which ends the loop through the catch below.
					out.append("\t\t<time>" + pointDateFormatter.format(new Date(Long.parseLong(rec_time))) + "</time>\n");
					out.append("\t</trkpt>\n");
					
					fw.write(out.toString());
					
					// The loop is bounded by getCount, so iteration stops after the last row no
					// matter what this check does.
					if (!user.isAfterLast()) {
						user.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getClass() + " , " +  e.getMessage());
			Log.d(TAG, "gps write error: " + e.toString());
		} finally {
			if (user != null) {
				user.close();
			}
			
			if (db != null) {
				db.close();
			}
		}
		
		StringBuffer trk_esb = new StringBuffer();
		trk_esb.append("\t\t</trkseg>\n");
		trk_esb.append("\t</trk>\n");
		fw.write(trk_esb.toString());
	}
	
	/**
	 * Shared by both sub-pages; it sends them back to the main page, which is rebuilt.
	 */
	private View.OnClickListener btnBackClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			uiHandler.sendEmptyMessage(PAGE_MAIN);
		}
	};
	
	/**
	 * The user edits only the part after the CommonData.LOCAL_DEFAULT_PATH prefix, and the entry
	 * is saved only if checkSavePath confirms a directory. The Save button is disabled while the
	 * check runs and re-enabled after either outcome.
	 */
	private void setFileSavingPath() {
		setContentView(R.layout.activity_file_saving_path);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(btnBackClick);
		btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnSave.setEnabled(false);
				String tempPath = etEnterPath.getText().toString();
				boolean isPathExistsOrCanBeCreate = checkSavePath(tempPath);
				if(isPathExistsOrCanBeCreate) {
					SettingDataEditor.putString("Local_Save_Path", tempPath);
					SettingDataEditor.commit();
					uiHandler.sendEmptyMessage(PAGE_MAIN);
				} else {
					Toast.makeText(SettingsActivity.this, getString(R.string.text_cannot_create_folder), Toast.LENGTH_SHORT).show();
				}
				btnSave.setEnabled(true);
			}
		});
		
		tvPathPrefix = (TextView) findViewById(R.id.tv_path_prefix);
		tvPathPrefix.setText(CommonData.LOCAL_DEFAULT_PATH);
		
		etEnterPath = (EditText) findViewById(R.id.et_enter_path);
		String path = SettingData.getString("Local_Save_Path", "DCIM");
		etEnterPath.setText(path);
	}
	
	/**
	 * Appends the entered text to CommonData.IMAGE_DOWNLOAD_PATH. Returns true when the result is
	 * an existing directory or one that mkdirs just created, and false for an existing plain file
	 * or a failed mkdirs. An empty entry tests the base path itself.
	 */
	private boolean checkSavePath(String aLocalPath) {
		boolean result = false;
		
		File file = new File(CommonData.IMAGE_DOWNLOAD_PATH + aLocalPath);
		
		if (!file.exists()) {
			if (file.mkdirs()) {
				if (file.isDirectory()) {
					result = true;
				}
			}
		} else {
			if (file.isDirectory()) {
				result = true;
			}
		}
		
		return result;
	}
	
	public void backstep() {
		// pageFlag: 0 = main page, 1 = GPS mode page, 2 = file saving path page
		switch (pageFlag) {
			case 0:
				// Clears any queued page messages before leaving, so no layout is rebuilt on an
				// activity that is finishing.
				uiHandler.removeCallbacksAndMessages(null);
				Intent i = new Intent(this,EntranceActivity.class);
				startActivity(i);
				finish();
				break;
			case 1:
				uiHandler.sendEmptyMessage(PAGE_MAIN);
				break;
			case 2:
				uiHandler.sendEmptyMessage(PAGE_MAIN);
				break;
		}
	}
  
	/**
	 * Consumes Back so the system never finishes the activity directly; all other keys get the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Log.i(TAG, "KeyEvent.KEYCODE_BACK ; pageFlag = " + pageFlag);
				backstep();
				bool = true;
				break;
	
			default:
				bool = super.onKeyDown(keyCode, event);
				break;
		}
		
		return bool;
	}
	
	/**
	 * The single entry point for page changes: each case sets pageFlag and then replaces the whole
	 * content view.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PAGE_MAIN:
					pageFlag = 0;
					setMainContent();
					break;
				case PAGE_GPS_MODE:
					pageFlag = 1;
					setGPSRecordModeContent();
					break;
				case PAGE_FILE_SAVING_PATH:
					
					pageFlag = 2;
					setFileSavingPath();
					break;
					
			}
		}
	};

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	
	//ways of auto upload
	public class AutoUpload implements SettingListAdapter.AutoUploadListener {
		/**
		 * Code 0 turns the switch on and code 1 turns it off. With a stored user, the choice is
		 * saved to UploadDB, and the service flag is set on or off. Without a user, the switch is
		 * forced back off, and turning it on opens the login dialog, whose listener turns the
		 * switch on once credentials are stored.
		 */
		@Override
		public void autoUpload(int code) {
			
			Log.i(TAG, "autoUpload()...");
			
			if (getUserInfo().size() > 0) {
				
				//open
				if (code == 0) {
					Log.d(TAG, "has user , switch open");
					// Only the isUploadOpen argument carries a value here; account and password
					// are passed empty and the other fields -1.
					updateUserInfo(1, "", "", -1, 1, -1);
					mSettingListAdapter.setmIsUploadOpen(1);
					updateUIUploadSwitch(1);
					startUploadService();
				} else if(code == 1) {
					Log.d(TAG, "switch close");
					updateUserInfo(1, "", "", -1, 0, -1);
					mSettingListAdapter.setmIsUploadOpen(0);
					updateUIUploadSwitch(0);
					turnOffAutoUpload();
				}
				
			} else {
				
				if (code == 0) {
					Log.d(TAG, "not has user , switch open");
					mSettingListAdapter.setmIsUploadOpen(0);
					updateUIUploadSwitch(0);
					showLoginDialog();
				} else if (code == 1) {
					Log.d(TAG, "switch close");
					mSettingListAdapter.setmIsUploadOpen(0);
					updateUIUploadSwitch(0);
				}
			}
		}
	}
	
	LoginDialog.loginButtonListener aLoginButtonClick;
	GpsDesDialog.GpsDesButtonListener aGpsDesButtonListener;
	
	/**
	 * Reads the user record through a fresh UploadDB helper, closed in finally, and on success
	 * adds str_last_update_time. Any exception, such as a missing or non-numeric last_update_time,
	 * is logged, and whatever map was obtained is returned, possibly the empty default.
	 */
	private HashMap<String, Object> getUserInfo() {
		Log.i(TAG, "getUserInfo()");
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		
		try {
			initialUploadDB();
			resultMap = mUploadDB.getUserInfo();
			
			if (resultMap.size() > 0) {
				long lastUpdateTime = Long.parseLong(resultMap.get("last_update_time").toString());
				String strLastUpdateTime = convertFromLongToString(lastUpdateTime);
				resultMap.put("str_last_update_time", strLastUpdateTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "ERROR getUserInfo(): " + e.getClass() + " ," + e.getMessage());
		} finally {
			if (mUploadDB != null) {
				mUploadDB.close();
			}
		}
		
		return resultMap;
	}
	
	/**
	 * Like the other UploadDB calls, this opens the helper through initialUploadDB and closes it
	 * in finally, so no helper stays open between calls.
	 */
	private void updateUserInfo(int aId, String aAccount, String aPassword, int aShowAccountTag, int aIsUploadOpen, long aLastUpdateTime) {
		Log.i(TAG, "updateUserInfo()");
		
		try {
			initialUploadDB();
			mUploadDB.updateUserInfo(aAccount, aPassword, aShowAccountTag, aIsUploadOpen, aLastUpdateTime);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "ERROR updateUserInfo(): " + e.getClass() + " ," + e.getMessage());
		} finally {
			if (mUploadDB != null) {
				mUploadDB.close();
			}
		}
	}
	
	private void insertUserInfo(String aAccount, String aPassword) {
		Log.i(TAG, "insertUserInfo()");
		
		try {
			initialUploadDB();
			mUploadDB.insertUploadUser(aAccount, aPassword);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "ERROR insertUserInfo(): " + e.getClass() + " ," + e.getMessage());
		} finally {
			if (mUploadDB != null) {
				mUploadDB.close();
			}
		}
	}
	
	/**
	 * Replaces mUploadDB on every call; each caller closes the helper itself.
	 */
	private void initialUploadDB() {
		mUploadDB = UploadDB.getUserDB(getApplicationContext());
	}
	
	private void initialDB() {
		db = MyDB.getUserDB(getApplicationContext());
	}
	
	/**
	 * Returns an empty string for 0 or a negative time; otherwise it returns the yyyy/MM/dd HH:mm
	 * form in the default time zone.
	 */
	private String convertFromLongToString(long aLastUploadTime) {
		String result = "";
		
		if (aLastUploadTime > 0) {
			Date date = new Date(aLastUploadTime);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			result = sdf.format(date);
		}
		
		return result;
	}
	
	/**
	 * Redraws the list from adapter state, so callers must call setmIsUploadOpen before this.
	 */
	private void updateUIUploadSwitch(int value) {
		Log.i(TAG, "updateUIUploadSwitch()...");
		mSettingListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Updates the visible subtitle row in place, found by its view tag. Tag 0 shows the account;
	 * tags 1 to 3 show the incorrect-credentials text; tags 4 and 5 show the account with a
	 * no-space or logging-in note. Other tags, or a row not on screen, leave the text unchanged.
	 */
	private void updateUIAccount(int showAccountTag) {
		String account = mSettingListAdapter.getmAccount();
		TextView subtitle = (TextView) lvSettingList.findViewWithTag("tv_account_subtitle");
		
		if (subtitle != null) {
			if (showAccountTag == 0) {
				subtitle.setText(account);
			} else if (showAccountTag == 1 || showAccountTag == 2 || showAccountTag == 3) {
				subtitle.setText(getString(R.string.text_setting_incorrect_account_or_password));
			} else if (showAccountTag == 4) {
				subtitle.setText(account + " (" + getString(R.string.text_no_available_space) + ")");
			} else if (showAccountTag == 5) {
				subtitle.setText(account + " (" + getString(R.string.text_log_in_ing) + ")");
			}
		}
	}
	
	/**
	 * Stores the count in the adapter, then shows it only when it is positive and upload is on; 7
	 * gives "(7)", anything else clears the text.
	 */
	private void updateUIUploadCount(int aCount) {
		mSettingListAdapter.setmUploadCount(aCount);
		int isUploadOpen = mSettingListAdapter.getmIsUploadOpen();
		
		TextView tvUploadCount = (TextView) lvSettingList.findViewWithTag("tv_upload_count");
		if (tvUploadCount != null) {
			if (aCount > 0 && isUploadOpen == 1) {
				tvUploadCount.setText("(" + aCount + ")");
			} else {
				tvUploadCount.setText("");
			}
		}
	}
	
	/**
	 * Non-positive times are ignored completely, so the adapter and the row keep their previous
	 * text.
	 */
	private void updateUILastUploadTime(long aLastTime) {
		if (aLastTime > 0) {
			String strLastupdateTime = convertFromLongToString(aLastTime);
			mSettingListAdapter.setmStrLastUpdateTime(strLastupdateTime);
			
			TextView tvSubtitle = (TextView) lvSettingList.findViewWithTag("tv_update_last_time");
			if (tvSubtitle != null) {
				if (strLastupdateTime != null && strLastupdateTime.length() > 0) {
					tvSubtitle.setText(getString(R.string.text_setting_last_time_upload) + " " + strLastupdateTime);
				} else {
					tvSubtitle.setText("");
				}
			}
		}
	}
	
	/**
	 * Cancels any showing login dialog first; while either service is logging in, no new dialog
	 * opens, so the user sees none.
	 */
	private void showLoginDialog() {
		if (mLoginDialog != null) {
			if (mLoginDialog.isShowing()) {
				mLoginDialog.cancel();
			}
		}
		
		if (!AutoUploadService.isLogIning && !ChangeToLoginService.isLogIning) {
			mLoginDialog = new LoginDialog(this);
			mLoginDialog.setOnButtonClickListener(aLoginButtonClick);
			mLoginDialog.setAccount(mStrAccount);
			mLoginDialog.setPassword(mStrPassWord);
			mLoginDialog.show();
			// Clearing these flags lets the dialog's fields take focus and raise the soft
			// keyboard.
			mLoginDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		} else {
			Log.i(TAG, "log in ing... please wait log in down!");
		}
	}
	
	
	private void showGpsDesDialog() {
		if (mGpsDesDialog != null) {
			if (mGpsDesDialog.isShowing()) {
				mGpsDesDialog.cancel();
			}
		}
		
		mGpsDesDialog = new GpsDesDialog(this);
		mGpsDesDialog.setOnButtonClickListener(aGpsDesButtonListener);
		String text = etDistence.getText().toString().trim();
		mGpsDesDialog.setGpsdes(text);
		mGpsDesDialog.show();
		mGpsDesDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	
	/**
	 * Tags 1 to 4 map to error messages, and 0, 5 or any other tag shows nothing. A showing error
	 * dialog is cancelled first, so only one is on screen.
	 */
	private void showLoginFailDialog(int tag) {
	
		boolean canShow = true;
		String text = "";

		switch (tag) {
		case 1:
			text = getString(R.string.text_setting_incorrect_account_or_password);
			break;
		case 2:
			text = getString(R.string.text_setting_wrong_email);
			break;
		case 3:
			text = getString(R.string.text_setting_wrong_passwoed);
			break;
		case 4:
			text = getString(R.string.text_no_available_space);
			break;																		
		default:
			canShow = false;
			break;
		}
		
		if (canShow) {
			if (mLoginErrorMessageDialog != null) {
				if (mLoginErrorMessageDialog.isShowing()) {
					mLoginErrorMessageDialog.cancel();
				}
			}
			
			mLoginErrorMessageDialog = new MessageDialog(this);
			mLoginErrorMessageDialog.setMessageText(text);
			mLoginErrorMessageDialog.setButtonText(getString(R.string.btn_text_confirm));
			mLoginErrorMessageDialog.setOnButtonClickListener(new MessageDialog.MessageDialogListner() {
				
				@Override
				public void onButtonClick(boolean click) {}
			});
			
			mLoginErrorMessageDialog.show();
		}
	}
	
	
	/**
	 * Sets the static on-flag first. If the service is not alive, it is started. If it is alive,
	 * ChangeToLoginService is started to log in again, unless either service is already logging
	 * in.
	 */
	private void startUploadService() {
		Log.i(TAG, "startUploadService()");
		
		AutoUploadService.setIsAutoUploadON(true);
		
		if (!AutoUploadService.isServiceALive) {
			Log.i(TAG, "startUploadService(), path = " + CommonData.IMAGE_ORIGIONAL_PATH + initialPath);
			
			Intent intent = new Intent(this, AutoUploadService.class);
			startService(intent);
		} else {
			if (!AutoUploadService.isLogIning && !ChangeToLoginService.isLogIning) {
				Intent intent = new Intent(this, ChangeToLoginService.class);
				startService(intent);
			} else {
				Log.i(TAG, "log in ing... please wait log in down!");
			}
		}
	}
	
	/**
	 * Only clears the static flag; no service is stopped here.
	 */
	private void turnOffAutoUpload() {
		Log.i(TAG, "turnOffAutoUpload()");
		
		AutoUploadService.setIsAutoUploadON(false);
	}
	
	/**
	 * Only zh-CN and zh-TW match; zh-HK or a locale with no country uses the non-Chinese word
	 * order.
	 */
	private boolean isZHLanguage() {
		boolean iszh = false;
		String lan = this.getLocaleLanguage();
		if (lan.equals("zh-CN") || lan.equals("zh-TW")) {
			iszh = true;
		}
		
		return iszh;
	}
	
	/**
	 * Builds language-country, such as en-US; a locale with an empty country gives a trailing
	 * hyphen, such as "en-".
	 */
	private String getLocaleLanguage() {
		Locale l = Locale.getDefault();
		return String.format("%s-%s", l.getLanguage(),l.getCountry());
	}
	
	/**
	 * Only screen-off events act, by calling toMain; every other state is ignored.
	 */
	@Override
	public void updateScreenState(int aScreenState) {
		if (aScreenState == ApplicationHelper.SCREENSTATE_OFF) {
			Log.d(TAG, "updateScreenState(), SCREENSTATE_OFF !");
			toMain();
		}
	}

	@Override
	public boolean checkScreenState() {
		boolean result = false;
		
		if (getApplicationContext().getScreenState() == ApplicationHelper.SCREENSTATE_OFF) {
			result = true;
			toMain();
		}
		
		Log.d(TAG, "checkScreenState(), result = " + result);
		
		return result;
	}
	
	/**
	 * When getGlobalWiFi_Function and getGlobalPTPIPFunction both return null, only the helper's
	 * screen state is reset and the activity stays. Otherwise, pending page messages are cleared
	 * and the activity hands over to EntranceActivity and finishes.
	 */
	private void toMain() {
		if (getApplicationContext().getGlobalWiFi_Function() == null && getApplicationContext().getGlobalPTPIPFunction() == null) {
			getApplicationContext().setScreeaStateInit();
		} else {
			uiHandler.removeCallbacksAndMessages(null);
			Intent i = new Intent(this,EntranceActivity.class);
			startActivity(i);
			finish();
		}
	}
	
	/**
	 * Formats GPX point times as yyyy-MM-dd'T'HH:mm:ss followed by a literal Z; it is used only
	 * from writeSimplePoints.
	 */
	private SimpleDateFormat pointDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/**
	 * Covariant override so that the calls in this class reach ApplicationHelper's screen-state
	 * and observer methods; the cast requires the application object to be an ApplicationHelper.
	 */
	@Override
	public ApplicationHelper getApplicationContext() {
		return (ApplicationHelper) super.getApplicationContext();
	}
}
