/*
 * Uploads new photos from a local image folder to cloud storage in the background. Each intent
 * reads the saved account from UploadDB, queries MediaStore for images under the configured
 * folder, and reconciles them with the DB into the static mUploadlist. If Wi-Fi is usable, it runs
 * a chain: login, then access-token fetch, then doUpload, which sends each file to S3 and
 * registers it with the web service. Account-state tags, pending counts and last-upload time are
 * written to the DB and posted to an optional UI Handler. Battery state, the UI switch and a
 * login-change flag can stop the upload loop, and onDestroy schedules the next alarm.
 */
package com.brarovex.dcasst2.Settings;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.Region;
import com.brarovex.dcasst2.biggod.api.BenQUser;
import com.brarovex.dcasst2.biggod.api.ExecuteListener;
import com.brarovex.dcasst2.biggod.api.ResultController;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.UploadDB;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the blocking
 * sleeps and network calls below stay off the main thread.
 */
public class AutoUploadService extends IntentService {
    static final String TAG = "AutoUploadService";
    public static final long mAlarmTime = 1 * 60 * 60 * 1000;// one hour
    public static final int mAlarmRequestCode = 43442;
    /**
     * Static, so the queue and its size outlive any one service instance and can be read by
     * getmUploadlistSize without a running service; the head element is always the file being
     * processed.
     */
    private static ArrayList<HashMap<String, Object>> mUploadlist = new ArrayList<HashMap<String, Object>>();
    /**
     * Reopened by initialDB before every DB operation and closed in that operation's finally
     * block, so no connection is held between steps.
     */
    private UploadDB mUploadDB = null;
    /**
     * Passed to UploadDB.compareUploadDB so the DB comparison can report counts back, which are
     * forwarded to the UI Handler.
     */
    UpdateUIUploadCountFromDBInterface mUpdateUIUploadCountFromDBInterface;
    /**
     * Written only by batteryReceiver and read before and during the upload loop.
     */
    private static boolean isBatteryTooLow = false;
    public static boolean isServiceALive = false;
    /**
     * While true, both tag computations force tag 5 unless the no-space flag is also set.
     */
    public static boolean isLogIning = false;
    private static Handler mUiHandler;
    /**
     * Set from outside through setIsAutoUploadON; it stops the upload loop between files and gates
     * scheduling of the next alarm.
     */
    private static boolean byUIisAutoUploadON = true;
    /**
     * Set from outside when the login is changed; doUpload checks it at three points per file and
     * leaves the loop as soon as it is true.
     */
    private static boolean mLoginErrorFromChangeLogin = false;
    private String mLocalFolderPathToScan;
    private String mGoodDate, mCode, mSpace, mProductType, mFreeSpace, mTotalSpace, mSpaceInfo, mMemberId;
    private AmazonS3Client s3Client = null;
    private String mAccount = "", mPassword = "";
    /**
     * mIsUploadOpen defaults to 1, so without a stored user row the upload path still runs;
     * errorCode is set only by an error event (eventCode 2) and is not reset at the start of each
     * intent.
     */
    private int mIsUploadOpen = 1, errorCode = -1;
    private ResultController rCtrl;
    private String token_MemberId, token_SessionToken, token_AccessKeyId, token_SecretAccessKey,
            token_Expiredate, token_BucketName, token_Fullpath, token_Thumbnailpath, token_GetAccessTokenRsp;
    /**
     * The BenQUser_ fields are per-file copies of the shared BenQUser values, refreshed by
     * getBenQUserInfo before every upload.
     */
    private String BenQUser_fullpath;
    private String BenQUser_AccessKeyId;
    private String BenQUser_SecretAccessKey;
    private String BenQUser_SessionToken;
    private String BenQUser_Bucket;
    private String BenQUser_MemberId;
    private boolean isFull;//flag set when the available space is not enough


    private boolean mIsNoAvailableSpace = false;// set when the cloud storage has no available space

    public static void setIsAutoUploadON(boolean isON) {
        byUIisAutoUploadON = isON;
    }

    public static int getmUploadlistSize() {
        return mUploadlist.size();
    }


    public static void setUiHandler(Handler aHandler) {
        mUiHandler = aHandler;
    }

    /**
     * Callable from another component while doUpload is running; the loop reads the flag between
     * steps, so the current file finishes its current step first.
     */
    public static void setLoginErrorFromChangeLogin(boolean isLoginErroe) {
        Log.i(TAG, "setLoginErrorFromChangeLogin() isLoginErroe = " + isLoginErroe);
        mLoginErrorFromChangeLogin = isLoginErroe;
    }

    public AutoUploadService() {
        super(TAG);
    }

    /**
     * The order matters: user info must be read first because mIsUploadOpen and the credentials
     * come from it, and the list is built before the network check so the pending count reaches
     * the UI even when offline.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared per run so a no-space result from an earlier intent does not force tag 4 again.
        mIsNoAvailableSpace = false;
        getUserInfo();
        if (mIsUploadOpen == 1) {
            // Set before the tag writes so both report tag 5 for as long as the login chain runs.
            isLogIning = true;
            updateDBShowAccountTag(false);
            updateUIShowAccountTag(false);
            getFolderPathToScan();
            setUploadList(getScanSDcardResult());
            deleteNotExistInDB();
            updateUICount(mUploadlist.size());
            Log.i(TAG, "mUploadlist = " + mUploadlist);
            if (checkNetWork()) {
                processLogin();
            } else {
                // Offline case: the logging-in flag is cleared first, so the tag becomes 0, or 4
                // if no space was flagged.
                isLogIning = false;
                updateDBShowAccountTag(true);
                updateUIShowAccountTag(true);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
        isServiceALive = true;
        isLogIning = false;
        mLoginErrorFromChangeLogin = false;
        mIsNoAvailableSpace = false;
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver is called with the current
        // level right away, before the first upload check.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);// 動態註冊
        mUpdateUIUploadCountFromDBInterface = new UpdateUIUploadCountFromDBInterface() {
            @Override
            public void updateUploadCount(int count) {
                updateUICount(count);
            }
        };
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        if (mUploadDB != null) {
            mUploadDB.close();
        }
        try {
            // Guarded because unregisterReceiver throws IllegalArgumentException if the receiver
            // is not registered.
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR , unregisterReceiver() " + e.getClass() + " ," + e.getMessage());
        }
        isServiceALive = false;
        isLogIning = false;
        mLoginErrorFromChangeLogin = false;
        mIsNoAvailableSpace = false;
        // The next run is scheduled on every teardown, whatever the outcome of this one, unless
        // auto-upload was switched off.
        setAlarm();
        super.onDestroy();
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            Log.i(TAG, "batteryReceiver :: level: " + level + "; scale: " + scale);
            int percent = (level * 100) / scale;
            Log.i(TAG, "batteryReceiver :: percent = " + percent);
            if (percent > 10) {
                isBatteryTooLow = false;
            } else {
                isBatteryTooLow = true;
            }
        }
    };

    private void initialDB() {
        mUploadDB = UploadDB.getUserDB(getApplicationContext());
    }

    /**
     * Returns one map per matching image with keys data (absolute path), mime_type, size and
     * last_modified; the last two come from the file on disk, not from MediaStore.
     */
    private ArrayList<HashMap<String, Object>> getScanSDcardResult() {
        Log.i(TAG, "getScanSDcardResult()...");
        ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
        ContentResolver contentResolver = getContentResolver();
        // The DATA LIKE prefix% filter matches every image whose path starts with the folder path,
        // so files in subfolders are included as well.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.ImageColumns.DATA
                        + " LIKE ?", new String[]{mLocalFolderPathToScan + "%"}, null);
        Log.i(TAG, "getScanSDcardResult()...mLocalFolderPathToScan = " + mLocalFolderPathToScan);
        Log.i(TAG, "getScanSDcardResult()...cursor.getCount() = " + cursor.getCount());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            Log.i(TAG, "size = " + cursor.getCount());
            // Walks exactly getCount rows; moveToNext is guarded so the cursor is not advanced
            // past the end.
            for (int i = 0; i < cursor.getCount(); i++) {
                String data = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                String mime_type = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
                // File.length and File.lastModified return 0 for a path that no longer exists, so
                // stale MediaStore rows get size and time 0.
                long size = getFileSizeFromPath(data);
                long last_modified = getLastModifyTimeFromPath(data);
                HashMap<String, Object> hMap = new HashMap<String, Object>();
                hMap.put("data", data);
                hMap.put("mime_type", mime_type);
                hMap.put("size", size);
                hMap.put("last_modified", last_modified);
                Log.i(TAG, "hMap = " + hMap);
                resultList.add(hMap);
                if (!cursor.isAfterLast()) {
                    cursor.moveToNext();
                }
            }
        }
        cursor.close();
        return resultList;
    }

    /**
     * Returns milliseconds since the epoch; dscCreateFile later divides this value by 1000.
     */
    private long getLastModifyTimeFromPath(String aAbsulutePath) {
        File file = new File(aAbsulutePath);
        return file.lastModified();
    }

    private long getFileSizeFromPath(String aAbsulutePath) {
        File file = new File(aAbsulutePath);
        return file.length();
    }

    /**
     * The stored folder name, default DCIM, is appended to CommonData.IMAGE_ORIGIONAL_PATH with no
     * separator added, so any separator must come from one of those two parts.
     */
    private void getFolderPathToScan() {
        SharedPreferences setting = getSharedPreferences("Setting_Record",
                MODE_PRIVATE);
        String folderPath = setting.getString("Local_Save_Path", "DCIM");
        mLocalFolderPathToScan = CommonData.IMAGE_ORIGIONAL_PATH + folderPath;
        Log.i(TAG, "getFolderPathToScan()... mLocalFolderPathToScan = " + mLocalFolderPathToScan);
    }

    /**
     * The DB decides which scanned files still need upload; if the comparison throws, mUploadlist
     * keeps its previous contents.
     */
    private void setUploadList(ArrayList<HashMap<String, Object>> aScanList) {
        Log.i(TAG, "setUploadList()...");
        try {
            initialDB();
            mUploadlist = mUploadDB.compareUploadDB(aScanList, mUpdateUIUploadCountFromDBInterface);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR setUploadList() :" + e.getClass() + " ," + e.getMessage());
        } finally {
            if (mUploadDB != null) {
                mUploadDB.close();
            }
        }
    }

    /**
     * Runs after setUploadList, so DB cleanup uses the same scan.
     */
    private void deleteNotExistInDB() {
        Log.i(TAG, "deleteNotExistInDB()...");
        try {
            initialDB();
            mUploadDB.deleteNotExist();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR deleteNotExistInDB() :" + e.getClass() + " ," + e.getMessage());
        } finally {
            if (mUploadDB != null) {
                mUploadDB.close();
            }
        }
    }

    /**
     * Called from the dscCreateFile listener with the path and the millisecond timestamp of the
     * file that was just registered.
     */
    private void updateDBHasUploaded(String aData, long aLast_modified) {
        Log.i(TAG, "updateDBHasUploaded()...");
        Log.i(TAG, "updateDBHasUploaded()...aData = " + aData);
        Log.i(TAG, "updateDBHasUploaded()...aLast_modified = " + aLast_modified);
        try {
            initialDB();
            int updateNum = mUploadDB.updateDBHasUploaded(aData, aLast_modified);
            Log.i(TAG, "updateDBHasUploaded()...updateNum = " + updateNum);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR updateDBHasUploaded() " + e.getClass() + " ," + e.getMessage());
        } finally {
            if (mUploadDB != null) {
                mUploadDB.close();
            }
        }
    }

    /**
     * Only the last argument of updateUserInfo carries a real value here; the same argument layout
     * is used by updateDBShowAccountTag, with the tag in third position.
     */
    private void updateDBlastUploadTime(long currentTime) {
        Log.i(TAG, "updateDBlastUploadTime()...");
        try {
            initialDB();
            mUploadDB.updateUserInfo("", "", -1, -1, currentTime);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR updateDBlastUploadTime() " + e.getClass() + " ," + e.getMessage());
        } finally {
            if (mUploadDB != null) {
                mUploadDB.close();
            }
        }
    }

    /**
     * Tag priority: 0 for OK; otherwise 2 for error 1009, 3 for 1006, 1 for any other error; then
     * 5 while logging in; 4 for no space overrides everything. Example: isOK false, errorCode
     * 1006, isLogIning true, no-space flag false gives 5. The same rules are repeated in
     * updateUIShowAccountTag and must stay in step with it.
     */
    private void updateDBShowAccountTag(boolean isOK) {
        Log.i(TAG, "updateDBShowAccountTag()...");
        int tag;
        if (isOK)
            tag = 0;
        else {
            if (errorCode == 1009)
                tag = 2;
            else if (errorCode == 1006)
                tag = 3;
            else
                tag = 1;
        }
        if (isLogIning) {
            tag = 5;
        }
        if (mIsNoAvailableSpace) {

            tag = 4;
        }
        try {
            initialDB();
            mUploadDB.updateUserInfo("", "", tag, -1, -1L);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR updateDBShowAccountTag() " + e.getClass() + " ," + e.getMessage());
        } finally {
            if (mUploadDB != null) {
                mUploadDB.close();
            }
        }
    }

    /**
     * First step of the chain; the listener always calls processLoginResult, which goes on to the
     * token request only on success.
     */
    private void processLogin() {
        Log.i(TAG, "processLogin()...");
        // Resets the shared BenQUser values before a new login fills them again.
        BenQUser.inittialSaveValue();
        rCtrl = new ResultController(AutoUploadService.this, "https://upload-service.example/api/response.php");
        rCtrl.DSCcloudServiceLogin(mAccount, mPassword, new ExecuteListener() {
            boolean isLoginOk = false;

            @SuppressWarnings("unchecked")
            @Override
            public void executeFinished(int eventCode, HashMap<String, Object> result) {
                if (eventCode == 1) {
                    if (result != null) {
                        // ResultCode 1 alone is not enough: a TotalSpace or FreeSpace of the
                        // string 0 leaves login failed and sets the no-space flag, so the
                        // resulting tag is 4.
                        int resultCode = (Integer) result.get("ResultCode");
                        if (resultCode == 1) {
                            mMemberId = result.get("MemberId").toString();
                            mTotalSpace = result.get("TotalSpace").toString();
                            mFreeSpace = result.get("FreeSpace").toString();
                            if (!mTotalSpace.equals("0") && !mFreeSpace.equals("0")) {
                                mProductType = result.get("ProductType").toString();
                                mCode = result.get("Code").toString();
                                mSpace = result.get("Space").toString();
                                mGoodDate = result.get("GoodDate").toString();
                                isLoginOk = true;
                                Log.i(TAG, "processLogin(), login ok");
                            } else {
                                mIsNoAvailableSpace = true;
                            }
                        }
                    }
                } else if (eventCode == 2) {
                    Log.i(TAG, "EVENT_RESULT_ERROR");
                    // Stored for the tag calculation; only this branch changes errorCode, while
                    // codes 4, 5 and 6 are logged and leave the previous value in place.
                    errorCode = (Integer) result.get("ResultCode");
                } else if (eventCode == 4) {
                    Log.i(TAG, "EVENT_RESULT_JSON_PARSING_ERROR");
                } else if (eventCode == 5) {
                    Log.i(TAG, "EVENT_RESULT_NO_JSON_DATA_ERROR");
                } else if (eventCode == 6) {
                    Log.d(TAG, "EVENT_UNEXCEPTED_EXCEPTION");
                }
                processLoginResult(isLoginOk);

            }
        });

    }

    /**
     * Leaves the previous field values, or the defaults, if the DB returns an empty map or throws.
     */
    private void getUserInfo() {
        try {
            HashMap<String, Object> hMap = new HashMap<String, Object>();
            initialDB();
            hMap = mUploadDB.getUserInfo();
            if (hMap.size() > 0) {
                mAccount = hMap.get("account").toString();
                mPassword = hMap.get("password").toString();
                // Only the value 1 lets onHandleIntent go on; any other number skips the whole
                // run.
                mIsUploadOpen = Integer.parseInt(hMap.get("is_upload_open").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR getUserInfo(): " + e.getClass() + " ," + e.getMessage());
        } finally {
            if (mUploadDB != null) {
                mUploadDB.close();
            }
        }
    }

    /**
     * On success the login data goes into the shared BenQUser before the token request, which
     * reuses the same rCtrl.
     */
    private void processLoginResult(boolean aIsLoginOK) {
        Log.i(TAG, "processLoginResult(), aIsLoginOK = " + aIsLoginOK);
        if (aIsLoginOK) {
            Log.v("mMemberId", "==" + mMemberId);
            Log.v("mTotalSpace", "==" + mTotalSpace);
            Log.v("mFreeSpace", "==" + mFreeSpace);
            Log.v("mProductType", "==" + mProductType);
            Log.v("mCode", "==" + mCode);
            Log.v("mSpace", "==" + mSpace);
            Log.v("mGoodDate", "==" + mGoodDate);
            BenQUser.setUsername(mAccount);
            BenQUser.setPassword(mPassword);
            BenQUser.setMemberId(mMemberId);
            BenQUser.setTotalSpace(mTotalSpace);
            BenQUser.setFreeSpace(mFreeSpace);
            BenQUser.setProductType(mProductType);
            BenQUser.setCode(mCode);
            BenQUser.setSpace(mSpace);
            BenQUser.setGoodDate(mGoodDate);

            getAccessToken();
        } else {
            isLogIning = false;
            updateDBShowAccountTag(false);
            updateUIShowAccountTag(false);
        }
    }

    /**
     * Second step of the chain; it needs rCtrl created by processLogin, so it can only run after a
     * login.
     */
    private void getAccessToken() {
        Log.i(TAG, "getAccessToken()...");
        rCtrl.DSCgetAccessToken(mAccount, mPassword, "129600", new ExecuteListener() {

            boolean isGetAccessTokenOK = false;

            @SuppressWarnings("unchecked")
            @Override
            public void executeFinished(int eventCode, HashMap<String, Object> result) {
                if (eventCode == 1) {
                    if (result != null) {
                        int resultCode = (Integer) result.get("ResultCode");
                        if (resultCode == 1) {
                            // Every token field is read from the same successful response, so
                            // BenQUser never mixes values from two responses.
                            token_MemberId = result.get("MemberId").toString();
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
                } else if (eventCode == 2) {
                    Log.i("ERROR4", "EVENT_RESULT_ERROR");
                    errorCode = (Integer) result.get("ResultCode");
                } else if (eventCode == 4) {
                    Log.i("ERROR5", "EVENT_RESULT_JSON_PARSING_ERROR");
                } else if (eventCode == 5) {
                    Log.i("ERROR6", "EVENT_RESULT_NO_JSON_DATA_ERROR");
                } else if (eventCode == 6) {
                    Log.d(TAG, "EVENT_UNEXCEPTED_EXCEPTION");
                }
                processGetAccessTokenResult(isGetAccessTokenOK);
            }

        });

    }

    /**
     * On success it stores the token, clears the logging-in flag and reports tag 0 before
     * uploading; when the battery is too low the upload is skipped but the account still shows as
     * OK.
     */
    private void processGetAccessTokenResult(boolean aIsGetAccessTokenOK) {
        Log.i(TAG, "processGetAccessTokenResult(), aIsGetAccessTokenOK = " + aIsGetAccessTokenOK);
        if (aIsGetAccessTokenOK) {
            Log.v("token_MemberId", "==" + token_MemberId);
            Log.v("token_AccessKeyId", "==" + token_AccessKeyId);
            Log.v("token_Expiredate", "==" + token_Expiredate);
            Log.v("token_BucketName", "==" + token_BucketName);
            Log.v("token_Fullpath", "==" + token_Fullpath);
            Log.v("token_Thumbnailpath", "==" + token_Thumbnailpath);
            BenQUser.setToken(token_MemberId, token_SessionToken,
                    token_AccessKeyId, token_SecretAccessKey,
                    token_Expiredate, token_Fullpath,
                    token_Thumbnailpath);
            BenQUser.setBucket(token_BucketName);
            isLogIning = false;
            updateDBShowAccountTag(true);
            updateUIShowAccountTag(true);
            if (!isBatteryTooLow) {
                doUpload();
            }
        } else {
            isLogIning = false;
            updateDBShowAccountTag(false);
            updateUIShowAccountTag(false);
        }
    }

    /**
     * Returns true only when an active network is available, the Wi-Fi connection has a non-zero
     * IP and the SSID is not an excluded hotspot; for example, mobile data with Wi-Fi off gives IP
     * 0 and so false.
     */
    private boolean checkNetWork() {
        Log.i(TAG, "checkNetWork()...");
        boolean result = false;
        ConnectivityManager CM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = CM.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            String ssid = wi.getSSID();
            int ipAddress = wi.getIpAddress();
            if (ipAddress != 0) {
                // camera and Wi-Fi SD card hotspots are not usable for uploading
                if (!(ssid.toLowerCase().contains("benq_")
                        && ssid.length() > 18)
                        && !ssid.toLowerCase().contains("wlansd")
                        && !ssid.toLowerCase().contains("flashair")) {
                    result = true;
                }
            }
        }
        Log.i(TAG, "checkNetWork(), result = " + result);
        return result;
    }

    /**
     * Processes the head of mUploadlist until the list is empty or a stop condition is met; the
     * last-upload time is written after the loop even when it stopped early.
     */
    private void doUpload() {
        Log.i(TAG, "doUpload()...");
        if (mUploadlist.size() > 0) {
            Log.i(TAG, "doUpload(), mUploadlist.size() > 0");
            // The battery and UI-switch checks are made before each file, so a change stops the
            // loop only between files.
            while (mUploadlist.size() > 0) {
                if (isBatteryTooLow) {
                    Log.e(TAG, "isBatteryTooLow = " + isBatteryTooLow);
                    break;
                }
                if (!byUIisAutoUploadON) {
                    Log.e(TAG, "byUIisAutoUploadON = " + byUIisAutoUploadON);
                    break;
                }
                // The count shrinks by one per pass, so combined with the seconds timestamp it
                // keeps names from the same second apart.
                int tempCount = mUploadlist.size();
                Log.d(TAG, "loop : start, count = " + tempCount);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // start upload function
                String localPath = mUploadlist.get(0).get("data").toString();
                String mime_type = mUploadlist.get(0).get("mime_type").toString();
                double size = Double.parseDouble(mUploadlist.get(0).get("size")
                        .toString());
                // The extension keeps its dot, so /x/IMG.JPG with count 3 becomes
                // yyyyMMddHHmmss_3.JPG; a path without a dot gets no extension.
                int dotIndex = localPath.lastIndexOf(".");
                String tempTail = dotIndex >= 0 ? localPath.substring(dotIndex) : "";
                String uploadfileName = getCurrentTimeStamp() + "_" + tempCount + tempTail;

                if (mLoginErrorFromChangeLogin) {
                    Log.e(TAG, "mLoginErrorFromChangeLogin = " + mLoginErrorFromChangeLogin);
                    break;
                }

                // When ResultController.checkAccessToken reports true, the token is refreshed
                // before the BenQUser values are copied on the next line, so the upload uses the
                // refreshed credentials.
                if (ResultController.checkAccessToken()) {
                    ResultController controller = new ResultController(AutoUploadService.this, "https://upload-service.example/api/response.php");
                    controller.setIsShowError(false);
                    controller.updateToken(this, "https://upload-service.example/api/response.php");
                    Log.e(TAG, "AutoUploadService Update AccessToken !!!");
                }
                // Must run after any token refresh and before uploadCurrentFile and dscCreateFile,
                // which read only these copied fields.
                getBenQUserInfo();// set to field values

                if (uploadCurrentFile(localPath, uploadfileName, size, mime_type)) {
                    Log.i(TAG, "uploadCurrentFile() return true");
                    if (mLoginErrorFromChangeLogin) {
                        Log.e(TAG, "mLoginErrorFromChangeLogin = " + mLoginErrorFromChangeLogin);
                        break;
                    }
                    // Must run before the head is removed below, because dscCreateFile reads the
                    // current file's details from mUploadlist.get(0).
                    dscCreateFile(uploadfileName);
                } else {
                    Log.i(TAG, "uploadCurrentFile() return false");
                }

                // The head is removed whether the upload succeeded or failed, so a failed file is
                // dropped from this run's list.
                if (mUploadlist.size() > 0) {
                    mUploadlist.remove(0);
                }
                updateUICount(mUploadlist.size());
                if (mLoginErrorFromChangeLogin) {
                    Log.e(TAG, "mLoginErrorFromChangeLogin = " + mLoginErrorFromChangeLogin);
                    break;
                }
                // Set by dscCreateFile on error 1019; the loop stops after the current file and
                // reports the no-space tag.
                if (mIsNoAvailableSpace) {
                    Log.e(TAG, "mIsNoAvailableSpace = " + mIsNoAvailableSpace);
                    updateDBShowAccountTag(false);
                    updateUIShowAccountTag(false);
                    break;
                }
                Log.d(TAG, "loop : end, count = " + tempCount);
            }

            long currentTime = System.currentTimeMillis();
            updateDBlastUploadTime(currentTime);
            updateUIlastUploadTime(currentTime);
        }
    }

    /**
     * A new S3 client is built per file from the session credentials copied by getBenQUserInfo;
     * any exception waits one second and returns false so the loop moves on.
     */
    private boolean uploadCurrentFile(String localPath,
                                      String uploadFileName, double size, String mime_type) {
        Log.v(TAG, "uploadCurrentFile() ..start");
        boolean result = false;
        // The object key is the server-given full path followed by the generated file name, with
        // no separator added.
        String upload_Path = "" + BenQUser_fullpath + uploadFileName;
        try {
            s3Client = new AmazonS3Client(new BasicSessionCredentials(
                    BenQUser_AccessKeyId,
                    BenQUser_SecretAccessKey,
                    BenQUser_SessionToken));
            // A JVM system property named s3.endpoint, if set, replaces the client's default
            // endpoint.
            if (System.getProperty("s3.endpoint") != null) s3Client.setEndpoint(System.getProperty("s3.endpoint"));
            Log.v(TAG, "BenQUser.getAccessKeyId() = " + BenQUser_AccessKeyId);

            Log.v("hahahaha", "BenQUser.getAccessKeyId() = " + BenQUser_AccessKeyId);

            // The bucket is created in the AP_Tokyo region only when it does not already exist.
            if (!s3Client.doesBucketExist(BenQUser_Bucket)) {
                s3Client.createBucket(BenQUser_Bucket, Region.AP_Tokyo);
            }
            File f = new File(localPath);
            Log.v(TAG, "File is exist? " + (f.exists() ? "True" : "False"));
            // The size check uses the file's current length on disk, not the size stored at scan
            // time.
            if (isFullSpace(f.length()))
                return false;// the left space is not enough
            ObjectMetadata om = new ObjectMetadata();
            om.setContentType(mime_type);
            PutObjectRequest por = new PutObjectRequest(BenQUser_Bucket, upload_Path, f);
            por.setMetadata(om);
            por.setProgressListener(new ProgressListener() {
                @Override
                public void progressChanged(ProgressEvent pEvent) {
                    // Only progress event code 2 is logged; the listener has no effect on the
                    // result.
                    if (pEvent.getEventCode() == 2) {
                        Log.v(TAG, "ProgressEvent.COMPLETED_EVENT_CODE");
                    }
                }
            });

            Log.v(TAG, "uploadCurrentFile() before s3Client.putObject(por);");
            s3Client.putObject(por);
            result = true;
            Log.v(TAG, "uploadCurrentFile() end, return true");

        } catch (Exception e) {
            Log.e(TAG, e.getClass() + ", " + e.getMessage());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            result = false;
            Log.v(TAG, "uploadCurrentFile() end, return false");
        }
        return result;
    }

    /**
     * Registers the uploaded object with the web service using the current list head; on success
     * the DB marks that file as uploaded.
     */
    private void dscCreateFile(String aPath) {
        Log.d(TAG, "dscCreateFile() ..start");
        final String path = "/" + aPath;
        // Converts milliseconds to whole seconds by integer division, so 5500 ms is sent as 5.
        long lastmodifyTime = (Long.parseLong(mUploadlist.get(0).get("last_modified").toString())) / 1000;
        String size = (mUploadlist.get(0).get("size")).toString();
        ResultController controller = new ResultController(AutoUploadService.this, "https://upload-service.example/api/response.php");
        controller.setIsShowError(false);
        // Copied into finals because the listener may run after the head has been removed from
        // mUploadlist.
        final String data = (mUploadlist.get(0).get("data")).toString();
        final long last_modified = Long.parseLong(mUploadlist.get(0).get("last_modified").toString());
        Log.i("hahahaha", "BenQUser_MemberId = " + BenQUser_MemberId);
        controller.DSCcreateFileForAutoUpload(BenQUser_MemberId, path, size, String.valueOf(lastmodifyTime), "", "", "1",
                new ExecuteListener() {

                    @Override
                    public void executeFinished(int eventCode,
                                                HashMap<String, Object> result) {
                        if (eventCode == 1) {
                            Log.d(TAG, "dscCreateFile() executeFinished.. result ok");

                            // Uses the full millisecond time, not the seconds value sent to the
                            // server, to match the DB record.
                            updateDBHasUploaded(data, last_modified);
                        } else if (eventCode == 2) {
                            int errorcode = (Integer) result.get("ResultCode");
                            // Error 1019 sets the no-space flag, which makes doUpload stop after
                            // this file; every failure waits one second.
                            if (errorcode == 1019) {
                                Log.d(TAG, "dscCreateFile() executeFinished.. result error 1019");
                                mIsNoAvailableSpace = true;
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.d(TAG, "dscCreateFile() executeFinished.. result error");
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Log.d(TAG, "dscCreateFile() executeFinished.. result error");
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });
        Log.i(TAG, "dscCreateFile() end");
    }

    /**
     * Returns whatever isFull holds when getSpaceInfo returns: true only if the listener has
     * already run and found free space below length, for example free 500 against length 800.
     */
    private boolean isFullSpace(final double length) {
        // Reset first so a result from the previous file is never reused.
        isFull = false;
        ResultController controller = new ResultController(AutoUploadService.this, "https://upload-service.example/api/response.php");
        controller.getSpaceInfo(BenQUser_MemberId, new ExecuteListener() {
            @Override
            public void executeFinished(int eventCode,
                                        HashMap<String, Object> result) {
                if (eventCode == 1) {
                    // Compared as a double directly against the byte length passed in.
                    double free = Double.parseDouble(result.get("FreeSpace").toString());// Get the left space capacity

                    Log.d(TAG, "freeSpace = " + free);
                    Log.d(TAG, "length = " + length);

                    if (free < length) {
                        isFull = true;
                    } else {
                        isFull = false;
                    }
                    Log.d(TAG, "isFull = " + (isFull ? "True" : "False"));

                }
            }
        });
        return isFull;
    }

    private static String getCurrentTimeStamp() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(date);
    }

    /**
     * Message what codes: AUTO_UPDATE_COUNT carries the count in arg1, AUTO_UPDATE_LAST_TIME carries
     * the time as a Long in obj, and AUTO_UPDATE_SHOW_ACCOUNT_TAG carries the account tag in arg1. Nothing is sent when no UI handler is set.
     */
    private void updateUICount(int count) {
        // Posts the count given; callers pass the current list size or a count reported by the DB
        // comparison.
        Log.i(TAG, "updateUICount()...");
        if (mUiHandler != null) {
            Log.i(TAG, "updateUICount() , count = " + count);
            Message msg = new Message();
            msg.arg1 = count;
            msg.what = SettingsActivity.AUTO_UPDATE_COUNT;
            mUiHandler.sendMessage(msg);
        }
    }

    private void updateUIlastUploadTime(long currentTime) {
        Log.i(TAG, "updateUIlastUploadTime()...");
        if (mUiHandler != null) {
            Log.i(TAG, "updateUIlastUploadTime() , currentTime = " + currentTime);
            Message msg = new Message();
            msg.obj = currentTime;
            msg.what = SettingsActivity.AUTO_UPDATE_LAST_TIME;
            mUiHandler.sendMessage(msg);
        }
    }

    /**
     * Uses the same priority rules as updateDBShowAccountTag, so the UI and the DB show the same
     * tag for the same state.
     */
    private void updateUIShowAccountTag(boolean isOK) {
        Log.i(TAG, "updateUIShowAccountTag()...");
        int showAccountTag;
        if (isOK)
            showAccountTag = 0;
        else {
            if (errorCode == 1009)
                showAccountTag = 2;
            else if (errorCode == 1006)
                showAccountTag = 3;
            else
                showAccountTag = 1;
        }
        if (isLogIning) {
            showAccountTag = 5;
        }
        if (mIsNoAvailableSpace) {
            showAccountTag = 4;
        }

        if (mUiHandler != null) {
            Log.i(TAG, "updateUIShowAccountTag() , showAccountTag = " + showAccountTag);
            Message msg = new Message();
            msg.arg1 = showAccountTag;
            msg.what = SettingsActivity.AUTO_UPDATE_SHOW_ACCOUNT_TAG;
            mUiHandler.sendMessage(msg);
        }
    }

    /**
     * Schedules a single wake-up broadcast to AlarmReceiver mAlarmTime ms (3,600,000) from now;
     * FLAG_CANCEL_CURRENT replaces any alarm already pending under the same request code, so only
     * one stays pending.
     */
    private void setAlarm() {
        if (byUIisAutoUploadON) {
            Log.i(TAG, "setAlarm()");
            Intent intent = new Intent(this, AlarmReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(this,
                    mAlarmRequestCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            long triggerAtMillis = System.currentTimeMillis() + mAlarmTime;
            am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, sender);
        }
    }

    /**
     * Copies the shared BenQUser values into fields so a single upload and registration use one
     * consistent set of credentials and paths.
     */
    private void getBenQUserInfo() {
        BenQUser_fullpath = BenQUser.getFullpath();
        BenQUser_AccessKeyId = BenQUser.getAccessKeyId();
        BenQUser_SecretAccessKey = BenQUser.getSecretAccessKey();
        BenQUser_SessionToken = BenQUser.getSessionToken();
        BenQUser_Bucket = BenQUser.getBucket();
        BenQUser_MemberId = BenQUser.getMemberId();
    }

    /**
     * Lets UploadDB report upload counts back during compareUploadDB; the service's implementation
     * forwards each count to the UI Handler.
     */
    public static interface UpdateUIUploadCountFromDBInterface {
        public void updateUploadCount(int count);
    }
}
