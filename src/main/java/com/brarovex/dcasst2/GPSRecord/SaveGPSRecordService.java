/*
 * Records the device's position into a local database while the service runs, taking fixes from
 * the platform GPS and network providers and, when the "isGooglePlayServiceExist" preference is
 * false, also from the Baidu location SDK. Each fix goes through processGetLocation: in Google
 * mode it is stored as is, otherwise a worker thread calls Baidu's online coordinate converter so
 * that both a GPS-style and a Baidu-style pair can be stored. Every result is posted to dbHandler,
 * which inserts one row, clears isProcessData and signals the map handler passed to setHandler. An
 * ongoing notification stays up until onDestroy removes the listeners, receiver, Baidu client and
 * notification.
 */
package com.brarovex.dcasst2.GPSRecord;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.brarovex.dcasst2.GPSNotifyReceiver;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.MyDB;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveGPSRecordService extends Service {
    /**
     * Tracks whether the GPS provider was enabled at the last setup or provider-change check, so
     * the receiver re-runs setup only when GPS goes from off to on.
     */
    boolean isGPSTurnOn = false;
    /**
     * Static, so it is shared by every instance and by callers outside the service; set true on
     * each start in initUpdateDistence.
     */
    static boolean isRunning = false;
    int updateRate = 10; // default second
    /**
     * Minimum distance in meters passed to LocationManager, and the factor for the Baidu scan
     * span; overwritten from the "GPS_Distence" setting on every start.
     */
    int updateDistance = 5; // default meters
    String TAG = "SaveGPSRecordService";
    /**
     * 120000 ms, the age gap past which getBetterLocation prefers the newer fix whatever its
     * accuracy.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private static final int TEN_METERS = 10;
    private static final int TEN_SECONDS = 10000;
    /**
     * Static, so the map screen's handler set through setHandler outlives any single service
     * instance; it may be null, in which case no redraw is sent.
     */
    private static Handler updateHandler;
    private static final boolean isShowToast = false;

    public final static int MAP_DRAW_ALL = 1;// 重繪地圖，將地圖平移至自己的位置並且更新他人位置
    public final static int MAP_DRAW_UPDATE = 2;// 更新畫面

    // 自定意 location listner
    Baidu_MyLocationListenner baidu_myLocationListener = new Baidu_MyLocationListenner();
    // 自定意 location client
    LocationClient baidu_mLocClient;
    /**
     * Holds the "GPS_Distence" setting read in initUpdateDistence.
     */
    private SharedPreferences SettingData;
    /**
     * Holds "isGooglePlayServiceExist", which chooses between storing raw fixes and running the
     * Baidu conversion path.
     */
    private SharedPreferences spMapMode;
    boolean isGooglePlayServiceExist;
    /**
     * Last Baidu fix that got through, used to drop repeats with exactly the same latitude and
     * longitude.
     */
    BDLocation previousBDLocation;
    /**
     * Raised while a fix is being converted or stored; the Baidu listener ignores new fixes while
     * it is true, and dbHandler or the conversion fallback lowers it.
     */
    boolean isProcessData;

    // GPS 上傳資料
    private MyDB db = null;
    // gps 定位器
    LocationManager locationManager;
    // 通知列
    private NotificationManager mNotificationManager;
    private Notification notification = null;
    private PendingIntent appIntent = null;

    @Override
    public void onCreate() {
        // Both preference objects are loaded here because onStartCommand and onDestroy read them,
        // so they must exist before the first start command arrives.
        SettingData = getSharedPreferences("Setting_Record", 0);
        spMapMode = getSharedPreferences("mapMode", Context.MODE_PRIVATE);

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        isGooglePlayServiceExist = spMapMode.getBoolean("isGooglePlayServiceExist", false);
        Log.e(TAG, "onStartCommand(), isGooglePlayServiceExist = " + isGooglePlayServiceExist);
        // Must run before requestLocationUpdates and baiduRequestLocationUpdates, since both use
        // updateDistance for their update intervals.
        initUpdateDistence();
        requestLocationUpdates();
        // The Baidu client is started only in non-Google mode; onDestroy checks the same flag,
        // re-read from preferences, before stopping it.
        if (!isGooglePlayServiceExist) {
            baiduRequestLocationUpdates();
        }
        StartNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    private void initUpdateDistence() {
        // The default of 5 matches the field's initial value, so a missing setting leaves behavior
        // unchanged.
        updateDistance = SettingData.getInt("GPS_Distence", 5);
        Log.e(TAG, "updateDistance = " + updateDistance);
        isRunning = true;
    }

    /**
     * Obtained fresh for each insert and closed again in dbHandler's finally block, so no
     * connection stays open between fixes.
     */
    private void initialDB() {
        db = MyDB.getUserDB(getApplicationContext());
    }

    /**
     * setup registers the providers first, then the receiver watches for GPS being turned on
     * later.
     */
    private void requestLocationUpdates() {
        setup();
        registerGPSStatusReceiver();
    }

    /**
     * Only a PROVIDERS_CHANGED broadcast that finds GPS newly enabled while isGPSTurnOn was false
     * triggers setup; GPS being turned off is not handled here and is only noted at the next
     * setup.
     */
    private BroadcastReceiver myGPSStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checking isGPSTurnOn keeps repeated provider-change broadcasts from calling setup
            // again while GPS stays on.
            if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION) && !isGPSTurnOn
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                isGPSTurnOn = true;
                Toast.makeText(SaveGPSRecordService.this, "GPS_EVENT_STARTED", Toast.LENGTH_SHORT).show();
                setup();
            }
        }
    };

    private void registerGPSStatusReceiver() {
        IntentFilter filters = new IntentFilter();
        filters.addAction(LocationManager.PROVIDERS_CHANGED_ACTION); //ACTION:GPS狀態改變
        registerReceiver(myGPSStatusReceiver, filters);
    }

    /**
     * Logs and rethrows so onDestroy can report the failure, for example when the receiver was
     * never registered, while still running its cleanup in finally.
     */
    private void unRegisterGPSStatusReceiver() throws Exception {
        try {
            unregisterReceiver(myGPSStatusReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Receives fixes from the Baidu SDK at the scan span set in baiduRequestLocationUpdates and
     * forwards only changed positions.
     */
    public class Baidu_MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes are skipped without touching previousBDLocation.
            if (location != null) {
                Log.i(TAG, "Baidu: onReceiveLocation() ,lat = " + location.getLatitude() + " ,lot = " + location.getLongitude());

                // 判斷現在收到的BDlocation是否與上次收到的緯經度一致
                if (previousBDLocation == null) {
                    previousBDLocation = location;
                } else {
                    // Exact double equality: a fix that moved in any decimal place counts as new
                    // and replaces previousBDLocation even if it is then dropped below because
                    // isProcessData is true.
                    if (previousBDLocation.getLatitude() == location.getLatitude()
                            && previousBDLocation.getLongitude() == location.getLongitude()) {
                        Log.v(TAG, "onReceiveLocation same loc !!");
                        return;// 緯經度一致，不處裡直接跳出
                    } else {
                        previousBDLocation = location;// 不相同，更新目前的BDlocation
                    }
                }

                // Fixes arriving while a conversion or insert is still pending are dropped rather
                // than queued.
                if (!isProcessData) {
                    baiduGetLocation(location);
                }

            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /**
     * Creates a new LocationClient on each start command, registers the shared listener, then
     * starts it and asks for an immediate fix.
     */
    private void baiduRequestLocationUpdates() {

        baidu_mLocClient = new LocationClient(getApplicationContext());
        baidu_mLocClient.registerLocationListener(baidu_myLocationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Scan span in milliseconds, three seconds per configured meter: the default 5 gives 15000
        // ms, a setting of 10 gives 30000 ms.
        option.setScanSpan(updateDistance * 3000);
        baidu_mLocClient.setLocOption(option);

        baidu_mLocClient.start();
        baidu_mLocClient.requestLocation();
    }

    /**
     * Cleanup steps sit in finally so they run even when unregistering the receiver throws.
     */
    @Override
    public void onDestroy() {
        isGooglePlayServiceExist = spMapMode.getBoolean("isGooglePlayServiceExist", false);
        Log.e(TAG, "onDestroy");
        try {
            unRegisterGPSStatusReceiver();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error onDestroy " + e.getClass() + " ," + e.getMessage());
        } finally {
            // Removes the same listener object registered in requestUpdatesFromProvider, stopping
            // both GPS and network updates.
            locationManager.removeUpdates(listener);
            if (!isGooglePlayServiceExist && baidu_mLocClient != null) {
                baidu_mLocClient.stop();
            }
            if (db != null) {
                db.close();
            }
            if (mNotificationManager != null) {
                // Id 0 matches the id used in StartNotification.notify.
                mNotificationManager.cancel(0);
            }
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //////////////////////////////// DATABASE///////////////////////////////////
    private Handler dbHandler = new Handler() {

        // The no-argument Handler is bound to the thread that built the service, the main thread,
        // so inserts posted from conversion worker threads run one at a time there.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            double gooLot = bundle.getDouble("gooLot");
            double gooLat = bundle.getDouble("gooLat");
            double gooAlt = bundle.getDouble("gooAlt");
            long recTime = bundle.getLong("recTime");
            double baiLot = bundle.getDouble("baiLot");
            double baiLat = bundle.getDouble("baiLat");
            try {
                // A missing key in the bundle reads as 0, which is how the Google path stores its
                // Baidu coordinates.
                initialDB();
                db.insertGPS(gooLot, gooLat, gooAlt, recTime, baiLot, baiLat);
            } catch (Exception e) {
                Log.e(TAG, e.getClass() + ": " + e.getMessage());
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            // Lowered after every insert attempt, success or failure, so the Baidu listener
            // accepts new fixes again.
            isProcessData = false;
            if (updateHandler != null)
                updateHandler.sendEmptyMessage(MAP_DRAW_UPDATE);
        }
    };

    /**
     * Google-mode path: stores the provider's own coordinates and fix time unchanged, with both
     * Baidu fields set to 0.
     */
    private void getLocation(Location location) {
        double gooLot = location.getLongitude();
        double gooLat = location.getLatitude();
        double gooAlt = location.getAltitude();
        // Unlike the Baidu paths, which stamp System.currentTimeMillis(), this keeps the
        // provider's own fix time.
        long recTime = location.getTime();

        Bundle bundle = new Bundle();
        bundle.putDouble("gooLot", gooLot);
        bundle.putDouble("gooLat", gooLat);
        bundle.putDouble("gooAlt", gooAlt);
        bundle.putLong("recTime", recTime);
        bundle.putDouble("baiLot", 0);
        bundle.putDouble("baiLat", 0);

        Message msg = new Message();
        msg.setData(bundle);
        dbHandler.sendMessage(msg);
    }

    //將百度的座標轉換成GoogleMap
    private void baiduGetLocation(BDLocation location) {
        // Set before the worker thread starts so later Baidu fixes are ignored until dbHandler
        // clears it.
        isProcessData = true;

        double longitude = location.getLongitude();// baiduLot
        double latitude = location.getLatitude();// baiduLat
        double altitude = location.getAltitude();
        // Double.MIN_VALUE is treated as the SDK's "no value" marker; altitude then defaults to 1,
        // the same constant processBaiduGetLocation always uses.
        if (altitude == Double.MIN_VALUE) {
            altitude = 1;
        }
        long recTime = System.currentTimeMillis();
        Log.i(TAG, "baiduGetLocation()  lot = " + longitude + " , lat = " + latitude + " , altitude = " + altitude + ", recTime = " + recTime);

        // When either coordinate carries that marker, nothing is converted or stored and
        // isProcessData stays true.
        if (longitude != Double.MIN_VALUE && latitude != Double.MIN_VALUE) {
            baiToGoogleCoordinate(longitude, latitude, altitude, recTime, 0);
        }
    }

    /**
     * isFromGps selects how the converted pair is used: 1 means the input is a device GPS fix, 0
     * means it is already in Baidu coordinates. The network call runs on a new thread, and the
     * result reaches dbHandler as a message.
     */
    private void baiToGoogleCoordinate(final double longitude, final double latitude, final double altitude, final long recTime, final int isFromGps) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                double googleCoorLot = 0;
                double googleCoorLat = 0;
                double baidulot = 0;
                double baidulat = 0;
                // Returns an empty string on any HTTP failure or non-200 status, which skips
                // straight to the fallback below.
                String res = googleToBai(longitude, latitude);
                Log.e(TAG, "baiToGoogleCoordinate(): res = " + res);
                if (!res.equals("")) {
                    double baiCoor[] = decodeResult(res); // google/GPS -> baidu
                    Log.i(TAG, "baiToGoogleCoordinate(): baiCoor[0] = " + baiCoor[0] + " , baiCoor[1] = " + baiCoor[1]);
                    // A zero in either converted coordinate marks a failed decode, leaving both
                    // Google values at 0 so the fallback applies.
                    if (baiCoor[0] != 0 && baiCoor[1] != 0) {
                        // For GPS input the converter's output is the Baidu pair. For Baidu input,
                        // converting it as if it were GPS adds the offset once more, so
                        // subtracting that offset gives an estimate: longitude 121.50 converted to
                        // 121.51 yields 2*121.50-121.51 = 121.49.
                        if (isFromGps == 1) {

                            googleCoorLot = longitude;
                            googleCoorLat = latitude;
                            baidulot = baiCoor[0];
                            baidulat = baiCoor[1];
                        } else if (isFromGps == 0){
                            // 由位址推算合理的GPS位置
                            googleCoorLot = 2 * longitude - baiCoor[0];
                            googleCoorLat = 2 * latitude - baiCoor[1];
                            baidulot = longitude;
                            baidulat = latitude;

                        }




                        Log.i(TAG, "baiToGoogleCoordinate(): googleCoorLot = " + googleCoorLot + " , googleCoorLat = " + googleCoorLat);
                    }

                }
                // Any coordinate below 1, including the 0 left by a failed conversion, makes both
                // pairs fall back to the raw input, so the row is still stored with identical
                // Google and Baidu values.
                if (googleCoorLot < 1 || googleCoorLat < 1) {
                    baidulot = longitude;
                    googleCoorLot = baidulot;
                    baidulat = latitude;
                    googleCoorLat = baidulat;
                    isProcessData = false;
                }

                // The same bundle keys are read in dbHandler; renaming one here without the other
                // stores 0 for it.
                Bundle bundle = new Bundle();
                bundle.putDouble("gooLot", googleCoorLot);
                bundle.putDouble("gooLat", googleCoorLat);
                bundle.putDouble("gooAlt", altitude);
                bundle.putLong("recTime", recTime);
                bundle.putDouble("baiLot", baidulot);
                bundle.putDouble("baiLat", baidulat);

                Message msg = new Message();
                msg.setData(bundle);
                dbHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    // 如果有開啟自動定位，會一直呼叫，自動定位的資料來源為 gps、network_provider
    private final LocationListener listener = new LocationListener() {
        // Called by both the GPS and network providers through the single registration in
        // requestUpdatesFromProvider.
        public void onLocationChanged(Location location) {
            processGetLocation(location);
        }

        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled()");
        }

        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled()");

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged()");
        }
    };

    /**
     * Sends the longitude as x and the latitude as y, with from=2 and to=4, to Baidu's conversion
     * service and returns the raw response body.
     */
    private String googleToBai(double gooLong, double gooLat) {
        String strResult = "";
        // %f formats with six decimal places, so precision past the sixth decimal is dropped
        // before the request.
        String sURL = String.format("https://api.map.baidu.com/ag/coord/convert?from=2&to=4&x=%f&y=%f",
                gooLong, gooLat);
        try {
            HttpGet requetHttpGet = new HttpGet(sURL);
            HttpParams myHttpParams = new BasicHttpParams();
            // Connection setup and socket reads are each bounded, at 3000 ms. This call runs on
            // the worker thread started in baiToGoogleCoordinate.
            HttpConnectionParams.setConnectionTimeout(myHttpParams, 3000);
            HttpConnectionParams.setSoTimeout(myHttpParams, 3000);
            HttpClient myHttpClient = new DefaultHttpClient(myHttpParams);
            HttpResponse myHttpResponse = myHttpClient.execute(requetHttpGet);
            // Only a 200 response is read; other statuses leave the result empty with nothing
            // logged about the status.
            if (myHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                strResult = EntityUtils.toString(myHttpResponse.getEntity());
                Log.d(TAG, "getStatusCode() == 200");
            }

        } catch (Exception exp) {
            Log.e(TAG, "http exception: " + exp.getMessage());
            Log.e(TAG, "http exception: " + exp.toString());
            Log.d(TAG, "http Exception occur");
        }
        return strResult;
    }

    /**
     * Returns {longitude, latitude} from the reply, or {0, 0} when "error" is not "0" or the JSON
     * cannot be read, which the caller treats as failure.
     */
    private double[] decodeResult(String strResult) {
        double bai[] = {0, 0};
        try {
            JSONObject jObject = new JSONObject(strResult);
            // getString throws JSONException when "error", "x" or "y" is missing; that lands in
            // the catch and keeps the zero result.
            if (jObject.getString("error").equals("0")) {
                String slot = jObject.getString("x");
                String slat = jObject.getString("y");
                bai[0] = ConvertBase64(slot); // 經度
                bai[1] = ConvertBase64(slat); // 緯度
            }
        } catch (JSONException exp) {
            Log.e(TAG, "json exception: " + exp.getMessage());
            Log.e(TAG, "json exception: " + exp.toString());
            Log.d(TAG, "json Exception occur");
        }
        return bai;
    }

    /**
     * x and y arrive as Base64-encoded decimal text. Parsing goes through Double, so the value
     * keeps its full precision.
     */
    private double ConvertBase64(String str) {
        byte[] bs = Base64.decode(str, Base64.DEFAULT);
        // Decodes the bytes with the platform default charset, enough for ASCII digit text.
        String strDecord = new String(bs);
        return Double.valueOf(strDecord);
    }

    ///////////////////////////////// UTILITY //////////////////////////////////

    /**
     * 正在執行置頂通知列
     */
    private void StartNotification() {
        String NotifyTickerText = getResources().getString(R.string.notification_tickerText);
        String NotifiTitle = getResources().getString(R.string.title_activity_entrance);

        // The notification fires a broadcast to GPSNotifyReceiver carrying fromGPSNotify=true.
        Intent intent = new Intent(this, GPSNotifyReceiver.class);
        intent.putExtra("fromGPSNotify", true);
        // Request code 0 with flags 0 means a later call with an equal intent returns the same
        // PendingIntent rather than a new one.
        appIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = R.drawable.anim_blinking;
        notification.iconLevel = 0;
        notification.tickerText = NotifyTickerText;
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away; onDestroy cancels it
        // by id 0.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(this, NotifiTitle, NotifyTickerText, appIntent);

        if (mNotificationManager != null)
            mNotificationManager.notify(0, notification);
    }


    private void createNotification(Context context) {
    }

    /**
     * Stored statically, so the handler keeps receiving MAP_DRAW_UPDATE after each insert until
     * replaced.
     */
    public static void setHandler(Handler mHandler) {
        updateHandler = mHandler;
    }

    // 此地方策略為同意兩個providers
    private void setup() {
        // Clears earlier registrations first so a provider now disabled does not keep an old
        // request.
        locationManager.removeUpdates(listener);
        Location lastKnownLocation_gps = requestUpdatesFromProvider(LocationManager.GPS_PROVIDER, R.string.not_support_gps);
        Location lastKnownLocation_network = requestUpdatesFromProvider(LocationManager.NETWORK_PROVIDER, R.string.not_support_network);
        Log.i(TAG, "setup(), gpsLocation = " + lastKnownLocation_gps
                + " ,networkLocation = " + lastKnownLocation_network);
        Location betterLocation = null;
        // Stores one last-known position right away so there is a point before the first live
        // update; both present means getBetterLocation picks one.
        if (lastKnownLocation_gps != null && lastKnownLocation_network != null) {
            betterLocation = getBetterLocation(lastKnownLocation_gps, lastKnownLocation_network);
            processGetLocation(betterLocation);
        } else if (lastKnownLocation_gps != null) {
            // 備胎用法
            processGetLocation(lastKnownLocation_gps);
        } else if (lastKnownLocation_network != null) {
            processGetLocation(lastKnownLocation_network);
        }
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    protected Location getBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return location;
        }

        // Check whether the new location fix is newer or older 藉由時間差結果，check 位置資訊新舊
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // timeDelta is positive when location is newer; exactly two minutes either way counts as
        // neither significantly newer nor older.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        //最新資訊 - TWO_MINUTES > 最後已知資訊
        //如果位置資訊新了超過兩分鐘，return 最新的資訊
        if (isSignificantlyNewer) {
            return location;
            //最後已知資訊 - TWO_MINUTES > 最新資訊
            //如果位置資訊舊了超過兩分鐘，return 最後已知資料
        } else if (isSignificantlyOlder) {
            return currentBestLocation;
        }

        // Cast to int truncates: accuracies of 30.7 and 30.2 give 0, counted as equally accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0; //最新位置資訊準度較低
        boolean isMoreAccurate = accuracyDelta < 0; //最新位置資訊準度較高
        // A newer fix with accuracy 250 against 40 gives 210, over the 200 limit, so it loses even
        // from the same provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider，如果為同個供應商，return true
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            // Order matters: a more accurate fix wins even when older, as long as it is within two
            // minutes.
            return location;
        } else if (isNewer && !isLessAccurate) {
            return location;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return location;
        }
        return currentBestLocation;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; a null and a non-null do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Registers the shared listener with the provider only if it is enabled, then returns its last
     * known fix or null. It also keeps isGPSTurnOn in step with the GPS provider's state.
     */
    private Location requestUpdatesFromProvider(final String provider,
                                                final int errorResId) {
        Location location = null;
        if (locationManager.isProviderEnabled(provider)) {

            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                isGPSTurnOn = true;
            }

            // Updates at most every 10000 ms and only after moving updateDistance meters.
            locationManager.requestLocationUpdates(provider,
                    TEN_SECONDS, updateDistance, listener);
            // May be null even for an enabled provider when it has no cached fix; setup handles
            // that.
            location = locationManager.getLastKnownLocation(provider);
        } else if (provider.equals(LocationManager.GPS_PROVIDER)) {
            isGPSTurnOn = false;
        }
        return location;
    }

    private void processGetLocation(Location location) {

        // Re-reads the preference on each fix instead of the field set in onStartCommand, so a
        // change takes effect without a restart.
        if (spMapMode.getBoolean("isGooglePlayServiceExist", false)) {
            getLocation(location);
        } else {
            processBaiduGetLocation(location);

        }
    }

    /**
     * Non-Google path for platform fixes: sends the raw coordinates to the converter as GPS input
     * (isFromGps 1).
     */
    private void processBaiduGetLocation(Location location) {

        // Also blocks Baidu SDK fixes while this platform fix is being converted, since both share
        // the flag.
        isProcessData = true;

        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        // Altitude from the platform fix is not used; a constant 1 is stored.
        double altitude = 1;
        long recTime = System.currentTimeMillis();
        Log.e(TAG, "processBaiduGetLocation()  lot = " + longitude + " , lat = " + latitude + " , altitude = " + altitude + ", recTime = " + recTime);
        if (longitude != Double.MIN_VALUE && latitude != Double.MIN_VALUE) {
            baiToGoogleCoordinate(longitude, latitude, altitude, recTime, 1);
        }
    }

}
