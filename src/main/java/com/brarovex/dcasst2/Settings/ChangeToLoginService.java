/*
 * Runs a background login to the cloud upload account and reports progress as a numeric status
 * tag, both to the upload database and to a UI Handler. onHandleIntent loads the saved account,
 * checks that Wi-Fi has a usable address and is not a camera hotspot, and then logs in. A
 * successful login chains to an access-token request, and the results are copied into the shared
 * user store. Whatever the outcome, isLogIning is cleared before the final tag is written, and
 * setLoginError passes the result to AutoUploadService. State is shared through static fields, so
 * every instance and the UI see the same login flags and handler.
 */
package com.brarovex.dcasst2.Settings;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amazonaws.services.s3.AmazonS3Client;
import com.brarovex.dcasst2.biggod.api.BenQUser;
import com.brarovex.dcasst2.biggod.api.ExecuteListener;
import com.brarovex.dcasst2.biggod.api.ResultController;
import com.brarovex.dcasst2.common.UploadDB;

import java.util.HashMap;

public class ChangeToLoginService extends IntentService {

	static final String TAG = "ChangeToLoginService";

	private UploadDB mUploadDB = null;

	private String mAccount = "";
	private String mPassword = "";

	private int mIsUploadOpen = 1;

	/**
	 * Set when the server reports zero total or free space. It overrides every other tag with 4,
	 * and it is reset at the start of each request.
	 */
	private boolean mIsNoAvailableSpace = false;

	/**
	 * Static so other code can ask whether a login is in progress. While it is true, both tag
	 * methods report 5.
	 */
	public static boolean isLogIning = false;

	/**
	 * Static and set from outside. Messages are posted to whichever handler was set last, and none
	 * are sent while it is null.
	 */
	private static Handler mUiHandler = null;

	/**
	 * Static result of the last completed login: true after a failed login or token step, false
	 * after success. It is cleared in onCreate.
	 */
	private static boolean mLoginError = false;

	private String mMemberId;
	private String mTotalSpace;
	private String mFreeSpace;
	private String mProductType;
	private String mCode;
	private String mSpace;
	private String mGoodDate;

	private String token_MemberId;
	private String token_SessionToken;
	private String token_AccessKeyId;
	private String token_SecretAccessKey;
	private String token_Expiredate;
	private String token_BucketName;
	private String token_Fullpath;
	private String token_Thumbnailpath;

	private String mSpaceInfo;

	private ResultController rCtrl;

	private AmazonS3Client s3Client = null;

	public static boolean getLoginErrer() {

		return mLoginError;
	}

	/** Constructor*/
	public ChangeToLoginService() {

		super("ChangeToLoginService");
	}

	/**
	 * UI Handler
	 * @param aHandler
	 */
	public static void setUiHandler( Handler aHandler ) {

		mUiHandler = aHandler;
	}

	/**
	 * Clears the shared flags, so a new service instance starts with no error and no login in
	 * progress.
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		mLoginError = false;

		this.isLogIning = false;

	}

	@Override
	public void onDestroy() {

		this.isLogIning = false;

		if( mUploadDB != null ) {

			mUploadDB.close();
		}

		super.onDestroy();
	}

	/**
	 * Raising isLogIning before the first tag updates makes them report 5, meaning logging in.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		this.isLogIning = true;

		mIsNoAvailableSpace = false;

		// show "Auto upload Login ..."
		updateDBShowAccountTag(false);
		updateUIShowAccountTag(false);

		// get user login
		getUserInfo();

		// Offline, isLogIning is cleared before the updates, so they report tag 0 and show the
		// user name rather than an error. The login error flag is not changed on this path.
		if( checkNetWork() == true ) {

			processLogin();
		} else {

			// finish login process
			this.isLogIning = false;

			// show "Auto upload show user name"
			updateDBShowAccountTag(true);
			updateUIShowAccountTag(true);
		}
	}

	/**
	 * Returns true only when there is an available active network and the Wi-Fi connection has a
	 * nonzero IP address. Even then, SSIDs matching the camera hotspot patterns force false.
	 */
	private boolean checkNetWork() {

		Log.i(TAG, "checkNetWork()...");

		boolean result = false;

		ConnectivityManager CM = ( ConnectivityManager )getSystemService( Context.
		CONNECTIVITY_SERVICE );

		NetworkInfo info = CM.getActiveNetworkInfo();

		if( info != null && info.isAvailable() ) {

			WifiManager wm = ( WifiManager )getSystemService( Context.WIFI_SERVICE );

			WifiInfo wi = wm.getConnectionInfo();
			// The SSID is lowercased before each match, so the patterns match in any case. The
			// first pattern also needs a name longer than 18 characters: a matching 19-character
			// SSID is rejected, while a 12-character one is not.
			String ssid = wi.getSSID();

			int ipAddress = wi.getIpAddress();

			if( ipAddress == 0 ) {

				result = false;

			} else if( ipAddress != 0 ) {

				result = true;
			}

			// benq camera wifi
			if( ssid.toLowerCase().contains( "benq_" ) && ssid.length() > 18 ) {

				result = false;
			}

			// Transcend camera wifi
			if( ssid.toLowerCase().contains( "wlansd" ) ) {

				result = false;
			}

			// FLASHAIR camera wifi
			if( ssid.toLowerCase().contains( "flashair" ) ) {

				result = false;
			}
		}

		Log.i(TAG, "checkNetWork(), result = " + result);

		return result;
	}

	private void initialDB() {

		mUploadDB = UploadDB.getUserDB( getApplicationContext() );
	}

	/**
	 * When the database returns no rows, the account and password stay empty strings and the login
	 * is attempted with them. Any exception is logged, and the database is closed either way.
	 */
	private void getUserInfo () {

		try {

			HashMap<String, Object> hMap = new HashMap<String, Object>();

			initialDB();

			hMap = mUploadDB.getUserInfo();

			if( hMap.size() > 0 ) {

				mAccount = hMap.get( "account" ).toString();
				mPassword = hMap.get( "password" ).toString();
				mIsUploadOpen = Integer.parseInt( hMap.get( "is_upload_open" ).toString() );
			}

		} catch( Exception e ) {

			e.printStackTrace();

			Log.e(TAG , "ERROR getUserInfo(): " + e.getClass() + " ," + e.getMessage() );

		} finally {

			if( mUploadDB != null ) {

				mUploadDB.close();
			}
		}
	}

	/**
	 * Starts the chain login, token, user store. The listener always ends in processLoginResult,
	 * whatever the event code.
	 */
	private void processLogin() {

		Log.i(TAG, "processLogin()...");

		BenQUser.inittialSaveValue();

		rCtrl = new ResultController( this, "https://cloud.example/dscservice_api/api/response.php" );

		rCtrl.DSCcloudServiceLogin(mAccount, mPassword, new ExecuteListener() {

			protected boolean isLoginOk = false;

			@SuppressWarnings("unchecked")
			public void executeFinished(int eventCode, HashMap<String, Object> result) {
				// Only event 1 with ResultCode 1 and non-zero space counts as a success. Zero
				// total or free space leaves isLoginOk false, so processLoginResult reports a
				// failure that the tag methods turn into 4.
				if (eventCode == 1)
				{
					if( result!=null && (Integer)result.get( "ResultCode" )==1 )
					{
						mMemberId = result.get( "MemberId" ).toString();
						mTotalSpace = result.get( "TotalSpace" ).toString();
						mFreeSpace = result.get("FreeSpace").toString();

						if( mTotalSpace.equals("0") || mFreeSpace.equals("0") ) {

							mIsNoAvailableSpace = true;

						} else {

							mProductType= result.get( "ProductType" ).toString();
							mCode= result.get( "Code" ).toString();
							mSpace= result.get( "Space" ).toString();
							mGoodDate= result.get( "GoodDate" ).toString();

							// go next step(Login->Token)
							isLoginOk = true;

							Log.i(TAG, "processLogin(), login ok");
						}
					}

				} else if (eventCode == 2 ) {

					Log.i(TAG, "EVENT_RESULT_ERROR");

					// Only event 2 records the server code. The tag methods use it to choose 2 or
					// 3 instead of 1.
					errorCode = (Integer)result.get( "ResultCode" );

				} else if (eventCode == 4 ) {

					Log.i(TAG, "EVENT_RESULT_JSON_PARSING_ERROR");
				} else if (eventCode == 5) {

					Log.i(TAG, "EVENT_RESULT_NO_JSON_DATA_ERROR");
				} else if(eventCode == 6) {

					Log.d(TAG, "EVENT_UNEXCEPTED_EXCEPTION");
				}

				// go next step(Login->Token)
				processLoginResult( isLoginOk );
			}
		});

	}

	/**
	 * Starts at -1, so until a server error is recorded a failure maps to the generic tag 1. It is
	 * not reset between requests.
	 */
	private int errorCode = -1;

	/**
	 * isLogIning is cleared before the tag updates on every exit, otherwise they would report 5
	 * instead of the result.
	 */
	private void processLoginResult( boolean aIsLoginOK ) {

		Log.i(TAG, "processLoginResult(), aIsLoginOK = " + aIsLoginOK);

		if( aIsLoginOK == true ) {

			Log.v("mMemberId", "==" + mMemberId);
			Log.v("mTotalSpace", "==" + mTotalSpace);
			Log.v("mFreeSpace", "==" + mFreeSpace);
			Log.v("mProductType", "==" + mProductType);
			Log.v("mCode", "==" + mCode);
			Log.v("mSpace", "==" + mSpace);
			Log.v("mGoodDate", "==" + mGoodDate);

			// 將User值存入BenQUser表中
			BenQUser.setUsername( mAccount );
			BenQUser.setPassword( mPassword );
			BenQUser.setMemberId( mMemberId );
			BenQUser.setTotalSpace( mTotalSpace );
			BenQUser.setFreeSpace( mFreeSpace );
			BenQUser.setProductType( mProductType );
			BenQUser.setCode( mCode );
			BenQUser.setSpace( mSpace );
			BenQUser.setGoodDate( mGoodDate );

			// go next step(Login->Token)
			getAccessToken();

		} else {

			// finish login process
			this.isLogIning = false;

			// show "Auto upload login error"
			updateDBShowAccountTag( false );
			updateUIShowAccountTag( false );

			setLoginError( false );
		}
        
	}

	/**
	 * Reuses the ResultController created in processLogin, so it must run only after that login
	 * step.
	 */
	private void getAccessToken() {

		Log.i(TAG, "getAccessToken()...");

		rCtrl.DSCgetAccessToken(mAccount, mPassword, "129600", new ExecuteListener() {

			protected boolean isGetAccessTokenOK = false;

			@SuppressWarnings("unchecked")
			public void executeFinished(int eventCode, HashMap<String, Object> result) {

				if (eventCode == 1) {

					if( result!=null && (Integer)result.get( "ResultCode" )==1 ) {
						token_MemberId = result.get( "MemberId" ).toString();
						token_SessionToken = result.get("SessionToken").toString();

						token_AccessKeyId = result.get("AccessKeyId").toString();
						token_SecretAccessKey = result.get("SecretAccessKey").toString();
						token_Expiredate = result.get("Expiredate").toString();
						token_BucketName = result.get("BucketName").toString();
						token_Fullpath = result.get("Fullpath").toString();
						token_Thumbnailpath = result.get("Thumbnailpath").toString();

						isGetAccessTokenOK = true;

						Log.i(TAG, "getAccessToken(), getAccessToken ok");
					}
				}
				else if (eventCode == 2) {

					Log.i("ERROR4", "EVENT_RESULT_ERROR");

					errorCode = (Integer)result.get( "ResultCode" );

				} else if(eventCode == 4) {

					Log.i("ERROR5", "EVENT_RESULT_JSON_PARSING_ERROR");
				} else if(eventCode == 5) {

					Log.i("ERROR6", "EVENT_RESULT_NO_JSON_DATA_ERROR");
				} else if(eventCode == 6) {

					Log.d(TAG, "EVENT_UNEXCEPTED_EXCEPTION");

				}

				processGetAccessTokenResult( isGetAccessTokenOK );
			}
		});
	}

	/**
	 * On success, the token and bucket are stored and tag 0 is reported, unless no space was
	 * flagged. On failure, the tag falls back to the server error code.
	 */
	private void processGetAccessTokenResult( boolean aIsGetAccessTokenOK ) {

		Log.i(TAG, "processGetAccessTokenResult(), aIsGetAccessTokenOK = " + aIsGetAccessTokenOK);

		if( aIsGetAccessTokenOK == true ) {

			Log.v("token_MemberId", "==" + token_MemberId);
			Log.v("token_SessionToken", "==***");
			Log.v("token_AccessKeyId", "==" + token_AccessKeyId);
			Log.v("token_SecretAccessKey", "==***");
			Log.v("token_Expiredate", "==" + token_Expiredate);
			Log.v("token_BucketName", "==" + token_BucketName);
			Log.v("token_Fullpath", "==" + token_Fullpath);
			Log.v("token_Thumbnailpath", "==" + token_Thumbnailpath);

			BenQUser.setToken(token_MemberId, token_SessionToken, token_AccessKeyId, token_SecretAccessKey, token_Expiredate, token_Fullpath, token_Thumbnailpath);
			BenQUser.setBucket(token_BucketName);

			// finish login process
			this.isLogIning = false;

			// show "Auto upload show user name"
			updateDBShowAccountTag(true);
			updateUIShowAccountTag(true);

			setLoginError( true );

		} else {

			// finish login process
			this.isLogIning = false;

			// show "Auto upload login error"
			updateDBShowAccountTag(false);
			updateUIShowAccountTag(false);

			setLoginError( false );
		}
        
	}

	/**
	 * true: 正常
	 * false: 發生錯誤
	 * 
	 * @param isOK
	 */
	private void updateDBShowAccountTag(boolean isOK) {

		Log.i(TAG, "updateDBShowAccountTag()...");

		int tag;

		if( isOK == true ) {

			tag = 0; // ok;

		} else if( this.errorCode == 1009 ) {

			tag = 2; // login error, Quota has been used up

		} else if( this.errorCode == 1006 ) {

			tag = 3; // Wrong User Name or Password

		} else {

			tag = 1; // other error
		}

		// Precedence, lowest to highest: the result or error code, then 5 while logging in, then 4
		// for no space. For example, a space failure during a login in progress still yields 4.
		if( isLogIning == true ) {

			tag = 5; // isLogIning

		}

		if( mIsNoAvailableSpace == true ) {

			tag = 4; // NoAvailableSpace
		}

		try {

			initialDB();

			// Each update opens the database through initialDB and closes it in finally, so no
			// connection stays open between steps.
			mUploadDB.updateUserInfo("", "", tag, -1, -1L);

		} catch( Exception e ) {

			e.printStackTrace();

			Log.e(TAG , "ERROR updateDBShowAccountTag() " + e.getClass() + " ," + e.getMessage() );

		} finally {

			if( mUploadDB != null ) {

				mUploadDB.close();
			}
		}
	}

	private void updateUIShowAccountTag(boolean isOK) {

		Log.i(TAG, "updateUIShowAccountTag()...");

		int tag;

		// Same tag mapping and precedence as updateDBShowAccountTag. Keep the two in step, or the
		// UI and the stored state will disagree.
		if( isOK == true ) {

			tag = 0; // ok;

		} else if( this.errorCode == 1009 ) {

			tag = 2; // login error, Quota has been used up

		} else if( this.errorCode == 1006 ) {

			tag = 3; // Wrong User Name or Password

		} else { // other error

			tag = 1;
		}

		if( isLogIning == true ) {

			tag = 5; // isLogIning

		}

		if( mIsNoAvailableSpace == true ) {

			tag = 4; // NoAvailableSpace
		}

		// The UI gets message AUTO_UPDATE_SHOW_ACCOUNT_TAG with the tag in arg1. Nothing is sent if no handler is set.
		if( mUiHandler != null ) {

			Log.i(TAG, "updateUIShowAccountTag() , showAccountTag = " + tag );

			Message msg = new Message();
			msg.arg1 = tag;
			msg.what = SettingsActivity.AUTO_UPDATE_SHOW_ACCOUNT_TAG;
			mUiHandler.sendMessage( msg );
		}
	}

	/**
	 * The argument means success, so true clears the error flag and false sets it.
	 * AutoUploadService is given the same error state.
	 */
	private void setLoginError( boolean isOK ) {

		if( isOK == true ) {

			mLoginError = false;

			AutoUploadService.setLoginErrorFromChangeLogin( false );

		} else {

			mLoginError = true;

			AutoUploadService.setLoginErrorFromChangeLogin( true );
		}
	}
}
